/*
 * Fluent holder for one Ext Direct call: each setter stores one field and returns the same object
 * so that calls can chain. It has no getters, and type is set only by makeRpc.
 */
package com.company.product.direct.dto;

import java.util.List;

/**
 * <p>Ext Direct RPC request, written as JSON by Gson</p>
 */
public class ExtDirectApiRequest {
    private String action;
    private String method;
    private String type;
    private String tid;
    private String sid;
    private String client;
    /**
     * The call's arguments in order; with Gson's default settings, null fields such as this one
     * are left out of the JSON.
     */
    private List<Object> data;

    public ExtDirectApiRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public ExtDirectApiRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public ExtDirectApiRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public ExtDirectApiRequest setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ExtDirectApiRequest setClient(String client) {
        this.client = client;
        return this;
    }

    public ExtDirectApiRequest setData(List<Object> data) {
        this.data = data;
        return this;
    }

    /**
     * If makeRpc is never called, type stays null, and Gson omits it from the request.
     */
    public ExtDirectApiRequest makeRpc() {
        this.type = "rpc";
        return this;
    }
}
