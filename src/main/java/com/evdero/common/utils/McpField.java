package com.evdero.common.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field of a data object that MCP tools take or return.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
public @interface McpField {

    // Retained at run time so tool schemas can be built by reflection. An empty default lets
    // either value be left out.
    String description() default "";

    String example() default "";
}
