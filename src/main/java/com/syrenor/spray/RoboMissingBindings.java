/*
 * Guice module that gives four RoboGuice classes untargetted bindings, so they still resolve once
 * SprayModule calls requireExplicitBindings; SprayModule installs it first.
 */
package com.syrenor.spray;

import com.google.inject.AbstractModule;

import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.SharedPreferencesProvider;

public class RoboMissingBindings extends AbstractModule {
    @Override
    protected void configure() {
        bind(SharedPreferencesProvider.class);
        bind(EventManager.class);
        bind(ContentViewListener.class);
        bind(SharedPreferencesProvider.PreferencesNameHolder.class);
    }
}
