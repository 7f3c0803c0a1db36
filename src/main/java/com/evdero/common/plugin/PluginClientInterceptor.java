package com.evdero.common.plugin;

import java.lang.reflect.Method;

/**
 * Runtime hook used to observe a plugin client call before and after it runs.
 *
 * <p>Interceptors can wrap any {@link PluginClient} through
 * {@link PluginClientProxy}. Each {@link #before(Method, Object[])} callback is
 * paired with either an {@link #after(Method, Object[], Object)} callback for
 * successful invocation or a {@link #failed(Method, Object[], Throwable)} callback
 * for failed invocation.</p>
 */
public
interface PluginClientInterceptor {
    /**
     * Runs before the plugin client method is invoked.
     *
     * @param method the called plugin client interface method
     * @param args   the positional method arguments
     */
    default
    void before(Method method, Object[] args) {}

    /**
     * Runs after the plugin client method completes successfully.
     *
     * @param method the called plugin client interface method
     * @param args   the positional method arguments
     * @param result the value returned by the wrapped plugin client
     * @return the value that should be returned to the caller
     */
    default
    Object after(Method method, Object[] args, Object result) {
        // The returned value replaces the result, and interceptors run after in reverse order, so
        // each sees the one before it.
        return result;
    }

    /**
     * Runs after the plugin client method fails.
     *
     * @param method the called plugin client interface method
     * @param args   the positional method arguments
     * @param error  the failure raised by the wrapped plugin client
     */
    default
    void failed(Method method, Object[] args, Throwable error) {}
}
