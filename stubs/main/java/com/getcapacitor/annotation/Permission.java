// Stand-in for Capacitor's Permission: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An alias and the Android permissions behind it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
