package com.evdero.common.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ImportMapping {
    private String id;
    private String mappingName;
    private String mappingData;
    private Timestamp createTime;
}
