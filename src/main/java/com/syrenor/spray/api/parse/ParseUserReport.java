/*
 * Maps the "UserReport" Parse class, which holds pointers to the reporting user, the reported user
 * and the room, and converts between it and the UserReport model. createFrom builds the outgoing
 * object from a model, and toLoadedModel reads the two user pointers back into a new model.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.realm.models.UserReport;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("UserReport")
public class ParseUserReport extends ParseObject {

    public UserParse getUser() {
        return (UserParse)getParseObject("user");
    }

    public UserParse getReportedUser() {
        return (UserParse)getParseObject("reportedUser");
    }

    public void setUser(UserParse user) {
        put("user", user);
    }

    public void setUserReported(UserParse user) {
        put("reportedUser", user);
    }

    public void setRoom(ParseRoom room) {
        put("room", room);
    }

    /**
     * Builds a new model from the reporter and reported-user pointers as they are currently held
     * on this object.
     */
    public UserReport toLoadedModel() {
        UserReport userReport = new UserReport();

        userReport.setUser(getUser());
        userReport.setUserReported(getReportedUser());
        return userReport;
    }

    public static ParseUserReport createFrom(UserReport userReport) {
        // Starts from a pointer keyed by the model's id; for a stub model nothing else is put, so
        // only the reference goes out.
        ParseUserReport parseUser = (ParseUserReport) ParseUserReport.createWithoutData("UserReport", userReport.getId());
        if (!userReport.isStub()) {
            if (userReport.getUser() != null) {
                parseUser.setUser(userReport.getUser());
            }
            if (userReport.getUserReported() != null) {
                parseUser.setUserReported(userReport.getUserReported());
            }

            if (userReport.getRoom() != null) {
                // reference to the room the report was made in
                ParseRoom room = (ParseRoom) ParseObject.createWithoutData("Room", userReport.getRoom().getServerId());

                parseUser.setRoom(room);
            }
        }

        return parseUser;
    }
}
