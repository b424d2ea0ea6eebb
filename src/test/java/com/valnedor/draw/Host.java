package com.valnedor.draw;

import android.app.Activity;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paystub.PayServer;

/**
 * What the tests share with the engine's part: its activity, the callbacks heard, the VIP record
 * set up and empty, and one replacement server for the whole run with the kit's base URLs on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected Activity activity;
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        RxJavaPlugins.reset();
        if (System.getProperty("paysvc.vip.url") == null) {
            String url = "http://127.0.0.1:" + PayServer.start(0).getAddress().getPort() + "/";
            System.setProperty("paysvc.vip.url", url);
            System.setProperty("paysvc.time.url", url);
            System.setProperty("vipserver.url", url);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginPayPlugin.InitVipManager(activity);
        LoginPayPlugin.ClearVipInfo();
    }

    /**
     * Runs calls with each HTTP client they make sent to a closed port, as when the network is
     * down. Errors that no subscriber handles are heard as "unhandled".
     */
    protected void offline(ThrowingRunnable calls) throws Throwable {
        RxJavaPlugins.setErrorHandler(e -> heard.add("unhandled " + e));
        InetSocketAddress closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            calls.run();
        } finally {
            ProxySelector.setDefault(online);
        }
    }
}
