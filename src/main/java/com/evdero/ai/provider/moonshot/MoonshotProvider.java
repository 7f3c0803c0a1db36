package com.evdero.ai.provider.moonshot;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.provider.openai.OpenAiProvider;

/** Moonshot speaks the OpenAI chat-completions API; only its name, default endpoint and model differ. */
public class MoonshotProvider extends OpenAiProvider {

    public MoonshotProvider() {
        // The provider name selects the default base URL and model.
        super(ProviderInfo.MOONSHOT);
    }
}
