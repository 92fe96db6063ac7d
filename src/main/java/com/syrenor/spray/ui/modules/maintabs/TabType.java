/*
 * Fixed set of constants identifying the kinds of main tab.
 */
package com.syrenor.spray.ui.modules.maintabs;

public enum TabType {
    INBOX,
    CONTACTS,
    SETTINGS,
    USER_DETAILS,
    SPRAY_BOX
}
