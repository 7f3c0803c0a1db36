/*
 * View metadata: reuses DbTableOrView and adds only the view's DDL text. The constructor fixes the
 * object type to VIEW.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DbView extends DbTableOrView {

    @Serial
    private static final long serialVersionUID = -4033111980089421470L;

    @McpField(description = "View definition DDL", example = "\"SELECT ... FROM ...\"")
    private String definition;

    public DbView(){
        super.setObjectType(ObjectType.VIEW);
    }
}
