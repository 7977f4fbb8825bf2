package com.elnenia.mcs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that URIOptions fills from a request URI or a JSON object. The field's keys are
 * its name and its aliases; min and max bound int, long and long[] values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
    String[] aliases() default {};
    long min() default 0;
    long max() default Integer.MAX_VALUE;
}
