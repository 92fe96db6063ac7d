/*
 * Logs a user in by phone number, Facebook or Twitter. The phone path runs checkNumber and then
 * registerNumber, which stores a generated code and either texts it or, when SMS is off, goes
 * straight to DialogEnterCode. That dialog answers through onEnterCodeResult, which finds the user
 * by the full number and either logs in or signs a new user up, and then userLogged opens profile
 * editing. The social buttons log in through the Parse Facebook and Twitter helpers, and the
 * RegisterFragment listener methods copy profile data onto the current user. btnLogin stays
 * disabled while a phone request runs, and setVisibilityOfProgressBar locks the social buttons
 * while busy.
 */
package com.syrenor.spray.ui.modules.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syrenor.spray.IsCrashlyticsAvailable;
import com.syrenor.spray.IsSmsAvailable;
import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.api.parse.ParseConstants;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.dialogs.DialogChooseAreaCode;
import com.syrenor.spray.ui.dialogs.DialogEnterCode;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;
import com.syrenor.spray.ui.modules.user.RegisterFragment;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import io.branch.referral.Branch;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class LoginFragment extends RegisterFragment implements View.OnClickListener,
    DialogChooseAreaCode.DialogChooseAreaCodeHandler, DialogEnterCode.DialogEnterCodeHandler,
        RegisterFragment.OnSocialNetworkUserDataResponseListener {

    private EditText editText;
    private TextView btnCountryCode;
    private TextView currentCodeAreaTextView;
    private Button btnLogin;
    /**
     * Area code used to build the username for lookup and sign-up; getCurrentCodeArea fills it
     * lazily and onCodeSelected replaces it.
     */
    private CodeArea currentCodeArea;
    private Button facebookButton;
    private Button twitterButton;
    private ProgressBar progressBar;

    /**
     * Verification code from the last registerNumber call, handed to DialogEnterCode; -1 until a
     * number has been submitted.
     */
    private int code = -1;
    /**
     * The number as typed, without the area code; checkNumber sets it, and it is later joined with
     * the area code for the dialog and for the user lookup.
     */
    private String phoneNumber = null;

    @Inject
    private UserApi userApi;
    /**
     * Unboxed in registerNumber, so it must be injected before a number is submitted.
     */
    @IsSmsAvailable
    private @Inject Boolean isSmsAvailable;
    @IsCrashlyticsAvailable
    private @Inject Boolean isCrashlyticsAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and with it code, phoneNumber and currentCodeArea, across
        // configuration changes such as rotation.
        setRetainInstance(true);
        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_LOGIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);
        // Pan mode moves the window rather than resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Sends the social profile callbacks of RegisterFragment to the response methods further
        // down.
        setOnSocialNetworkUserDataResponseListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnCountryCode = (TextView) view.findViewById(R.id.btn_country);
        currentCodeAreaTextView = (TextView) view.findViewById(R.id.txt_codearea);
        // findViewById returns null when the layout lacks the id, so these optional views are
        // wired only when present.
        if (btnLogin != null) {
            btnLogin.setOnClickListener(this);
        }
        if (btnCountryCode != null) {
            btnCountryCode.setOnClickListener(this);
            // The first call to getCurrentCodeArea fills the area code, falling back to US +1, so
            // both labels start from the same entry.
            btnCountryCode.setText(getCurrentCodeArea().getCountryName());
        }

        if (currentCodeAreaTextView != null) {
            currentCodeAreaTextView.setText(getCurrentCodeArea().getCode());
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_download_facebook_images);
        editText = (EditText) view.findViewById(R.id.edit_number);
        editText.addTextChangedListener(watcher);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send action submits the number like the login button; returning
                // false for other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    checkNumber();
                    handled = true;
                }
                return handled;
            }
        });
        setFacebookButton(view);
        setTwitterButton(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkNumber disables the button and the success path never enables it again, so
        // returning to the screen does.
        if (btnLogin != null) {
            btnLogin.setEnabled(true);
        }
    }

    /**
     * Prefers the area code from Utils.getCurrentCodeArea; when that is null it builds a US entry
     * with code +1, named by the display name of the US locale.
     */
    private void setCurrentCodeArea() {
        currentCodeArea = Utils.getCurrentCodeArea(getActivity());
        if (currentCodeArea == null) {
            String defaultCountryCode = "US";
            Locale locale = new Locale("", defaultCountryCode);
            currentCodeArea = new CodeArea("+1", defaultCountryCode, locale.getDisplayName());
        }
    }

    /**
     * Lazy accessor: a null field is filled first, otherwise the stored or selected area code is
     * returned.
     */
    private CodeArea getCurrentCodeArea() {
        if (currentCodeArea == null) {
            setCurrentCodeArea();
        }
        return currentCodeArea;
    }

    /**
     * No connection shows a toast and an empty field shows an error on the field. Otherwise the
     * keyboard is hidden, the button is disabled and the label's area code plus the number is
     * sent, so "+1" and "5550100" give "+15550100".
     */
    private void checkNumber() {
        // Without the phone field or the area code label nothing is submitted.
        if (editText == null || currentCodeAreaTextView == null) return;
        if (!Utils.isConnection(getActivity())) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        phoneNumber = editText.getText().toString();
        if (phoneNumber == null || phoneNumber.length() == 0) {
            editText.setError(String.format(getString(R.string.error_phone_number_is_not_valid),
                    currentCodeAreaTextView.getText(), phoneNumber));
        } else {
            hideKeyboard();
            // Disabled so a second tap cannot send another code while this one is pending; the
            // error, onNext, dismiss and resume paths enable it again.
            btnLogin.setEnabled(false);
            // The area code is read from the label, not from currentCodeArea, and trimmed so stray
            // spaces do not end up in front of the number.
            String tempNumber = currentCodeAreaTextView.getText().toString().trim() + phoneNumber;
            registerNumber(tempNumber);
        }
    }

    private void hideKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * A new code is stored on every submit; showDialogEnterCode passes it to the dialog.
     */
    private void registerNumber(String number) {
        code = CloudCode.generateCode();

        // Without SMS the dialog opens at once and no text is sent; btnLogin stays disabled until
        // onDialogDismissed or onResume.
        if (!isSmsAvailable) {
            showDialogEnterCode();
        } else {
            // Texts the code; onNext opens the code dialog, and onError turns the failure into a
            // toast.
            bindToLifecycle(CloudCode.sendCodeText(number, code, getActivity()))
            .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // This local shadows the field, so the stored verification code is
                            // untouched. The error message is parsed as JSON carrying a Twilio
                            // error code; if parsing fails the trace is printed, code stays -1 and
                            // the generic server message is used.
                            int code = -1;
                            try {
                                JSONObject messageJson = new JSONObject(e.getMessage() == null ? "" : e.getMessage());
                                code = messageJson.getInt(ParseConstants.TWILIO_ERROR_CODE);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            // Stops if the views are gone, before anything below reads them.
                            if (editText == null || btnCountryCode == null) {
                                return;
                            }

                            // isAdded guards getString, which needs the fragment attached to an
                            // activity.
                            if (getActivity() != null && isAdded()) {
                                String errorMessage = getString(R.string.error_message_server_problem);
                                // Only the two invalid-number codes get the number-specific
                                // message, built from the area code label and the field text.
                                if (code == ParseConstants.TWILIO_ERROR_INVALID_TO_PHONE_NUM
                                        || code == ParseConstants.TWILIO_ERROR_NUMBER_IS_NOT_VALID) {
                                    errorMessage = String.format(getString(R.string.error_phone_number_is_not_valid),
                                            currentCodeAreaTextView.getText(), editText.getText());
                                }

                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }

                            if (btnLogin != null) {
                                btnLogin.setEnabled(true);
                            }
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            showDialogEnterCode();
                            if (btnLogin != null) {
                                btnLogin.setEnabled(true);
                            }
                        }
                    });
        }
    }

    /**
     * Skipped when the activity is gone or finishing. The dialog receives the expected code, a
     * display number with a space after the area code such as "+1 5550100", and this fragment as
     * its handler.
     */
    private void showDialogEnterCode() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            DialogEnterCode newFragment = new DialogEnterCode();
            newFragment.setCode(code);
            newFragment.setNumber(currentCodeAreaTextView.getText().toString().trim() + " " + phoneNumber);
            newFragment.setDialogEnterCodeHandler(this);
            newFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Only the login button and country picker are registered with this listener; other ids fall
     * through with no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin: {
                analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_PHONE_NUMBER_TRIGGERED);
                checkNumber();
                break;
            }
            case R.id.btn_country: {
                showDialogToChooseCountryCode();
                break;
            }
        }
    }

    /**
     * The chosen area code comes back through onCodeSelected.
     */
    private void showDialogToChooseCountryCode() {
        DialogChooseAreaCode newFragment = new DialogChooseAreaCode();
        newFragment.setDialogChooseAreaCodeHandler(this);
        newFragment.show(getFragmentManager(), "");
    }

    /**
     * Only onTextChanged does anything: each edit clears the error that checkNumber may have set.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText != null) {
                editText.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs once the code has been checked. On success it looks up users whose username is the area
     * code plus the number. A match logs in with the password UserUtils gives for that number, and
     * a lookup error shows a toast. No match signs up a new user with defaults. Every failure
     * enables btnLogin again and hides the progress bar.
     */
    @Override
    public void onEnterCodeResult(boolean isSuccess) {
        if (isSuccess) {
            setVisibilityOfProgressBar(true);
            // Built from currentCodeArea's code, not from the label text checkNumber read; +1 and
            // 5550100 give the username +15550100.
            final String countryFullNumber = currentCodeArea.getCode() + phoneNumber;
            userApi.findByUsername(countryFullNumber, new FindCallback<UserParse>() {
                @Override
                public void done(List<UserParse> objects, ParseException e) {
                    if (e == null && objects != null && objects.size() > 0) {
                        // The user types no password; UserUtils supplies one for this number.
                        final String password = UserUtils.getUserPassword(countryFullNumber);
                        userApi.login(countryFullNumber, password, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                if (e == null) {
                                    userLogged(parseUser);
                                } else {
                                    // A null activity means the fragment was detached while the
                                    // request ran, so the UI reset is skipped.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Could not login, try again", Toast.LENGTH_LONG).show();
                                        Log.e("SPRAY", "Could not login", e);
                                        if (btnLogin != null) {
                                            btnLogin.setEnabled(true);
                                        }
                                        setVisibilityOfProgressBar(false);
                                    }
                                }
                            }
                        });
                    } else if (e != null) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Could not login, try again", Toast.LENGTH_LONG).show();
                            Log.e("SPRAY", "Could not find user", e);
                            if (btnLogin != null) {
                                btnLogin.setEnabled(true);
                            }
                            setVisibilityOfProgressBar(false);
                        }
                    } else {
                        // No error and an empty or null result means the number is new, so a user
                        // is created with defaults and signed up.
                        final UserParse userParse = new UserParse();
                        UserUtils.setDefaultsForNewUser(userParse, countryFullNumber, currentCodeArea);
                        userParse.setPhoneNumber(countryFullNumber);

                        analyticsProvider.sendEvent(AnalyticsConstants.EVENT_NEW_USER_REGISTRATION);
                        userParse.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException err) {
                                if (err == null) {
                                    userLogged(userParse);
                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Could not sign up, try again", Toast.LENGTH_LONG).show();
                                        Log.e("SPRAY", "Could not sign up", err);
                                        if (btnLogin != null) {
                                            btnLogin.setEnabled(true);
                                        }
                                        setVisibilityOfProgressBar(false);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // A failed code only hides the progress bar; onDialogDismissed or onResume enables
            // btnLogin.
            Log.d("PARSE", "onEnterCodeResult FAILED ");
            setVisibilityOfProgressBar(false);
        }
    }

    /**
     * Shared success step of the phone path: it tags crash reports with the user's object id when
     * Crashlytics is on, reports the event to Branch and opens profile editing.
     */
    private void userLogged(ParseUser parseUser) {
        if (isCrashlyticsAvailable) {
            Crashlytics.setUserName(parseUser.getObjectId());
        }
        sendLoginEventToBranch("phoneNumber");
        openMainActivity();
    }

    /**
     * Sends a Branch "signup" action with the login method as metadata, for logins and sign-ups
     * alike; a JSONException is printed and the event skipped.
     */
    private void sendLoginEventToBranch(String loginParam) {
        try {
            JSONObject metaData = new JSONObject();
            metaData.put("method", loginParam);
            Branch.getInstance().userCompletedAction("signup", metaData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens EditProfileActivity with edit_mode 1 and finishes the host activity, so back does not
     * return to login.
     */
    private void openMainActivity() {
        if (getActivity() != null) {
            Utils.setParseInstallation(null);
            Intent editProfileIntent = new Intent(getActivity(), EditProfileActivity.class);
            editProfileIntent.putExtra("edit_mode", 1);
            startActivity(editProfileIntent);
            getActivity().finish();
            // overridePendingTransition has to come right after startActivity or finish to apply
            // to that transition.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_PHONE_COMPLETED);
        }
    }

    /**
     * A null codeArea clears currentCodeArea but leaves the labels as they are; getCurrentCodeArea
     * refills the field on its next call.
     */
    @Override
    public void onCodeSelected(CodeArea codeArea) {
        currentCodeArea = codeArea;
        if (codeArea != null) {
            if (btnCountryCode != null) {
                btnCountryCode.setText(codeArea.getCountryName());
            }
            if (currentCodeAreaTextView != null) {
                currentCodeAreaTextView.setText(codeArea.getCode());
            }
        }
    }

    /**
     * Runs when the code dialog closes, so the user can submit again.
     */
    @Override
    public void onDialogDismissed() {
        if (btnLogin != null) {
            btnLogin.setEnabled(true);
        }
    }

    /**
     * true shows the spinner and disables both social buttons to block a second social login;
     * false reverses both.
     */
    private void setVisibilityOfProgressBar(boolean visibleOfProgressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(visibleOfProgressBar ?
                    View.VISIBLE : View.GONE);
        }
        if (facebookButton != null) {
            facebookButton.setEnabled(!visibleOfProgressBar);
        }
        if (twitterButton != null) {
            twitterButton.setEnabled(!visibleOfProgressBar);
        }
    }

    private void setFacebookButton(View view) {
        facebookButton = (Button) view.findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown first, so the buttons are locked before the login flow
                // starts.
                setVisibilityOfProgressBar(true);
                checkUserInFacebook();
            }
        });
    }

    /**
     * Logs in through Facebook with the permissions from SocialProvider. A null user only hides
     * the spinner, and err is not read. A new Parse user goes to loadDataFromFacebook, while a
     * returning one has likes downloaded and is routed by Utils.checkUserAndOpenNextActivity.
     * Either way the Branch, installation and analytics steps follow.
     */
    private void checkUserInFacebook() {
        analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_FACEBOOK_TRIGGERED);
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, SocialProvider.getFacebookPermissions(),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        if (user == null) {
                            setVisibilityOfProgressBar(false);
                        } else {
                            if (user.isNew()) {
                                loadDataFromFacebook();
                            } else {
                                new SocialProvider(getContext()).initialDownloadingLikesFromFacebook();
                                Utils.checkUserAndOpenNextActivity(getActivity());
                            }
                            sendLoginEventToBranch("facebook");
                            Utils.setParseInstallation(null);
                            analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_FACEBOOK_COMPLETED);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the Facebook login activity's result to ParseFacebookUtils, which completes the
        // callback in checkUserInFacebook.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

    }

    private void setTwitterButton(View view) {
        twitterButton = (Button) view.findViewById(R.id.btn_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibilityOfProgressBar(true);
                logWithTwitter();

            }
        });
    }

    /**
     * Same shape as checkUserInFacebook, with downloadTwitterDataOfUser for new users and no likes
     * download for returning ones.
     */
    private void logWithTwitter() {
        analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_TWITTER_TRIGGERED);
        ParseTwitterUtils.logIn(getActivity(),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        if (user == null) {
                            setVisibilityOfProgressBar(false);
                        } else {
                            if (user.isNew()) {
                                downloadTwitterDataOfUser();
                            } else {
                                Utils.checkUserAndOpenNextActivity(getActivity());
                            }
                            sendLoginEventToBranch("twitter");
                            Utils.setParseInstallation(null);
                            analyticsProvider.sendEvent(AnalyticsConstants.EVENT_LOGIN_TWITTER_COMPLETED);
                        }
                    }
                });
    }

    /**
     * Copies each non-null Facebook field onto the current user, then applies new-user defaults
     * and sets the Facebook auth type; nothing is saved here. A null response only hides the
     * spinner.
     */
    @Override
    public void onFacebookUserDataResponse(UserParse userParse) {
        if (userParse != null) {
            if (userParse.getDisplayName() != null) {
                ((UserParse) ParseUser.getCurrentUser()).setDisplayName(userParse.getDisplayName());
            }

            if (userParse.getFacebookId() != null) {
                ((UserParse) ParseUser.getCurrentUser()).setFacebookId(userParse.getFacebookId());
            }

            if (userParse.getEmail() != null) {
                ParseUser.getCurrentUser().setEmail(userParse.getEmail());
            }

            if (userParse.getGender() != null) {
                ((UserParse) ParseUser.getCurrentUser()).setGender(userParse.getGender());
            }
            UserUtils.setDefaultsForNewUser(((UserParse) ParseUser.getCurrentUser()));
            ((UserParse) ParseUser.getCurrentUser()).setAuthType(SocialProvider.AUTH_TYPE_FACEBOOK);
        } else {
            setVisibilityOfProgressBar(false);
        }
    }

    @Override
    public void onTwitterUserDataResponse(UserParse userParse) {
        // Unlike the Facebook path, defaults and auth type are set before the display name is
        // copied.
        if (userParse != null) {
            UserUtils.setDefaultsForNewUser(((UserParse) ParseUser.getCurrentUser()));
            ((UserParse) ParseUser.getCurrentUser()).setAuthType(SocialProvider.AUTH_TYPE_TWITTER);
            if (userParse.getDisplayName() != null) {
                ((UserParse) ParseUser.getCurrentUser()).setDisplayName(userParse.getDisplayName());
            }
        } else {
            setVisibilityOfProgressBar(false);
        }
    }

    /**
     * Sets both images on the current user and saves it. The spinner hides either way, and only a
     * successful save opens the user's profile.
     */
    @Override
    public void onUserImageResponse(ParseFile image, ParseFile imageThumbnail) {
        ((UserParse) ParseUser.getCurrentUser()).setImage(image);
        ((UserParse) ParseUser.getCurrentUser()).setImageThumbnail(imageThumbnail);
        userApi.save(UserParse.getCurrentUser()).subscribe(new OnNextSubscriber<Void>() {
                    @Override
                    public void error(Throwable e) {
                        e.printStackTrace();
                        setVisibilityOfProgressBar(false);
                    }

                    @Override
                    public void next(Void aVoid) {
                        setVisibilityOfProgressBar(false);
                        // The save may finish after the fragment is detached, so the activity is
                        // checked before the profile is opened.
                        if (getActivity() != null) {
                            Utils.openUserProfile(getActivity());
                        }
                    }
                });
    }
}
