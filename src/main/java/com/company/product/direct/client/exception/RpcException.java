/*
 * Checked exception for a failed remote call; the tests expect its message to be the back end's
 * failure text, for example "FileNotFoundException: missing".
 */
package com.company.product.direct.client.exception;

public class RpcException extends Exception {
    public RpcException() {
    }

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcException(Throwable cause) {
        super(cause);
    }

    public RpcException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
