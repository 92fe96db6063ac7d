/*
 * One call that reports a user, emitting a UserReport model from the realm package.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.realm.models.UserReport;
import com.syrenor.spray.sqlite.models.User;

import rx.Observable;

public interface UserReportApi {

    Observable<UserReport> reportUser(User user);
}
