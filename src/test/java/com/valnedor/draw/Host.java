package com.valnedor.draw;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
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
}
