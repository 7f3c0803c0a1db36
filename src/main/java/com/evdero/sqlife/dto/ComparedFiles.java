/*
 * Holds a previous and a current text, both starting as empty strings rather than null.
 */
package com.evdero.sqlife.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ComparedFiles {
    private String previous = "";
    private String current = "";
}
