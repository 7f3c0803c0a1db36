package com.evdero.common.response;

/**
 * Builds {@link Result}s: 200 for success, 500 for failure.
 */
public final class ResultGenerator {

    public static final int SUCCESS = 200;
    public static final int FAILED = 500;
    private static final String SUCCESS_MESSAGE = "SUCCESS";

    private ResultGenerator() {
    }

    /**
     * Data stays null; T is inferred from the caller's target type.
     */
    public static <T> Result<T> genOkResult() {
        return new Result.Builder<T>(SUCCESS).msg(SUCCESS_MESSAGE).build();
    }

    public static <T> Result<T> genOkResult(T data) {
        return new Result.Builder<T>(SUCCESS).msg(SUCCESS_MESSAGE).data(data).build();
    }

    public static <T> Result<T> genFailedResult(String message) {
        // The message is stored as given, so a null message gives a null msg.
        return new Result.Builder<T>(FAILED).msg(message).build();
    }

    /** A failure that still carries data, e.g. the partial result of a statement that failed. */
    public static <T> Result<T> genFailedResult(String message, T data) {
        return new Result.Builder<T>(FAILED).msg(message).data(data).build();
    }
}
