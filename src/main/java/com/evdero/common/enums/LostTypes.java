/*
 * Holds three negative integer type codes as public static constants.
 */
package com.evdero.common.enums;

public class LostTypes {
    public static final int TIMESTAMPTZ = -101;
    public static final int TIMESTAMPLTZ = -102;
    public static final int GEOGRAPHY = -103;
}
