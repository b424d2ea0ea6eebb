/*
 * Callback for social login: the user info as a JSON string, or a failure message.
 */
package com.valnedor.draw.listeners;

public interface LoginListener {
    void onSuccess(String userJson);

    void onFail(String msg);
}
