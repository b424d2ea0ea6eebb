/*
 * Callback for GetProducts: the product list as JSON, or an error message.
 */
package com.valnedor.draw.listeners;

public interface GetProductsListener {
    void onSuccess(String json);

    void onFail(String msg);
}
