package com.renvivel.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Suggests that the annotated method's return value should be checked, usually when it is
 * not recommended that the method is used without the return value. Use {@link #suggest} to
 * supply a hint on how the result should be used.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface CheckResult {

    /**
     * Defines a message to explain to the developer why they should
     * check the result.
     */
    String suggest() default "";

}
