package com.evdero.ex;

/**
 * Unchecked exception whose message is shown to the user, e.g. a failed {@code Result}'s message
 * rethrown from inside a task.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }

    /** Wraps a cause, keeping its message as this exception's message. */
    public ValidationException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
