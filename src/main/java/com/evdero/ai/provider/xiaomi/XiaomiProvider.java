package com.evdero.ai.provider.xiaomi;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.api.ToolAdapter;
import com.evdero.ai.provider.openai.OpenAiProvider;

/**
 * Xiaomi MiMo speaks the OpenAI chat-completions API; its adapter builds the tool schema and reads
 * tag-format calls out of the reply text.
 */
public class XiaomiProvider extends OpenAiProvider {
    /**
     * One adapter shared by every instance; getToolAdapter returns this same object.
     */
    private static final ToolAdapter TOOL_ADAPTER = new XiaomiAdapter();

    public XiaomiProvider() {
        super(ProviderInfo.XIAOMI);
    }

    @Override
    public ToolAdapter getToolAdapter() {
        return TOOL_ADAPTER;
    }
}
