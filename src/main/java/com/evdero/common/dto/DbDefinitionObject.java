/*
 * Adds a definition string to a database object; its equality also compares the definition.
 */
package com.evdero.common.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DbDefinitionObject extends DbObject {

	private static final long serialVersionUID = -3879282757296769474L;

	private String definition;
}
