/*
 * An empty marker type; an instance placed in a list stands for a header row.
 */
package com.syrenor.spray.ui.widget.header;

public class Header {

}
