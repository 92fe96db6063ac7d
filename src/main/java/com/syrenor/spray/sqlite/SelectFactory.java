package com.syrenor.spray.sqlite;

import android.util.Log;

import com.syrenor.spray.sqlite.models.Model;

import java.util.concurrent.Callable;

/**
 * HasMany interface implementation that uses a
 * factory function to provide a new instance of a Select.
 */
public class SelectFactory<T extends Model<T>> implements HasMany<T> {
    private Callable<Select<T>> factory;

    public SelectFactory(Callable<Select<T>> factory) {
        this.factory = factory;
    }

    public Select<T> get() {
        // If the factory throws, the exception is logged and null is returned, so callers must
        // handle a null Select.
        Select select = null;
        try {
            select = factory.call();
        } catch (Exception e) {
            Log.e("SPRAY", "Unexpected exception while creating a Select", e);
        }
        return select;
    }
}
