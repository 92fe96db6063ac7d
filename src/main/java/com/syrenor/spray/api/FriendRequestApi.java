package com.syrenor.spray.api;

/**
 * Bound and exposed by ParseModule; nothing calls it yet, so it declares no members.
 */
public interface FriendRequestApi {
}
