/*
 * Guice module that installs the location and sync modules, so an injector can take all
 * business-layer bindings from this one module.
 */
package com.syrenor.spray.business;

import com.syrenor.spray.business.location.LocationModule;
import com.syrenor.spray.business.sync.SyncModule;
import com.google.inject.AbstractModule;

public class BusinessModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new LocationModule());
        install(new SyncModule());
    }
}
