package com.mivario.eda.base;

/**
 * Parent of every parsed reply. The payload lies under "response" in each subclass; a reply that
 * failed is an ErrorResponse, which carries the message in error.
 */
public abstract class BaseResponse<T> {

    private String error;

    public abstract T getContent();

    public boolean isErrorResponse() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
