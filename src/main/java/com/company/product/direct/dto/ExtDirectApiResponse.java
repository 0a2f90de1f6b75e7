package com.company.product.direct.dto;

/**
 * <p>Ext Direct RPC response, read from JSON by Gson</p>
 */
public class ExtDirectApiResponse {
    /**
     * Gson fills these from JSON keys of the same names. A missing success reads as false.
     */
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
