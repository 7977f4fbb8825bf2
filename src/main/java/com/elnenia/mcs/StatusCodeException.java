package com.elnenia.mcs;

/**
 * A failure that is answered with its own status code instead of 500.
 */
public class StatusCodeException extends Exception {
    private final int code;

    public StatusCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
