/*
 * Guice binding qualifier, kept at runtime, that marks a field, parameter or method so the
 * injector picks the binding keyed to it.
 */
package com.syrenor.spray;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface LocationPermission {
}
