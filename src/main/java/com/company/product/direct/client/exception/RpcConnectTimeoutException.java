/*
 * Checked exception that extends Exception directly, so callers must declare or catch it. Each
 * constructor only forwards its message, cause and suppression and stack-trace flags to the
 * superclass.
 */
package com.company.product.direct.client.exception;

public class RpcConnectTimeoutException extends Exception {
    public RpcConnectTimeoutException() {
    }

    public RpcConnectTimeoutException(String message) {
        super(message);
    }

    public RpcConnectTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcConnectTimeoutException(Throwable cause) {
        super(cause);
    }

    public RpcConnectTimeoutException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
