package com.syrenor.spray.api.parse;

public class ParseConstants {

    /**
     * Default page size of the room list queries (the most one Parse query returns by default).
     */
    public static final int PARSE_QUERY_LIMIT = 1000;

    /**
     * Key of the SMS provider's error code in the JSON message of a failed SMS cloud call.
     */
    public static final String TWILIO_ERROR_CODE = "code";

    /**
     * The provider's codes for a "To" number it cannot use: invalid number, and not a mobile number.
     */
    public static final int TWILIO_ERROR_INVALID_TO_PHONE_NUM = 21211;
    public static final int TWILIO_ERROR_NUMBER_IS_NOT_VALID = 21614;
}
