/*
 * Edits four notification switches (master, message preview, vibrate and sound) and stores each
 * value in two places: the local SettingsManager under a string key and, when a Parse user is
 * signed in, the matching push field on UserParse. Initial values come from SettingsManager and
 * are overridden by the Parse user's fields when one exists. Turning the master switch off
 * disables the three dependent switches without unchecking them. Parse changes are saved in the
 * background on pause. The defaults button turns everything on and saves at once.
 */
package com.syrenor.spray.ui.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.SettingsManager;
import com.parse.ParseUser;

public class SettingsNotificationFragment extends ObservableFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Any of these may be null if the layout lacks the view, which is why most uses check for null
     * first.
     */
    private Switch mMainSwitch;
    private Switch mMessageSwitch;
    private Switch mVibrateSwitch;
    private Switch mSoundSwitch;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_SETTINGS_NOTIFICATIONS);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_notification, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadViews(view);
    }

    private void loadViews(final View view) {
        mMainSwitch = (Switch) view.findViewById(R.id.settings_notifications_main_switch);
        mMessageSwitch = (Switch) view.findViewById(R.id.settings_notifications_show_message_in_notifications_switch);
        mVibrateSwitch = (Switch) view.findViewById(R.id.settings_notifications_vibrate_switch);
        mSoundSwitch = (Switch) view.findViewById(R.id.settings_notifications_sound_switch);
        view.findViewById(R.id.settings_notificatins_default_settings).setOnClickListener(this);
        // Initial values are applied before the listeners are attached, so loading them does not
        // trigger onCheckedChanged, write the values back or send analytics events.
        setValuesFromSettings();

        if (mMainSwitch != null) {
            mMainSwitch.setOnCheckedChangeListener(this);
        }
        if (mMessageSwitch != null) {
            mMessageSwitch.setOnCheckedChangeListener(this);
        }
        if (mVibrateSwitch != null) {
            mVibrateSwitch.setOnCheckedChangeListener(this);
        }
        if (mSoundSwitch != null) {
            mSoundSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Method for data loading and setting notification switch values.
     */
    private void setValuesFromSettings() {
        final SettingsManager setts = SettingsManager.getInstance(getActivity());
        // These keys must match the ones written in onCheckedChanged and setDefaultSettings
        // exactly, including their spelling.
        boolean areNotifications = setts.getBoolSetting("key_notification_enabled");
        boolean areMessagesPreview = setts.getBoolSetting("key_notification_mesage_preview");
        boolean areVibrations = setts.getBoolSetting("key_notification_vibrate");
        boolean areSounds = setts.getBoolSetting("key_notification_spound");

        // A signed-in Parse user's values win, and the local values are used only when no Parse
        // user exists.
        if (ParseUser.getCurrentUser() != null) {
            areNotifications = ((UserParse) ParseUser.getCurrentUser()).isPushNotifications();
            areMessagesPreview = ((UserParse) ParseUser.getCurrentUser()).isPushNotificationMessagePreview();
            areVibrations = ((UserParse) ParseUser.getCurrentUser()).isPushNotificationVibrate();
            areSounds = ((UserParse) ParseUser.getCurrentUser()).isPushNotificationSound();
        }
        // If one switch is null, the NullPointerException skips the remaining setChecked calls and
        // the disable step below.
        try {
            mMainSwitch.setChecked(areNotifications);
            mMessageSwitch.setChecked(areMessagesPreview);
            mVibrateSwitch.setChecked(areVibrations);
            mSoundSwitch.setChecked(areSounds);
            // Only disabling is done here, so with notifications on the dependent switches keep
            // whatever enabled state the layout gives them.
            if (!areNotifications) {
                onNotificationDisabled();
            }
        } catch (final NullPointerException e) {
            //Safe users from crash, but at this moment it should be not null...
        }
    }

    /**
     * Greys out the dependent switches but keeps their checked values, so turning the master
     * switch back on restores them unchanged.
     */
    private void onNotificationDisabled() {
        if (mMessageSwitch != null) {
            mMessageSwitch.setEnabled(false);
        }
        if (mVibrateSwitch != null) {
            mVibrateSwitch.setEnabled(false);
        }
        if (mSoundSwitch != null) {
            mSoundSwitch.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The setters in onCheckedChanged only change the local Parse user object, and this
        // background save is what sends those changes to the server.
        if (UserParse.getCurrentUser() != null) {
            UserParse.getCurrentUser().saveInBackground();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Each case writes the same value to the Parse user (when present) and to SettingsManager,
        // and sends one analytics event for that switch.
        switch (buttonView.getId()) {
            case R.id.settings_notifications_main_switch:
                // The master switch also turns the dependent switches on or off before its value
                // is stored.
                if (isChecked) {
                    onNotificationEnabled();
                } else {
                    onNotificationDisabled();
                }
                if (ParseUser.getCurrentUser() != null) {
                    ((UserParse) ParseUser.getCurrentUser()).setPushNotifications(isChecked);
                }
                SettingsManager.getInstance(getActivity()).setBoolSetting("key_notification_enabled", isChecked);
                analyticsProvider.sendEventWithParams(AnalyticsConstants.EVENT_SETTINGS_CHANGE,
                        AnalyticsConstants.PARAM_PUSH, null, isChecked);
                break;
            case R.id.settings_notifications_show_message_in_notifications_switch:
                if (ParseUser.getCurrentUser() != null) {
                    ((UserParse) ParseUser.getCurrentUser()).setPushNotificationMessagePreview(isChecked);
                }
                SettingsManager.getInstance(getActivity()).setBoolSetting("key_notification_mesage_preview", isChecked);
                analyticsProvider.sendEventWithParams(AnalyticsConstants.EVENT_SETTINGS_CHANGE,
                        AnalyticsConstants.PARAM_MSG_PREVIEW, null, isChecked);
                break;
            case R.id.settings_notifications_vibrate_switch:
                if (ParseUser.getCurrentUser() != null) {
                    ((UserParse) ParseUser.getCurrentUser()).setPushNotificationVibrate(isChecked);
                }
                SettingsManager.getInstance(getActivity()).setBoolSetting("key_notification_vibrate", isChecked);
                analyticsProvider.sendEventWithParams(AnalyticsConstants.EVENT_SETTINGS_CHANGE,
                        AnalyticsConstants.PARAM_VIBRATE, null, isChecked);
                break;
            // The sound case has no break and falls into default, which only breaks.
            case R.id.settings_notifications_sound_switch:
                if (ParseUser.getCurrentUser() != null) {
                    ((UserParse) ParseUser.getCurrentUser()).setPushNotificationSound(isChecked);
                }
                SettingsManager.getInstance(getActivity()).setBoolSetting("key_notification_spound", isChecked);
                analyticsProvider.sendEventWithParams(AnalyticsConstants.EVENT_SETTINGS_CHANGE,
                        AnalyticsConstants.PARAM_SOUND, null, isChecked);
            default:
                break;

        }
    }

    private void onNotificationEnabled() {
        if (mMessageSwitch != null) {
            mMessageSwitch.setEnabled(true);
        }
        if (mVibrateSwitch != null) {
            mVibrateSwitch.setEnabled(true);
        }
        if (mSoundSwitch != null) {
            mSoundSwitch.setEnabled(true);
        }
    }

    /**
     * Methods for reverting to default notification settings.
     * All settings turns to on and PUSH visibility switch is set to show text
     */
    private void setDefaultSettings() {
        final SettingsManager setts = SettingsManager.getInstance(getActivity());
        // Local settings are written first so that they hold the defaults even when no Parse user
        // is signed in.
        setts.setBoolSetting("key_notification_enabled", true);
        setts.setBoolSetting("key_notification_mesage_preview", true);
        setts.setBoolSetting("key_notification_vibrate", true);
        setts.setBoolSetting("key_notification_spound", true);
        onNotificationEnabled();
        try {
            // The listeners are attached by now, so each switch that changes state here fires
            // onCheckedChanged, which stores true again and sends an analytics event; switches
            // that are already on fire nothing.
            mMainSwitch.setChecked(true);
            mMessageSwitch.setChecked(true);
            mVibrateSwitch.setChecked(true);
            mSoundSwitch.setChecked(true);

        } catch (final NullPointerException e) {
            //Safe users from crash, but at this moment it should be not null...
        }

        if (ParseUser.getCurrentUser() != null) {
            ((UserParse) ParseUser.getCurrentUser()).setPushNotifications(true);
            ((UserParse) ParseUser.getCurrentUser()).setPushNotificationMessagePreview(true);
            ((UserParse) ParseUser.getCurrentUser()).setPushNotificationVibrate(true);
            ((UserParse) ParseUser.getCurrentUser()).setPushNotificationSound(true);
            // Saved immediately instead of waiting for onPause.
            ParseUser.getCurrentUser().saveInBackground();
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the defaults button is registered with this listener, in loadViews.
        switch (v.getId()) {
            case R.id.settings_notificatins_default_settings:
                setDefaultSettings();
                break;
            default:
                break;
        }
    }
}
