/*
 * Guice binding annotation, kept at runtime, that marks the shared
 * BehaviorSubject<RadarView.RadarViewState> which SprayModule seeds with RadarViewState(1, true).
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
public @interface SprayBoxRadarViewVisibility {
}
