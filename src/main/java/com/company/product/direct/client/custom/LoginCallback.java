package com.company.product.direct.client.custom;

import com.company.product.direct.client.exception.RpcException;

/**
 * With a single method, a lambda can serve as this callback.
 */
public interface LoginCallback {
    /**
     * Performs the login.
     *
     * @throws RpcException if the login fails
     */
    void login() throws RpcException;
}
