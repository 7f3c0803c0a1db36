package com.evdero.ai.provider.deepseek;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.ai.provider.openai.OpenAiProvider;

/** DeepSeek speaks the OpenAI chat-completions API; only its name, default endpoint and model differ. */
public class DeepSeekProvider extends OpenAiProvider {

    public DeepSeekProvider() {
        // The provider name selects the default base URL and model.
        super(ProviderInfo.DEEPSEEK);
    }
}
