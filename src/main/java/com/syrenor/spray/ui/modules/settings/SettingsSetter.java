/*
 * Describes one row of the settings list: its title text, whether a separator follows it, and an
 * optional text color. A numeric kind passed to the builder's constructor decides all of these.
 * The constructor resolves strings from the Context at once, so build() can be called straight
 * away. The built object then exposes the values through getters only.
 */
package com.syrenor.spray.ui.modules.settings;

import android.content.Context;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.UserUtils;

public class SettingsSetter {

    private final int kindOfSettings;
    private final String titleVal;
    private final boolean isSeparator;
    /**
     * -1 means no custom color. Otherwise it holds a color resource id, not a resolved color
     * value, so callers must resolve it.
     */
    private int textColor = -1;
    private final String optionName;


    private SettingsSetter(SettingsSetterBuilder builder) {
        this.kindOfSettings = builder.typeOfSettings;
        this.titleVal = builder.title;
        this.optionName = builder.option;
        this.isSeparator = builder.showSeparator;
        this.textColor = builder.textColor;
    }

    public int getKindOfSettings() {
        return kindOfSettings;
    }

    public String getTitleVal() {
        return titleVal;
    }

    public boolean isSeparator() {
        return isSeparator;
    }

    public int getTextColor() {
        return textColor;
    }

    public static class SettingsSetterBuilder{

        /**
         * Only the kinds listed in setValues get a title. Any other code, such as 2 or 5, leaves
         * title null, showSeparator false and textColor -1.
         */
        private final int typeOfSettings;
        private Context context;
        private String title = null;
        private String option = null;
        private boolean showSeparator = false;
        private int textColor = -1;
        private User currentUser;

        /**
         * currentUser is read only for kind 11. The context is needed by every listed kind,
         * because each one resolves a string.
         */
        public SettingsSetterBuilder(Context context, int typeOfEvent, User currentUser) {
            this.context = context;
            this.typeOfSettings = typeOfEvent;
            this.currentUser = currentUser;
            setValues();
        }

        private void setValues() {
            switch (typeOfSettings) {
                case 1:
                    title = context.getString(R.string.settings_spray_notifications);
                    showSeparator = true;
                    break;
                case 3:
                    title = context.getString(R.string.settings_your_account);
                    break;
                case 4:
                    title = context.getString(R.string.settings_terms);
                    showSeparator = true;
                    break;
                case 8:
                    title = context.getString(R.string.settings_privacity);
                    showSeparator = true;
                    break;
                case 9:
                    title = context.getString(2131165351);
                    showSeparator = true;
                    break;
                case 10:
                    title = context.getString(2131165424);
                    break;
                case 11:
                    int resource;
                    // An official profile gets settings_log_out; any other profile gets
                    // ea_settings_log_out.
                    resource = UserUtils.isOfficialProfile(currentUser) ? R.string.settings_log_out : R.string.ea_settings_log_out;
                    title = context.getString(resource);
                    break;
                case 12:
                    title = context.getString(R.string.delete_account_button_string);
                    // Only the delete-account row gets a color, which marks it as a warning.
                    textColor = R.color.settings_warning;
                    break;
                case 13:
                    // The app name is placed into the shared cellular-data template. Kind 15 fills
                    // the same template with the encrypted messages title, and kinds 14 and 16
                    // pair up the same way.
                    title = String.format(context.getString(R.string.allow_cellular_data_title), context.getString(R.string.app_name));
                    showSeparator = true;
                    break;
                case 14:
                    title = String.format(context.getString(R.string.settings_emerg_and_perm_long_text), context.getString(R.string.app_name));
                    showSeparator = true;
                    break;
                case 15:
                    title = String.format(context.getString(R.string.allow_cellular_data_title), context.getString(R.string.encrypted_messages_title));
                    break;
                case 16:
                    title = String.format(context.getString(R.string.settings_emerg_and_perm_long_text), context.getString(R.string.encrypted_messages_title));
                    break;
            }
        }

        /**
         * Each call returns a new row built from the builder's current fields. Building twice
         * gives two equal rows.
         */
        public SettingsSetter build() {
            return new SettingsSetter(this);
        }

    }

}
