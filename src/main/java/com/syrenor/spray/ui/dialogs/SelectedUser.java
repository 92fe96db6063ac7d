/*
 * An empty marker type; ContactsToChooseLayout handles only instances of it.
 */
package com.syrenor.spray.ui.dialogs;

public class SelectedUser {
}
