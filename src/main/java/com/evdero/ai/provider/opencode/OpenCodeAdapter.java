/*
 * Subclasses ToolAdapter and overrides only provider(), which returns the constant "OpenCode"; all
 * other tool handling is inherited from ToolAdapter.
 */
package com.evdero.ai.provider.opencode;

import com.evdero.ai.api.ToolAdapter;

public class OpenCodeAdapter extends ToolAdapter {
    public static final String PROVIDER = "OpenCode";
    @Override public String provider() { return PROVIDER; }
}
