package com.syrenor.spray;

public final class BuildConfig {
    public final static Boolean DEBUG_MODE  = false;
}
