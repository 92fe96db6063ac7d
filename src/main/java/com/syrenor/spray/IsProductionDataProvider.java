/*
 * Guice provider that reads its Boolean from the production_data boolean resource through the
 * injected Context on each get call.
 */
package com.syrenor.spray;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class IsProductionDataProvider implements Provider<Boolean> {

    private Context context;

    @Inject
    public IsProductionDataProvider(Context context) {
        this.context = context;
    }

    @Override
    public Boolean get() {
        return context.getResources().getBoolean(R.bool.production_data);
    }
}
