/*
 * Runtime-retained annotation for a tool method's return value; both description and example
 * default to an empty string.
 */
package com.evdero.common.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes what an {@link McpTool} method returns.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface McpResult {

    String description() default "";

    String example() default "";
}
