/*
 * In-memory stand-in for Realm 0.8x (io.realm.annotations.Required): marks a field whose column is
 * not nullable. The stand-in stores every field the same way.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
