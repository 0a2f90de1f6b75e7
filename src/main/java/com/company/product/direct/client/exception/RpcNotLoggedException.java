/*
 * Subtype of RpcException, so a handler catching RpcException, such as one around
 * LoginCallback.login, also catches it. Every constructor forwards its arguments to the matching
 * RpcException constructor.
 */
package com.company.product.direct.client.exception;

public class RpcNotLoggedException extends RpcException {
    public RpcNotLoggedException() {
    }

    public RpcNotLoggedException(String message) {
        super(message);
    }

    public RpcNotLoggedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcNotLoggedException(Throwable cause) {
        super(cause);
    }

    public RpcNotLoggedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
