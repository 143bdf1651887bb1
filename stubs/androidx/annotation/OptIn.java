/*
 * Stand-in for androidx.annotation.OptIn (androidx.annotation:annotation-experimental): the registry
 * serves it only as an Android archive, which the Maven build can't put on its class path.
 */
package androidx.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
public @interface OptIn {
    Class<? extends Annotation>[] value();
}
