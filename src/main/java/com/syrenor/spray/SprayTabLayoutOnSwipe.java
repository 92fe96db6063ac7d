/*
 * Guice binding annotation, kept at runtime, that marks the shared PublishSubject<Integer> which
 * SprayModule binds once and which replays nothing to late subscribers.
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
public @interface SprayTabLayoutOnSwipe {
}
