/*
 * Guice binding annotation, kept at runtime, that marks the Long refresh period in milliseconds
 * read by RefreshTriggerProvider.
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
public @interface RefreshInterval {
}
