/*
 * Guice private module that binds each Parse API interface to its Parse class and exposes only
 * those interfaces. Code outside the module injects the interfaces, such as MessageApi, and gets
 * the Parse classes without seeing them.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.api.FriendRequestApi;
import com.syrenor.spray.api.InterestApi;
import com.syrenor.spray.api.LocationApi;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.UserReportApi;
import com.google.inject.PrivateModule;

public class ParseModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(LocationApi.class).to(ParseLocationApi.class);
        bind(RoomApi.class).to(ParseRoomApi.class);
        bind(MessageApi.class).to(ParseMessageApi.class);
        bind(UserApi.class).to(ParseUserApi.class);
        bind(FriendRequestApi.class).to(ParseFriendRequestApi.class);
        bind(UserReportApi.class).to(ParseUserReportApi.class);
        bind(InterestApi.class).to(ParseInterestApi.class);

        // Bindings in a PrivateModule stay hidden unless exposed; only the interfaces are exposed,
        // so other modules cannot inject the Parse classes by their concrete type.
        expose(LocationApi.class);
        expose(RoomApi.class);
        expose(MessageApi.class);
        expose(UserApi.class);
        expose(FriendRequestApi.class);
        expose(UserReportApi.class);
        expose(InterestApi.class);

        // Untargeted bindings register the concrete classes inside this private module, where the
        // interface bindings above resolve to them; they are not exposed.
        bind(ParseLocationApi.class);
        bind(ParseRoomApi.class);
        bind(ParseMessageApi.class);
        bind(ParseUserApi.class);
        bind(ParseFriendRequestApi.class);
        bind(ParseUserReportApi.class);
        bind(ParseInterestApi.class);
    }
}
