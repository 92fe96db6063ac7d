/*
 * Empty subclass of Model that inherits its id, stub flag and id-based equality.
 */
package com.syrenor.spray.realm.models;

public class FriendRequest extends Model {
}
