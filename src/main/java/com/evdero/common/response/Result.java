package com.evdero.common.response;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * Outcome of an operation: a status code (200 on success), a message for the user and the data.
 * Serialized to JSON as {@code code}, {@code msg} and {@code data}.
 *
 * @param <T> type of the data
 */
@Getter
@Setter
@NoArgsConstructor
public class Result<T> implements Serializable {

    private Integer code;
    private String msg;
    private T data;

    /**
     * Reached only through Builder; the fields are copied at build time, so later builder calls
     * don't change a Result already built.
     */
    private Result(Builder<T> builder) {
        this.code = builder.code;
        this.msg = builder.msg;
        this.data = builder.data;
    }

    public static class Builder<T> {
        /**
         * Fixed when the builder is made; msg and data stay null unless set.
         */
        private final Integer code;
        private String msg;
        private T data;

        public Builder(int code) {
            this.code = code;
        }

        public Builder<T> msg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder<T> data(T data) {
            this.data = data;
            return this;
        }

        public Result<T> build() {
            return new Result<>(this);
        }
    }
}
