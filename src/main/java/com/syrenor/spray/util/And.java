package com.syrenor.spray.util;

import rx.functions.Func2;

/**
 * Combines two flags: true only when both are true.
 */
public class And implements Func2<Boolean, Boolean, Boolean> {
    @Override
    public Boolean call(Boolean first, Boolean second) {
        return first && second;
    }
}
