/*
 * A Guice binding annotation that tells apart injections of the same type, usable on fields,
 * parameters and methods and kept at runtime for the injector.
 */
package com.syrenor.spray.ui.widget;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface ContactsShown {
}
