package com.evdero.common.dto;

import lombok.Data;

@Data
public class FileProperty {
    private String path;
    private String absolutePath;
    private String fileFullName;
    private String filename;
    private String suffix;
    private String fileSeparator;
    private String lineSeparator;
}
