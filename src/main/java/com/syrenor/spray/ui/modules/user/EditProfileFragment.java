/*
 * Shows the current user's profile for either creating it (mode 1) or editing it (mode 2); the
 * host must call setMode and setUserToDisplay before the view exists, since onViewCreated reads
 * both. onViewCreated snapshots the name and about text into tmpUserParse, fills the fields, then
 * shows the views for the mode. Saving writes the trimmed fields into userParse and hands it to
 * userApi. didUserDataChanged compares the result with the snapshot and the change flags to decide
 * whether to report RESULT_OK. Social link results and image uploads arrive through the
 * RegisterFragment callbacks and update the same fields and flags.
 */
package com.syrenor.spray.ui.modules.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.CustomEditText;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnCompleteSubscriber;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseTwitterUtils;

import roboguice.inject.InjectView;

public class EditProfileFragment extends RegisterFragment implements View.OnClickListener, RegisterFragment.OnSocialNetworkUserDataResponseListener {
    // 1 = creating a new profile, 2 = editing an existing profile
    private int mode;

    @InjectView(R.id.topBarView)
    private CustomTopBarView topBarView;

    @InjectView(R.id.topLabel)
    private TextView topLabel;
    @InjectView(R.id.newUserAvatarHolder)
    private FrameLayout newUserAvatarHolder;
    @InjectView(R.id.newUserAvatar)
    private AvatarView newUserAvatar;
    @InjectView(R.id.userNameEditText)
    private CustomEditText userNameEditText;
    @InjectView(R.id.userDescEditText)
    private CustomEditText userDescEditText;
    @InjectView(R.id.userAvatarImage)
    private AvatarView userAvatarImage;
    @InjectView(R.id.userAvatarProgressBar)
    private ContentLoadingProgressBar userAvatarProgressBar;
    @InjectView(R.id.newUserAvatarProgressBar)
    private ContentLoadingProgressBar newUserAvatarProgressBar;
    @InjectView(R.id.profilePhoto)
    private CustomTextView profilePhoto;
    @InjectView(R.id.userProfileDescriptionHolder)
    private LinearLayout userProfileDescriptionHolder;
    @InjectView(R.id.userProfileDescriptionBottomLine)
    private View userProfileDescriptionBottomLine;
    @InjectView(R.id.editProfileOptionsHolder)
    private LinearLayout editProfileOptionsHolder;
    @InjectView(R.id.facebookLabelHolder)
    private LinearLayout facebookLabelHolder;
    @InjectView(R.id.facebookLabel)
    private CustomTextView facebookLabel;
    @InjectView(R.id.twitterLabelHolder)
    private LinearLayout twitterLabelHolder;
    @InjectView(R.id.twitterLabel)
    private CustomTextView twitterLabel;
    @InjectView(R.id.askForLabelHolder)
    private LinearLayout askForLabelHolder;
    @InjectView(R.id.askForLabel)
    private CustomTextView askForLabel;
    @InjectView(R.id.continueButton)
    private CustomButton continueButton;

    /**
     * Snapshot of the display name and about text taken when the view is created, compared against
     * userParse after saving.
     */
    private UserParse tmpUserParse;
    private UserParse userParse;
    /**
     * This and the two link flags are cleared only by setTmpUserData, and any one of them alone
     * makes didUserDataChanged return true.
     */
    private boolean userAvatarChanged;
    private boolean facebookHasBeenLinked;
    private boolean twitterHasBeenLinked;
    /**
     * Only ever set to true, from a verified user in setUserData; while true the verification
     * option does nothing.
     */
    private boolean isUserVerified;
    @Inject
    private UserApi userApi;
    /**
     * Kept so onDestroyView can remove the same listener instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        setOnSocialNetworkUserDataResponseListener(this);
        // Example on a 1920-pixel root: a visible frame of 1000 gives a difference of 920, above
        // 640, so the left button shows; a frame of 1850 gives 70 and hides it. The check reruns
        // on every layout pass.
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();
            int heightDifference = screenHeight - (r.bottom - r.top);

            // the soft keyboard is treated as open when it takes more than a third of the screen
            setTopBarLeftButtonVisibility(heightDifference > screenHeight/3f);
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener from this view's tree so it stops running once the view is torn
        // down.
        if (getView() != null && keyboardLayoutListener != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = null;
        super.onDestroyView();
    }

    private void setTopBarLeftButtonVisibility(boolean visible){
        if(topBarView != null){
            topBarView.getLeftButton().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The left button, made visible by the keyboard listener, saves and finishes like the
        // continue button in edit mode; a failed save keeps the screen open.
        topBarView.setCustomTopBarListener(new CustomTopBarListener() {
            @Override
            public void onLeftButtonClick(CustomButton button) {
                if (saveUserData()) {
                    if (didUserDataChanged()) {
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                    getActivity().finish();
                }
            }
        });
        // With a null userParse the snapshot, fields and flags are left as they were.
        setTmpUserData(userParse);
        setUserData(userParse);
        setViewMode();
    }

    /**
     * Copies only a non-null name and about, so a field that was null stays null in the snapshot
     * and later always counts as changed. Also clears the three change flags to start a fresh
     * comparison.
     */
    private void setTmpUserData(UserParse userParse) {
        if (userParse != null) {
            tmpUserParse = new UserParse();
            if (userParse.getDisplayName() != null) {
                tmpUserParse.setDisplayName(userParse.getDisplayName());
            }
            if (userParse.getAbout() != null) {
                tmpUserParse.setAbout(userParse.getAbout());
            }
            userAvatarChanged = false;
            facebookHasBeenLinked = false;
            twitterHasBeenLinked = false;
        }
    }

    private void setViewMode() {
        // A mode other than 1 or 2 skips both branches and only wires the continue button and
        // hides the progress bars.
        switch (getMode()) {
            case 1:
                topBarView.getRightButton().setVisibility(View.INVISIBLE);
                topBarView.getTitleTextView().setText(getString(R.string.create_profile));
                topLabel.setVisibility(View.VISIBLE);
                editProfileOptionsHolder.setVisibility(View.GONE);
                userProfileDescriptionHolder.setVisibility(View.GONE);
                userProfileDescriptionBottomLine.setVisibility(View.GONE);
                setTopLabelText();
                newUserAvatar.setViewBackground(R.drawable.avatar_background_with_stroke);
                newUserAvatar.showStroke();
                newUserAvatar.setOnClickListener(this);
                newUserAvatar.showStroke();
                break;
            case 2:
                topBarView.getTitleTextView().setText(getString(R.string.edit_profile));
                topBarView.getRightButton().setVisibility(View.VISIBLE);
                profilePhoto.setOnClickListener(this);
                facebookLabelHolder.setOnClickListener(this);
                twitterLabelHolder.setOnClickListener(this);
                askForLabelHolder.setOnClickListener(this);
                newUserAvatarHolder.setVisibility(View.GONE);
                userAvatarImage.setOnClickListener(this);
                userAvatarImage.showStroke();
                break;
        }
        continueButton.setOnClickListener(this);

        // Both bars start hidden in every mode; avatar taps and social links show them again, and
        // onImageUploaded hides them.
        userAvatarProgressBar.hide();
        newUserAvatarProgressBar.hide();
    }

    /**
     * The social callbacks pass false so the avatar is not reloaded. Link labels and the verified
     * state only move to their connected or verified form here; nothing resets them.
     */
    private void setUserData(UserParse userParse, boolean loadImage) {
        if (userParse != null) {
            userNameEditText.setText(userParse.getDisplayName());
            userDescEditText.setText(userParse.getAbout());
            if (loadImage) {
                loadImageForUser(userParse);
            }
            if (ParseFacebookUtils.isLinked(userParse)) {
                setFacebookAsLinked();
            }
            if (ParseTwitterUtils.isLinked(userParse)) {
                setTwitterAsLinked();
            }
            if (userParse.isVerified()) {
                isUserVerified = userParse.isVerified();
                askForLabelHolder.setOnClickListener(null);
                askForLabel.setText(R.string.account_verified);
            }
        }
    }

    private void setUserData(UserParse userParse) {
        setUserData(userParse, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newUserAvatar:
            case R.id.userAvatarImage:
            case R.id.profilePhoto:
                // The bars stay up until onImageUploaded runs.
                userAvatarProgressBar.show();
                newUserAvatarProgressBar.show();
                EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(10).build());
                loadImageForUser(userParse);
                userAvatarChanged = true;
                break;
            case R.id.twitterLabelHolder:
            case R.id.twitterLabel:
                SocialProvider twitterProvider = new SocialProvider(getActivity());
                twitterProvider.linkUserWithTwitter(getActivity()).subscribe(new OnCompleteSubscriber<Void>() {
                    @Override
                    public void completed() {
                        // Twitter is marked linked only if userParse reports a link once the flow
                        // completes; in create mode its profile data is then fetched to prefill
                        // the form.
                        if (ParseTwitterUtils.isLinked(userParse)) {
                            setTwitterAsLinked();
                            if (mode == 1) {
                                userAvatarProgressBar.show();
                                newUserAvatarProgressBar.show();
                                downloadTwitterDataOfUser();
                            }
                        }
                    }
                });
                break;
            case R.id.facebookLabelHolder:
            case R.id.facebookLabel:
                SocialProvider facebookProvider = new SocialProvider(getActivity());
                facebookProvider.linkUserWithFacebook(getActivity()).subscribe(new OnCompleteSubscriber<Void>() {
                    @Override
                    public void completed() {
                        // Unlike Twitter, Facebook is marked linked on completion without checking
                        // the link state.
                        setFacebookAsLinked();
                        if (mode == 1) {
                            userAvatarProgressBar.show();
                            newUserAvatarProgressBar.show();
                            loadDataFromFacebook();
                        }
                    }
                });
                break;
            case R.id.askForLabelHolder:
                // Opens a web page in a browser only while the user is not verified; setUserData
                // also removes this listener for verified users.
                if (!isUserVerified) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://company.example/business_dashboard.php"));
                    startActivity(i);
                }
                break;
            case R.id.continueButton:
                // Edit mode saves and closes, setting RESULT_OK only when something differs from
                // the snapshot; create mode saves and opens the inbox instead.
                if (getMode() == 2) {
                    if (saveUserData()) {
                        if (didUserDataChanged()) {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                        getActivity().finish();
                    }
                } else if (getMode() == 1) {
                    finishRegistration();
                }
                break;
        }
    }

    /**
     * Public so the host activity can forward its image-save result; reloads the avatar only on
     * success.
     */
    public void onImageUploaded(boolean success) {
        if (profilePhoto != null) {
            profilePhoto.setEnabled(true);
        }
        userAvatarProgressBar.hide();
        newUserAvatarProgressBar.hide();
        if (success) {
            loadImageForUser(userParse);
        }
    }

    private void loadImageForUser(UserParse userParse) {
        // With no URL only userAvatarImage falls back to the default image, and newUserAvatar
        // keeps whatever it showed.
        String avatarPath = UserUtils.getUserThumbnailImageUrl(new UserTransformer().toModel(userParse));
        if (avatarPath != null) {
            newUserAvatar.setImage(avatarPath);
            userAvatarImage.setImage(avatarPath);
        } else {
            userAvatarImage.setImage(R.drawable.default_avatar);
        }
    }

    private boolean saveUserData() {
        // Returns true as soon as save is requested, without waiting for its result. Offline it
        // shows a short snackbar (-1 is Snackbar.LENGTH_SHORT) and writes nothing.
        if (Utils.isConnection(getActivity())) {
            if (userNameEditText != null) {
                // A blank or whitespace-only name sets an error on the field and returns before
                // anything is written; otherwise "  Ann " is stored as "Ann".
                if (userNameEditText.getText() == null || userNameEditText.getText().toString().trim().isEmpty()) {
                    userNameEditText.setError(getString(R.string.error_username_cannot_be_empty));
                    return false;
                } else {
                    userParse.setDisplayName(userNameEditText.getText().toString().trim());
                }
            }
            if (userDescEditText != null) {
                // The about text is trimmed and stored even when it ends up empty.
                userParse.setAbout(userDescEditText.getText().toString().trim());
            }
            userApi.save(userParse);
            return true;
        } else {
            Snackbar.make(getView(), R.string.error_no_internet_connection, -1).show();
            return false;
        }
    }

    private void finishRegistration() {
        if (saveUserData()){
            Utils.openInbox(getActivity());
        }
    }

    public void setUserToDisplay(UserParse user) {
        userParse = user;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    private void setTopLabelText() {
        String labelText = getString(R.string.add_a_photo_please);

        topLabel.setText(labelText);
        // Later checks overwrite the text, so a user linked to both networks sees the Twitter
        // prompt.
        if (ParseFacebookUtils.isLinked(userParse)) {
            labelText = getString(R.string.add_facebook_photo);
            topLabel.setText(labelText);
        }

        if (ParseTwitterUtils.isLinked(userParse)) {
            labelText = getString(R.string.add_twitter_photo);
            topLabel.setText(labelText);
        }
    }

    private void setFacebookAsLinked() {
        setLabelAsConnected(facebookLabel);
    }

    private void setTwitterAsLinked() {
        setLabelAsConnected(twitterLabel);
    }

    private void setLabelAsConnected(TextView label) {
        label.setText(R.string.connected);
    }

    @Override
    public void onFacebookUserDataResponse(UserParse userParse) {
        setUserDataFromSocial(userParse);
        // The linked flag is set even when the response had no display name and the fields were
        // left untouched.
        facebookHasBeenLinked = true;
    }

    @Override
    public void onTwitterUserDataResponse(UserParse userParse) {
        setUserDataFromSocial(userParse);
        twitterHasBeenLinked = true;
    }

    private void setUserDataFromSocial(UserParse userParse) {
        // Responses without a display name change no field.
        if (userParse != null && userParse.getDisplayName() != null) {
            setUserData(userParse, false);
        }
    }

    @Override
    public void onUserImageResponse(ParseFile image, ParseFile imageThumbnail) {
        // Both image files are replaced and saved at once. A failed save hides the progress bars
        // without reloading the avatar.
        userParse.setImage(image);
        userParse.setImageThumbnail(imageThumbnail);
        userAvatarChanged = true;
        // The save is subscribed here, so the progress bars clear only once it reports success or
        // an error.
        userApi.save(userParse).subscribe(new OnNextSubscriber<Void>() {
            @Override
            public void error(Throwable e) {
                onImageUploaded(false);
            }

            @Override
            public void next(Void aVoid) {
                onImageUploaded(true);
            }
        });
    }

    /**
     * Example: a snapshot with a null about reports a change even if nothing was edited, while a
     * snapshot of "Ann" and "Hi" with the same saved values and no flags set reports none.
     */
    private boolean didUserDataChanged() {
        return tmpUserParse.getDisplayName() == null ||
                !tmpUserParse.getDisplayName().equals(userParse.getDisplayName()) ||
                tmpUserParse.getAbout() == null ||
                !tmpUserParse.getAbout().equals(userParse.getAbout()) ||
                userAvatarChanged ||
                facebookHasBeenLinked ||
                twitterHasBeenLinked;
    }

}
