package com.syrenor.spray.api.parse;

import android.app.Activity;
import android.content.Context;

import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.models.User;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.subjects.ReplaySubject;

/**
 * Calls of the server's cloud functions. Each call starts at once, whether or not the returned
 * observable is subscribed to, and the observable replays its outcome. A failed SMS call fails
 * with a ParseException whose message is JSON holding the SMS provider's error code under
 * ParseConstants.TWILIO_ERROR_CODE.
 */
public class CloudCode {

    private static final String UPDATE_APP_INTERACTION_DATE = "updateAppInteractionDate";
    private static final String FOLLOW_USER = "followUser";
    private static final String UNFOLLOW_USER = "unfollowUser";
    private static final String SEND_CODE_TEXT = "sendCodeText";
    private static final String SEND_INVITATION_SMS = "sendInvitationSMS";
    private static final String GET_HINTS = "getHints";
    private static final String MARK_ROOM_AS_LIKED = "markRoomAsLiked";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Records on the server that the signed-in user used the app just now.
     */
    public static void updateAppInteractionDate(Context context) {
        ParseCloud.callFunctionInBackground(UPDATE_APP_INTERACTION_DATE, new HashMap<String, Object>());
    }

    /**
     * The signed-in user starts following the user; emits the followed user as the server has it
     * afterwards.
     */
    public static Observable<User> followUser(User user, Context context) {
        return callForUser(FOLLOW_USER, user);
    }

    public static Observable<User> unFollowUser(User user, Context context) {
        return callForUser(UNFOLLOW_USER, user);
    }

    private static Observable<User> callForUser(String function, User user) {
        ReplaySubject<User> subject = ReplaySubject.create();
        Map<String, Object> params = new HashMap<>();
        params.put("userId", user.getServerId());
        ParseCloud.<UserParse>callFunctionInBackground(function, params, (UserParse userParse, ParseException e) -> {
            if (e == null) {
                subject.onNext(new UserTransformer().toModel(userParse));
                subject.onCompleted();
            } else {
                subject.onError(e);
            }
        });
        return subject;
    }

    /**
     * A four-digit login code, made on the phone; the server only texts it.
     */
    public static int generateCode() {
        return 1000 + random.nextInt(9000);
    }

    public static Observable<Void> sendCodeText(String phoneNumber, int code, Activity activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("code", code);
        return callForNothing(SEND_CODE_TEXT, params);
    }

    public static Observable<Void> sendInvitationSMS(List<String> phoneNumbers, String senderDisplayName, Activity activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumbers", phoneNumbers);
        params.put("senderName", senderDisplayName);
        return callForNothing(SEND_INVITATION_SMS, params);
    }

    private static Observable<Void> callForNothing(String function, Map<String, Object> params) {
        ReplaySubject<Void> subject = ReplaySubject.create();
        ParseCloud.<Object>callFunctionInBackground(function, params, (Object result, ParseException e) -> {
            if (e == null) {
                subject.onNext(null);
                subject.onCompleted();
            } else {
                subject.onError(e);
            }
        });
        return subject;
    }

    /**
     * Hands the conversation starters to the callback.
     */
    public static void getHints(FunctionCallback<List<DictStarter>> callback, Context context) {
        ParseCloud.callFunctionInBackground(GET_HINTS, new HashMap<String, Object>(), callback);
    }

    /**
     * The signed-in user joins the spray; the server counts the people joined.
     */
    public static void markRoomAsLiked(String roomServerId, Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomServerId);
        ParseCloud.callFunctionInBackground(MARK_ROOM_AS_LIKED, params);
    }
}
