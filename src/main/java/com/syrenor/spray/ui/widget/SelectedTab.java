/*
 * Guice binding annotation that selects which binding to inject, as on the
 * BehaviorSubject<TabType> field in SocialToggleButton; it is retained at runtime so Guice can
 * read it.
 */
package com.syrenor.spray.ui.widget;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
public @interface SelectedTab {
}
