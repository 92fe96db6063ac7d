/*
 * Declares an empty class with no fields or methods.
 */
package com.syrenor.spray.ui.widget;

public class Footer {

}
