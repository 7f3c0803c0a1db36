package com.evdero.sqlife.guide;

/**
 * Handle for a provider registered with the GuideService; closing it removes that registration.
 */
public record GuideRegistration(Runnable remover) implements AutoCloseable {
    @Override
    public void close() {
        // Runs the remover on every call; closing twice runs it twice.
        remover.run();
    }
}
