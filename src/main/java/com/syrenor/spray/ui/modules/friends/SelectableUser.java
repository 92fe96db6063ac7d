/*
 * Wraps a user for a selectable list. It is either an app user (type 1) or a phone contact turned
 * into a fresh user whose name and first phone number come from the contact (type 2). The
 * selection flag can be toggled, and equality compares contact ids when this side has one,
 * otherwise user ids.
 */
package com.syrenor.spray.ui.modules.friends;

import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.models.User;

public class SelectableUser {

	private User user;
	private ContactUser contactUser;
	private String contactUserId;
	private boolean isSelected;
	// 1 for app users, 2 for phone contacts
	private int type;

	public SelectableUser(ContactUser contactUser) {
		User user = new User();
		this.contactUserId = contactUser.getId();
		user.setDisplayName(contactUser.getName());
		// Only the first phone number is copied; a contact with none leaves the number unset.
		if (contactUser.getPhoneNumbers() != null && contactUser.getPhoneNumbers().size() > 0) {
			user.setPhoneNumber(contactUser.getPhoneNumbers().get(0));
		}
		this.contactUser = contactUser;
		this.type = 2;
		this.user = user;
		this.isSelected = false;
	}

	public SelectableUser() {
		this(null, false);
	}

	public SelectableUser(User user) {
		this(user, false);
	}

	public SelectableUser(User user, boolean selected) {
		this.type = 1;
		this.user = user;
		this.isSelected = selected;
	}

	public User getUser() {
		return user;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean selected) {
		this.isSelected = selected;
	}

	@Override
	public boolean equals(Object model) {
		if (model.getClass() == SelectableUser.class) {
			// When this side is a contact, the other side must carry the same contact id;
			// otherwise the two match on user id.
			if (contactUserId != null) {
				return ((SelectableUser) model).getContactUserId() != null && contactUserId.equals(((SelectableUser) model).getContactUserId());
			} else {
				return user.getId() == ((SelectableUser) model).getUser().getId();
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the user id when a user is present, otherwise the contact's id, and otherwise
		// falls back to the identity hash.
		return getUser() != null ? Long.valueOf(getUser().getId()).hashCode() : getContactUser() != null ? Long.valueOf(getContactUser().getId()).hashCode() : super.hashCode();
	}

	public int getType() {
		return type;
	}

	public ContactUser getContactUser() {
		return contactUser;
	}

	public String getContactUserId() {
		return contactUserId;
	}
}
