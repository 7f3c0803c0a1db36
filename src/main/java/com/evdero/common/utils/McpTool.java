package com.evdero.common.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that is offered as an MCP / agent tool. Read at run time to build the tool list.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface McpTool {

    /** Tool name; blank means the method name. */
    String name() default "";

    /**
     * Read by reflection at run time. Empty defaults let a tool carry only the marker, with its
     * name then taken from the method.
     */
    String description() default "";

    /** Example call arguments. */
    String example() default "";

    /** Whether the tool changes external state (data, schema, files). */
    boolean modification() default false;
}
