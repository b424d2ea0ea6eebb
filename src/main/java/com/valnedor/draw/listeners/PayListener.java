/*
 * Callback for payment outcomes, with VIP info delivered as a JSON string.
 */
package com.valnedor.draw.listeners;

public interface PayListener {
    void onSuccess();

    void onFailed(String msg);

    void onCancel();

    void onVipInfo(String vipJson);
}
