/*
 * Checked exception that extends Exception, not RpcException, so a catch of RpcException alone
 * does not handle it. The constructors pass message, cause and the suppression and
 * writable-stack-trace flags through unchanged.
 */
package com.company.product.direct.client.exception;

public class RpcHttpHostConnectException extends Exception {
    public RpcHttpHostConnectException() {
    }

    public RpcHttpHostConnectException(String message) {
        super(message);
    }

    public RpcHttpHostConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcHttpHostConnectException(Throwable cause) {
        super(cause);
    }

    public RpcHttpHostConnectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
