package com.elnenia.mcs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an HttpHandler as a function served under the given route name. Test functions are
 * registered only in test mode; control functions are also served on the control socket.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Function {
    String name();

    boolean test() default false;

    boolean control() default false;
}
