package com.syrenor.spray.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A conversation starter phrase, as handed out by the hints cloud function.
 */
@ParseClassName("DictStarter")
public class DictStarter extends ParseObject {

    public String getText() {
        return getString("text");
    }
}
