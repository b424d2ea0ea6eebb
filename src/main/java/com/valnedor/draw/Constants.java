/*
 * Holds the VIP server base URL, which the vipserver.url system property can override.
 */
package com.valnedor.draw;

public interface Constants {
    //vip服务地址
    String VipServerUrl = System.getProperty("vipserver.url", "https://vipserver.example");
}
