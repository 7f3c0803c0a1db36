package com.evdero.common.enums;

/**
 * Database storage mode
 */
public
enum DbMode {
    /**
     * Constant names are plain enum names, so renaming one changes anything that stores or
     * compares them.
     */
    SERVER,
    FILE,
    FOLDER,
    MEMORY
}
