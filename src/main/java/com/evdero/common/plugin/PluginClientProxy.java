/*
 * Builds JDK dynamic proxies that route every call on a plugin client interface through a shared
 * handler. create checks that the interface and delegate fit together and fixes the interceptor
 * list. invoke sends Object methods straight through, without interceptors. For interface methods,
 * invoke runs every before hook in order, then calls the delegate, then runs after hooks in
 * reverse order, and each after hook may replace the result. On any failure, failed hooks run in
 * reverse order and the underlying exception is rethrown.
 */
package com.evdero.common.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;

/**
 * Factory for wrapping a plugin client implementation with client interceptors.
 */
public final
class PluginClientProxy {
    private
    PluginClientProxy() {}

    /**
     * Creates an interceptor-aware plugin client proxy.
     *
     * @param clientInterface typed plugin client interface extending {@link PluginClient}
     * @param delegate        implementation invoked after all before-interceptors run
     * @param interceptors    callbacks invoked around every interface method call
     * @param <T>             plugin client interface type
     * @return proxy implementing {@code clientInterface}
     * @throws IllegalArgumentException when {@code delegate} does not implement {@code clientInterface}
     */
    public static <T extends PluginClient> T create(Class<T> clientInterface, T delegate,
                                                     PluginClientInterceptor... interceptors) {
        Objects.requireNonNull(clientInterface, "clientInterface");
        Objects.requireNonNull(delegate, "delegate");
        if (!clientInterface.isInterface() || !clientInterface.isInstance(delegate)) {
            throw new IllegalArgumentException("Delegate must implement " + clientInterface.getName());
        }

        // A null varargs array becomes an empty list. List.of rejects null elements, so a null
        // interceptor fails here rather than at call time.
        List<PluginClientInterceptor> interceptorList = interceptors == null ? List.of() : List.of(interceptors);
        // The proxy is defined in the interface's own class loader, which must therefore be able
        // to see the interface.
        Object proxy = Proxy.newProxyInstance(
                clientInterface.getClassLoader(),
                new Class<?>[]{clientInterface},
                (target, method, args) -> invoke(target, delegate, interceptorList, method, args)
        );
        return clientInterface.cast(proxy);
    }

    private static
    Object invoke(Object proxy,
                  PluginClient delegate,
                  List<PluginClientInterceptor> interceptors,
                  Method method,
                  Object[] args) throws Throwable {
        // The proxy passes null arguments for no-arg methods, so the interceptors get an empty
        // array instead. The delegate still receives the original args, which Method.invoke
        // accepts as null.
        Object[] methodArgs = args == null ? new Object[0] : args;
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                // Equality and hashCode use proxy identity, so two proxies over the same delegate
                // are never equal. toString is forwarded to the delegate.
                case "equals" -> proxyIdentityEquals(proxy, methodArgs[0]);
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> delegate.toString();
                default -> method.invoke(delegate, args);
            };
        }

        try {
            // If a before hook throws, the delegate is not called, and the Throwable branch still
            // calls failed on every interceptor, including those whose before hook never ran.
            interceptors.forEach(interceptor -> interceptor.before(method, methodArgs));
            Object result = method.invoke(delegate, args);
            // For interceptors A and B the order is A.before, B.before, delegate, B.after,
            // A.after. An exception thrown by an after hook also reaches the failure path.
            for (PluginClientInterceptor interceptor : interceptors.reversed()) {
                result = interceptor.after(method, methodArgs, result);
            }
            return result;
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that interceptors and the caller see the
            // delegate's own exception.
            Throwable target = e.getCause() == null ? e : e.getCause();
            notifyFailure(interceptors, method, methodArgs, target);
            throw target;
        } catch (Throwable e) {
            notifyFailure(interceptors, method, methodArgs, e);
            throw e;
        }
    }

    private static
    boolean proxyIdentityEquals(Object proxy, Object candidate) {
        return proxy == candidate;
    }

    private static
    void notifyFailure(List<PluginClientInterceptor> interceptors, Method method, Object[] args, Throwable error) {
        // Each failed hook is isolated, and its exception is attached to the original error as
        // suppressed. Self-suppression is skipped because addSuppressed throws
        // IllegalArgumentException when given the same throwable.
        for (PluginClientInterceptor interceptor : interceptors.reversed()) {
            try {
                interceptor.failed(method, args, error);
            } catch (Throwable interceptorError) {
                if (interceptorError != error) {
                    error.addSuppressed(interceptorError);
                }
            }
        }
    }
}
