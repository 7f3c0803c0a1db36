/*
 * Collects, through reflection, the names of a class's public int fields whose value equals the
 * given number.
 */
package com.evdero.common.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ConstantFinder {

    public static List<String> getConstantNamesByValue(Class<?> clazz, int value) {
        List<String> names = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            try {
                // getInt(null) reads a static value. Every matching name is returned, and no match
                // gives an empty list.
                if (field.getType() == int.class && field.getInt(null) == value) {
                    names.add(field.getName());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return names;
    }

}
