package com.evdero.common.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of an {@link McpTool} method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface McpParam {

    /** Parameter name in the tool schema; blank means a positional name. */
    String name() default "";

    /**
     * Description and example default to empty text, so only the values a parameter needs have to
     * be given.
     */
    String description() default "";

    String example() default "";
}
