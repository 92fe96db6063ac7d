/*
 * Package-private, empty implementation of FriendRequestApi, which declares no methods.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.api.FriendRequestApi;

class ParseFriendRequestApi implements FriendRequestApi {
}
