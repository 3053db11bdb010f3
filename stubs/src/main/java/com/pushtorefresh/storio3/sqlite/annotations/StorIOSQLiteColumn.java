// Stand-in for StorIO's @StorIOSQLiteColumn annotation (its annotations artifact is not served by any registry).
// Written from the SDK's model files, which only use it as a marker; no processor reads it.
package com.pushtorefresh.storio3.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface StorIOSQLiteColumn {
    String name();

    boolean key() default false;
}
