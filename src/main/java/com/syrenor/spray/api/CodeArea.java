/*
 * Holds one dialling code; the three fields are set only in the constructor and never changed
 * afterwards.
 */
package com.syrenor.spray.api;

/**
 * A dialling code with its country, e.g. ("+44", "GB", "United Kingdom").
 */
public class CodeArea {

    private String code;
    private String countrySymbol;
    private String countryName;

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public CodeArea(String code, String countrySymbol, String countryName) {
        this.code = code;
        this.countrySymbol = countrySymbol;
        this.countryName = countryName;
    }

    public String getCode() {
        return code;
    }

    public String getCountrySymbol() {
        return countrySymbol;
    }

    public String getCountryName() {
        return countryName;
    }
}
