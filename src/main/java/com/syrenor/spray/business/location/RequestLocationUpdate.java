/*
 * A runtime Guice binding annotation; on a field, parameter or method it selects the binding tied
 * to this annotation for that type.
 */
package com.syrenor.spray.business.location;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestLocationUpdate {}
