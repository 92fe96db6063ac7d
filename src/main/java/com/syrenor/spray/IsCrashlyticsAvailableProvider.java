/*
 * Guice provider of a Boolean whose get returns the constant true on every call, each time the
 * injector asks for it.
 */
package com.syrenor.spray;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class IsCrashlyticsAvailableProvider implements Provider<Boolean> {

    private Context context;

    @Inject
    public IsCrashlyticsAvailableProvider(Context context) {
        this.context = context;
    }

    @Override
    public Boolean get() {
        return true;
    }
}
