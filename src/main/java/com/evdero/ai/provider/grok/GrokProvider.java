package com.evdero.ai.provider.grok;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.provider.openai.OpenAiProvider;

/** Grok speaks the OpenAI chat-completions API; only its name, default endpoint and model differ. */
public class GrokProvider extends OpenAiProvider {

    public GrokProvider() {
        // The provider name selects the default base URL and model.
        super(ProviderInfo.GROK);
    }
}
