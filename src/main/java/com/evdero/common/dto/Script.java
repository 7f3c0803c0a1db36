/*
 * Pairs a script file with a temporary flag; remotePath stays null until set.
 */
package com.evdero.common.dto;

import java.io.File;

import lombok.Data;

@Data
public class Script {
    private boolean temporary;
    private File file;
    private String remotePath;

    public Script(File file, boolean temporary) {
        this.file = file;
        this.temporary = temporary;
    }
}
