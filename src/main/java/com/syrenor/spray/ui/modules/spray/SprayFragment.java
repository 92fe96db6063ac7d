/*
 * Composes a spray, made of text and/or an image, and sends it to a chosen number of nearby
 * people. Text or an image URI handed over by the activity before the view exists is applied in
 * onViewCreated. On first use, the text and image are instead prefilled from the Parse user.
 * onSendClicked checks the content and that someone is around. createRoom then builds the Message
 * and Spray, takes recipients and range from the shared people-around subjects and passes them to
 * SpraySync. On success the activity finishes, and the chosen Facebook or Twitter shares and a
 * Branch event follow. The inherited bitmap field is the image that gets sent.
 */
package com.syrenor.spray.ui.modules.spray;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.spray.ActionSub;
import com.syrenor.spray.CurrentCity;
import com.syrenor.spray.CustomTarget;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.realm.models.SelectedPeopleAround;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.FragmentWithMessages;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.ImageToggleButton;
import com.syrenor.spray.ui.widget.NewMessageBottomView;
import com.syrenor.spray.ui.widget.radars.UserCoordinates;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class SprayFragment extends FragmentWithMessages implements View.OnClickListener{

	@Inject
	private SpraySync spraySync;
	@InjectView (R.id.fragment_new_spray_facebook_button)
	private ImageToggleButton facebookButton;
	@InjectView (R.id.fragment_new_spray_twitter_button)
	private ImageToggleButton twitterButton;
	@Inject
	@CurrentCity
	private BehaviorSubject<String> currentCitySubject;
	@InjectView(R.id.fragment_new_spray_progressbar)
	private ProgressBar loadingProgress;
	@InjectView (R.id.fragment_new_spray_AvatarView)
	private AvatarView userAvatar;
    @InjectView (R.id.fragment_new_spray_location)
    private TextView locationTextView;
    @Inject
    private BehaviorSubject<Location> locationObservable;
    @Inject
    private BehaviorSubject<PeopleAround> countPeopleSubject;
    @Inject
    private BehaviorSubject<SelectedPeopleAround> selectedPeopleAroundBehaviorSubject;
    @Inject
    private CurrentUser currentUser;
    /**
     * Cached in onResume and used as the sender in createRoom. It stays null until currentUser has
     * emitted.
     */
    private User currentUserValue;
    @InjectView(R.id.fragment_new_spray_editText)
    private EditText messageTextView;
    @InjectView (R.id.fragment_new_spray_imagePreview)
    private ImageView sprayImage;
    @InjectView(R.id.fragment_new_spray_custom_checkbox)
    private CheckBox isPublicSprayCheckBox;
    @InjectView(R.id.fragment_new_spray_custom_text)
    private CustomTextView isPublicSprayTextView;
    /**
     * Set by the activity before the view is created, and read only once, in onViewCreated.
     */
    private Uri sharedUri = null;
    private String sharedString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_spray, container, false);
		analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_CREATE_NEW_SPRAY);
        return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Shared text is applied first. On a first spray, fillDataForFirstSpray then overwrites
        // it.
        if (sharedString != null) {
            messageTextView.setText(sharedString);
        }
        if (sharedUri != null){
            Bitmap temp = Utils.getBitmapFromUri(getActivity(), sharedUri);
            // Only a URI that decodes becomes the bitmap to send. A failed decode leaves the spray
            // text-only.
            if (temp != null) {
                bitmap = Utils.getScaledImageToSmallestSide(temp, 800);
                sprayImage.setImageBitmap(bitmap);
            }
        }
        ((NewMessageBottomView)sprayMessageBottomView).setNewEditText(messageTextView);
        sprayMessageBottomView.hideBottomContainer();
        sprayMessageBottomView.setShouldShowStarter(true);
        setUserAvatar();
        if (SettingsManager.getInstance(getContext()).isItFirstSpray()) {
            fillDataForFirstSpray();
        }
        isPublicSprayTextView.setOnClickListener(this);
	}

    //special spray for first use of application changes text and adds users profile image for default, all these settings can be changed
    private void fillDataForFirstSpray() {
        // Cancelling any pending load stops an older request from replacing the preview. The
        // profile image then arrives through target, which sets bitmap asynchronously.
        Picasso.with(getContext()).cancelRequest(sprayImage);
        if (((UserParse)UserParse.getCurrentUser()).getImage() != null) {
            Picasso.with(getContext())
                    .load(((UserParse) UserParse.getCurrentUser()).getImage().getUrl())
                    .into(target);
        }
        messageTextView.setText(String.format(getString(R.string.first_spray_text), ((UserParse) UserParse.getCurrentUser()).getDisplayName()));
    }

	private void setUserAvatar() {
		// bindToLifecycle ties the subscription to the fragment's lifecycle, so the avatar is not
		// updated once the fragment is gone.
		bindToLifecycle(currentUser.get()).subscribe(new ActionSub<User>(currentUser -> {
            userAvatar.setText(currentUser.getDisplayName());
            userAvatar.setImage(UserUtils.getUserThumbnailImageUrl(currentUser));
        }));
	}

	@Override
	public void onResume() {
		super.onResume();
        bindToLifecycle(currentUser.get()).subscribe(new SafeAction<User>(currentUser -> {
            currentUserValue = currentUser;
        }));
         bindToLifecycle(currentCitySubject).subscribe(new OnNextSubscriber<String>() {
             @Override
             public void next(String cityName) {
                 // City updates can arrive while the activity is finishing; the label is then left
                 // alone.
                 if (getActivity() != null && !getActivity().isFinishing()) {
                     locationTextView.setText(cityName == null ? "" : cityName);
                 }
             }
         });
	}

	@Override
	public void onSendClicked(String text) {
        boolean showError = false;
        // Text that is blank after trimming, such as "   ", with no image is rejected. A single
        // space with an image is accepted.
        if ((text.trim().isEmpty()) && bitmap == null) {
            showError = true;
        }
        boolean isValidDistance = false;
        // At least one user id must be around. With zero ids, nothing is sent.
        if (countPeopleSubject.getValue() != null && countPeopleSubject.getValue().getIdOfUsers() != null
                && countPeopleSubject.getValue().getIdOfUsers().size() > 0){
            isValidDistance = true;
        }
        if (!showError && isValidDistance){
            loadingProgress.setVisibility(View.VISIBLE);
            sprayMessageBottomView.onMessageSending();
            createRoom(currentUserValue, text, bitmap);
        }else {
            // Any failed check just re-enables the send controls, without showing a message.
            sprayMessageBottomView.onMessageSend();
        }
	}

    /**
     * Returns the first N users in coordinate order, with N capped at the list size. For example,
     * 10 selected with 6 coordinates gives 6 users. It is empty when the people subject has no
     * value.
     */
    private List<User> getUsersInRange() {
        List<User> dataForSending = new ArrayList<>();
        if (countPeopleSubject.getValue() != null) {
            int selectedNumberOfUsers = selectedPeopleAroundBehaviorSubject.getValue().getSelectedNumber();
            if (selectedNumberOfUsers > countPeopleSubject.getValue().getUserCoordinates().size()) {
                selectedNumberOfUsers = countPeopleSubject.getValue().getUserCoordinates().size();
            }
            for (int i = 0; i < selectedNumberOfUsers; i++) {
                dataForSending.add(countPeopleSubject.getValue().getUserCoordinates().get(i).getUser());
            }
        }
        return dataForSending;
    }

    private void createRoom(User currentUser, String textSpray, Bitmap bitmap) {
        final Message sprayMessage = new Message();
        final Spray spray = new Spray();
        Date date = new Date();
        date.setTime(Calendar.getInstance().getTimeInMillis());
        sprayMessage.setText(textSpray);
        sprayMessage.setSender(currentUser);
        sprayMessage.setSprayMessage(true);
        sprayMessage.setMediaType(0);
        // A random UUID gives the message a local identity before the server assigns one.
        sprayMessage.setLocalIdentifier(UUID.randomUUID().toString());
        if (bitmap != null) {
            Attachment attachment = new Attachment();
            // The full image and a separate thumbnail are both attached. The thumbnail's size text
            // is stored as mediaSize, and mediaType becomes 1, which marks an image spray.
            attachment.setBytes(Utils.getBytesForSendingBitmap(bitmap));
            sprayMessage.setAttachment(attachment);
            Attachment thumbnailAttachment = new Attachment();
            Bitmap thumbnailBitmap = Utils.getThumbnailBitmap(bitmap);
            sprayMessage.setMediaSize(Utils.getThumbnailSizeText(thumbnailBitmap));
            thumbnailAttachment.setBytes(Utils.getBytesFromThumbnailBitmap(thumbnailBitmap));
            sprayMessage.setAttachmentThumbnail(thumbnailAttachment);
            sprayMessage.setMediaType(1);
            sprayMessage.setMediaColor(currentImageColor);
        }

        // True when every person around was selected, for example 12 of 12.
        boolean isMaxRange = selectedPeopleAroundBehaviorSubject.getValue().getSelectedNumber() == countPeopleSubject.getValue().getNumberOfPeopleAround();
        spray.setIsHiddenInProfile(!isPublicSprayCheckBox.isChecked());
        spray.setSender(currentUser);
        spray.setCreator(currentUser);
        spray.setSendDate(date);
        final List<User> dataForSending = getUsersInRange();
        // The sender joins the recipient list only after it is built, so the sender never uses up
        // one of the selected slots.
        dataForSending.add(currentUser);
        spray.setRangeMax(isMaxRange);
        setSprayRange(spray);
        // Results are observed on the main thread, because both callbacks touch views and the
        // activity.
        spraySync.createSpray(spray, sprayMessage, dataForSending)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnNextSubscriber<Spray>() {
                    @Override
                    public void next(Spray newSpray) {
                        boolean withImage = sprayMessage.getMediaType() == 1;
                        if (getActivity() != null) {
                            // The activity finishes before any social sharing runs.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        if (analyticsProvider != null) {
                            analyticsProvider.sendEvent(withImage ? AnalyticsConstants.EVENT_NEW_IMAGE_SPRAY :AnalyticsConstants.EVENT_NEW_TEXT_SPRAY);
                        }
                        try {
                            JSONObject properties = new JSONObject();
                            if (withImage) {
                                properties.put("media", "image");
                            }
                            // Produces "facebook", "twitter" or "facebook, twitter". The key is
                            // added only when at least one toggle is active.
                            StringBuilder shared = new StringBuilder();
                            if (facebookButton.isActive()) {
                                SocialProvider.interactWithFacebook(newSpray, SocialProvider.FACEBOOK_ACTION_SEND, spraySync, null, getActivity());
                                shared.append("facebook");
                            }
                            if (twitterButton.isActive()) {
                                SocialProvider.sendTweet(textSpray, newSpray, spraySync, getContext());
                                if (shared.length() > 0) {
                                    shared.append(", ");
                                }
                                shared.append("twitter");
                            }
                            if (shared.length() > 0) {
                                properties.put("shared", shared.toString());
                            }
                            Branch.getInstance().userCompletedAction("sentSpray", properties);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(Throwable error) {
                        // The progress bar is hidden and sending is re-enabled, so the user can
                        // retry.
                        super.error(error);
                        Log.e("SPRAY", "Request has failed(savingRoom): " + error.getMessage());
                        enableControls();
                        if (getActivity() != null){
                            Toast.makeText(getActivity(), getActivity().getString(R.string.error_saving_spray), Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // The keyboard and preview are cleared right after subscribing, without waiting for the
        // result.
        if (sprayMessageBottomView != null) sprayMessageBottomView.hideKeyboard();
        hidePreview();
    }

    /**
     * Starts at the last selected person and walks back to the first one with a known location.
     * The range becomes that person's distance from the device in metres, truncated to an int. For
     * example, with 5 selected and indexes 4 and 3 lacking a location, index 2 at 340.7 m gives
     * 340. If nobody has a location, no range is set.
     */
    private void setSprayRange(Spray spray) {
        int selectedNumberOfUsers = selectedPeopleAroundBehaviorSubject.getValue().getSelectedNumber();
        if (selectedNumberOfUsers > countPeopleSubject.getValue().getUserCoordinates().size()) {
            selectedNumberOfUsers = countPeopleSubject.getValue().getUserCoordinates().size();
        }
        List<UserCoordinates> userCoordinatesList = countPeopleSubject.getValue().getUserCoordinates();
        for (int i = selectedNumberOfUsers - 1; i >= 0; i--) {
            UserCoordinates userC = userCoordinatesList.get(i);
            if (userC.getLocation() != null) {
                Location lastLocation = userC.getLocation();
                int distance = (int) locationObservable.getValue().distanceTo(lastLocation);
                spray.setRangeNew(distance);
                break;
            }
        }
    }

    @Override
    protected void enableControls() {
        if (sprayMessageBottomView != null) {
            sprayMessageBottomView.onMessageSend();
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void bitmapSelected(Bitmap bmp) {
        sprayImage.setImageBitmap(bitmap);
    }

    @Override
    public void onPictureSelected(Bitmap bmp) {
        // A picked picture replaces any shared or first-spray image and becomes the bitmap to
        // send.
        bitmap = Utils.getScaledImage(bmp, 2048);
        sprayImage.setImageBitmap(bitmap);
    }

    /**
     * Takes effect only if called before onViewCreated, which is where the value is read.
     */
    public void setPictureToShare(Uri picture) {
        sharedUri = picture;
    }

    public void setTextOfMessage(String text) {
        sharedString = text;
    }

    /**
     * Kept in a field because Picasso holds targets weakly. The target ignores a null result or a
     * missing preview view.
     */
    private CustomTarget target = new CustomTarget() {
        @Override
        public void onLoadedBitmap(Bitmap bitmapTemp) {
            if (sprayImage != null && bitmapTemp != null) {
                bitmap = bitmapTemp;
                sprayImage.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Called by the activity once Facebook publish permission is present; the click runs the
     * toggle's own listener.
     */
    public void interactWithFacebookButton() {
        facebookButton.performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_new_spray_custom_text:
                // The label toggles the checkbox. Checked means public, and unchecked makes
                // createRoom hide the spray from the profile.
                isPublicSprayCheckBox.setChecked(!isPublicSprayCheckBox.isChecked());
                break;
        }
    }
}
