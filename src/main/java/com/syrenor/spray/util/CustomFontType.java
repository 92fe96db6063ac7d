package com.syrenor.spray.util;

/**
 * Maps the custom_label font id to its asset file: 1 is bold, anything else regular.
 */
public class CustomFontType {
    private static final int BOLD = 1;

    private final int fontId;

    public CustomFontType(int fontId) {
        this.fontId = fontId;
    }

    public String getTypeFileName() {
        return fontId == BOLD ? "fonts/bold.ttf" : "fonts/regular.ttf";
    }
}
