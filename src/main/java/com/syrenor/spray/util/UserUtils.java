/*
 * Collects user-related helpers: choosing a profile picture URL, filling a new account with
 * credentials and default notification, privacy and range settings, and reporting a user from a
 * fragment. Others recognise the support team's room and official profiles, and read device
 * contacts that have a name and a mobile number. The contact read runs off the main thread through
 * an Observable; the other helpers are synchronous and keep no state.
 */
package com.syrenor.spray.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.annimon.stream.Stream;
import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.api.UserReportApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.realm.models.UserReport;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.dialogs.DialogHandler;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

public class UserUtils {

    /**
     * Prefers the thumbnail, then the full image; returns null for a null user or when neither
     * image is set.
     */
    public static String getUserThumbnailImageUrl(User currentUser) {
        String userProfilePicUrl = null;

        if(currentUser != null) {
            if(currentUser.getImageThumbnail() != null) {
                userProfilePicUrl = currentUser.getImageThumbnail().getUrl();
            } else if(currentUser.getImage() != null) {
                userProfilePicUrl = currentUser.getImage().getUrl();
            }
        }

        return userProfilePicUrl;
    }

    /**
     * Turns push notifications and message previews on and sound and vibration off, sets phone
     * sharing to 1, and sets both spray ranges to 300 with their max flags on.
     */
    public static void setDefaultsForNewUser(UserParse userParse) {
        //notifications settings
        userParse.setPushNotifications(true);
        userParse.setPushNotificationMessagePreview(true);
        userParse.setPushNotificationSound(false);
        userParse.setPushNotificationVibrate(false);

        //privacy settings
        userParse.setPhoneShare(1);

        // spray range settings
        userParse.setSprayRangeIncoming(300);
        userParse.setSprayRangeOutgoing(300);
        userParse.setRangeIncomingIsMax(true);
        userParse.setRangeOutgoingIsMax(true);
    }

    /**
     * The username is the full phone number and the password is derived from it, so the same
     * number always maps to the same credentials. Country code and symbol are left untouched when
     * codeArea is null, and the shared defaults are applied last.
     */
    public static void setDefaultsForNewUser(UserParse userParse, String countryFullNumber, CodeArea codeArea) {
        userParse.setUsername(countryFullNumber);
        userParse.setPassword(getUserPassword(countryFullNumber));

        if(codeArea != null) {
            userParse.setCountryCode(codeArea.getCode());
            userParse.setCountrySymbol(codeArea.getCountrySymbol());
        }

        setDefaultsForNewUser(userParse);
    }

    @NonNull
    public static String getUserPassword(String countryFullNumber) {
        // The number plus a fixed suffix goes through Utils.md5; changing the suffix would change
        // the password derived for every existing number.
        return Utils.md5(countryFullNumber + "PASSWORD_SALT_PLACEHOLDER");
    }

    public static void reportUser(final UserReportApi userReportApi, User blockerUser, final ObservableFragment fragment) {

        // Nothing is sent when the fragment is missing or has no activity.
        if(fragment == null || fragment.getActivity() == null) return;

        // send user reported to the server
        fragment.bindToLifecycle(userReportApi.reportUser(blockerUser)).
                    subscribe(new OnNextSubscriber<UserReport>() {
            // The request is wrapped by fragment.bindToLifecycle. For each report emitted, a
            // confirmation dialog is shown unless the activity is finishing.
            @Override
            public void next(UserReport userReport) {
                // display dialog user was reported
                if(!fragment.getActivity().isFinishing()) {
                    DialogHandler.showMessage(fragment.getActivity(),fragment.getActivity().getString(R.string.user_was_reported)); }
            }
        });
    }

    /**
     * True only when the room's sender has the server id held in the spray_support_team_id string
     * resource; a null room gives false.
     */
    public static boolean isRoomBelongToSprayTeam(Room currentRoom, Context context) {

        if(currentRoom == null) return false;

        if(currentRoom.getSender().getServerId().equals(context.getString(R.string.spray_support_team_id))) {
            return true;
        }

        return false;
    }


    /**
     * Returns a new User whose only field set here is the support team server id.
     */
    public static User syreNorTeamUser(Context context) {
        User user = new User();
        user.setServerId(context.getString(R.string.spray_support_team_id));

        return user;
    }

    public static Observable<List<ContactUser>> loadContactUsers(final Context context) {
        // Async.start runs fetchContactUsers on a new thread and emits its single result, which is
        // null when the contacts permission is missing.
        return Async.start(() -> fetchContactUsers(context), Schedulers.newThread());
    }

    private static List<ContactUser> fetchContactUsers(Context context) {
        List<ContactUser> contactUsersList = new ArrayList<>();
        // From Android M the permission is checked at run time, and without it the method returns
        // null rather than an empty list, so subscribers must handle null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            contactUsersList = null;
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            ContactUser contactUser;
            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        String id = null;
                        String name = null;
                        contactUser = new ContactUser();
                        if (!cur.isNull(cur.getColumnIndex(ContactsContract.Contacts._ID))) {
                            id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            contactUser.setId(id);
                        }
                        if (!cur.isNull(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))) {
                            name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            contactUser.setName(name);
                        }
                        String photo_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        if (name != null) {
                            contactUser.setPhotoPath(photo_uri);
                        }
                        // A contact flagged with a phone number gets a second query on the phone
                        // table by contact id, and that cursor is closed in its own finally block.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            if (pCur != null) {
                                try {
                                    String phoneNo;
                                    while (pCur.moveToNext()) {
                                        int numberType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                        // Only mobile numbers are kept: a contact with one home
                                        // and one mobile number ends up with one number, and one
                                        // with only a home number ends up with none.
                                        if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                            if (!pCur.isNull(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) {
                                                phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                contactUser.getPhoneNumbers().add(phoneNo);
                                            }
                                        }
                                    }
                                } finally {
                                    pCur.close();
                                }
                            }
                        }
                        boolean isNameOK = contactUser.getName() != null && contactUser.getName().length() > 0;
                        boolean numbers = contactUser.getPhoneNumbers() != null && contactUser.getPhoneNumbers().size() > 0;
                        // A contact is listed only with a non-empty name and at least one mobile
                        // number, so the home-only contact above is dropped.
                        if (isNameOK && numbers) {
                            contactUsersList.add(contactUser);
                        }
                    }
                } finally {
                    cur.close();
                }
            }
        }
        return contactUsersList;
    }

    public static boolean containServerUser(List<User> users, User user) {
        // True when any user in the list has the same server id as the given user; an empty list
        // gives false.
        return Stream.of(users).anyMatch(value -> value.getServerId().equals(user.getServerId()));
    }

    public static boolean isOfficialProfile(User userToCheck) {
        // Requires a non-null user that is verified and has a profile type above 0.
        return userToCheck != null && userToCheck.isVerified() && userToCheck.getProfileType() > 0;
    }
}
