/*
 * Checks LoginPayPlugin's static calls on top of the Host setup: the local VIP record, social
 * login through the SocialHelper stub, products and VIP info from PayServer, and behaviour when
 * connections fail. Callbacks reach heard through ExampleHost.listener. Waits for asynchronous
 * results use loop, and its time limit only bounds the wait, so the assertions that follow still
 * decide the outcome.
 */
package com.valnedor.draw;

import static com.valnedor.draw.ExampleHost.listener;
import static com.valnedor.draw.ExampleHost.loop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralledor.pay.vip.PreferencesUtil;
import com.ralledor.pay.vip.VipInfo;
import com.ralledor.pay.vip.VipManager;
import com.valnedor.draw.listeners.GetProductsListener;
import com.valnedor.draw.listeners.LoginListener;
import com.valnedor.draw.listeners.PayListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoginPayPluginTest extends Host {
    /**
     * Builds a record whose openid set holds only the given id; the other constructor values are
     * fixed, and the end date is the one the first test reads back.
     */
    private static VipInfo vip(String openid) {
        HashSet<String> openids = new HashSet<>();
        openids.add(openid);
        return new VipInfo(1, "2026-01-01", "2026-12-31", 1, 0, 30, openids);
    }

    @Test
    public void localVipRecordIsReadAndCleared() {
        // GetLocalVip is true only for an openid in the record's set, which is why open-2 gives
        // false.
        VipManager.getInstance().updateLocalVipInfo(vip("open-1"));

        assertTrue(LoginPayPlugin.GetLocalVip("open-1"));
        assertFalse(LoginPayPlugin.GetLocalVip("open-2"));
        assertEquals("2026-12-31", LoginPayPlugin.GetLocalVipEndTime());
        assertTrue(LoginPayPlugin.GetLocalVipInfo().contains("\"vip_end\":\"2026-12-31\""));

        // Once the record is cleared, the end time reads as an empty string, not null.
        LoginPayPlugin.ClearVipInfo();
        assertFalse(LoginPayPlugin.GetLocalVip("open-1"));
        assertEquals("", LoginPayPlugin.GetLocalVipEndTime());
    }

    @Test
    public void vipCallsBeforeInitThrow() throws Exception {
        // Sets VipManager's private init flag to false by reflection to get the uninitialised
        // state. The finally block initialises again, so that later tests in the same process find
        // the singleton ready.
        Field initial = VipManager.class.getDeclaredField("mIsInitial");
        initial.setAccessible(true);
        initial.set(VipManager.getInstance(), false);
        try {
            IllegalStateException error = assertThrows(IllegalStateException.class, () -> LoginPayPlugin.GetLocalVip("open-1"));
            assertTrue(error.getMessage().startsWith("must call init"));
        } finally {
            LoginPayPlugin.InitVipManager(activity);
        }
    }

    @Test
    public void loginsHandOnTheUserAsJson() {
        // The SocialHelper stub reads these properties when the login runs, so they must be set
        // before LoginWx.
        System.setProperty("social.openid", "open-1");
        System.setProperty("social.nickname", "Ann");
        System.setProperty("social.avatar", "a.png");
        LoginPayPlugin.InitSocialHelper("wx-app", "wx-secret", "qq-app", "gh-id", true);

        LoginPayPlugin.LoginWx(activity, listener(LoginListener.class, "LoginWx", heard));
        LoginPayPlugin.LoginQQ(activity, listener(LoginListener.class, "LoginQQ", heard));

        // Index-based checks work because the stub calls back on the calling thread, in call
        // order. Only the QQ JSON carries a platform field.
        assertEquals("LoginWx onSuccess {\"openId\":\"open-1\",\"nickname\":\"Ann\",\"avatar\":\"a.png\"}", heard.get(0));
        assertEquals("LoginQQ onSuccess {\"platform\":\"qq\",\"openId\":\"open-1\",\"nickname\":\"Ann\",\"avatar\":\"a.png\"}", heard.get(1));
    }

    @Test
    public void loginWithoutAccountOrAppIdFails() {
        // With social.openid cleared, the stub reports that no WeChat account is signed in. The
        // second InitSocialHelper has an empty QQ app id, so QQ fails even though an openid is
        // set. Only the prefix is checked, because the message text is chosen by the plugin.
        System.clearProperty("social.openid");
        LoginPayPlugin.InitSocialHelper("wx-app", "wx-secret", "qq-app", "gh-id", true);
        LoginPayPlugin.LoginWx(activity, listener(LoginListener.class, "LoginWx", heard));

        System.setProperty("social.openid", "open-1");
        LoginPayPlugin.InitSocialHelper("wx-app", "wx-secret", "", "gh-id", true);
        LoginPayPlugin.LoginQQ(activity, listener(LoginListener.class, "LoginQQ", heard));

        assertTrue(heard.get(0).startsWith("LoginWx onFail "));
        assertTrue(heard.get(1).startsWith("LoginQQ onFail "));
    }

    @Test
    public void logoutQQIsHandedToQQ() {
        // Counts only entries tagged LogoutQQ; the Tencent stub logs under its own tag, Tencent,
        // and is not counted here.
        LoginPayPlugin.LogoutQQ(activity, "qq-app");
        assertEquals(1, ShadowLog.getLogsForTag("LogoutQQ").size());
    }

    @Test
    public void productsOfAPackageComeFromTheServer() throws Exception {
        // Both requests run at the same time, so the results are checked with contains rather than
        // by index. The server refuses the unknown package (code 1), and the listener gets the
        // fixed text asserted below, not the server's message.
        LoginPayPlugin.GetProducts("com.valnedor.draw", listener(GetProductsListener.class, "GetProducts", heard));
        LoginPayPlugin.GetProducts("no.such.package", listener(GetProductsListener.class, "GetProducts", heard));
        loop(() -> heard.size() == 2, 10_000);

        assertTrue(heard.contains("GetProducts onSuccess [{\"id\":\"301\",\"name\":\"周会员\",\"price\":\"6.00\"}]"));
        assertTrue(heard.contains("GetProducts onFail 网络状况不佳"));
    }

    @Test
    public void unhandledNetworkErrorIsOnlyLogged() throws Throwable {
        offline(() -> {
            // The plugin's handler is installed after offline has set its own, so it replaces that
            // handler. The absence of any "unhandled" entry in heard, together with the TAG log
            // line, shows the error went to the plugin's handler.
            LoginPayPlugin.CatchRxNetworkException();
            UserObserver.getInstance().loadPrices(Constants.VipServerUrl, "com.ralledor.pay", new UserObserver.PriceLoadListener() {
                @Override
                public void onPriceLoadSuccess(List<PricesBean.Data> vipList) {
                    heard.add("success");
                }

                @Override
                public void onPriceLoadFail(String errMsg) {
                    heard.add(errMsg);
                }
            });
        });
        loop(() -> !ShadowLog.getLogsForTag("TAG").isEmpty(), 10_000);

        assertEquals("[网络状况不佳]", heard.toString());
        assertEquals("连接错误----", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }

    @Test
    public void checkVipIfLoginMergesServerInfo() throws Exception {
        // The record set up in Host is empty and the server holds no paid order for open-1, so the
        // reply has vip 0 and open-1 is added to the openid list.
        LoginPayPlugin.CheckVipIfLogin(activity, "open-1", listener(PayListener.class, "CheckVipIfLogin", heard));
        loop(() -> !heard.isEmpty(), 10_000);

        assertTrue(heard.get(0), heard.get(0).matches("CheckVipIfLogin onVipInfo \\{\"vip\":0,.*\"openIdList\":\\[\"open-1\"]}"));
        assertTrue(VipManager.getInstance().getLocalVipInfo().getOpenIdList().contains("open-1"));
    }

    @Test
    public void checkVipIfLoginOfflineIsLogged() throws Throwable {
        // With every connection failing, the listener hears nothing, and the error shows up only
        // as a log line under the tag "-----", which is what the wait watches for.
        offline(() -> LoginPayPlugin.CheckVipIfLogin(activity, "open-1", listener(PayListener.class, "CheckVipIfLogin", heard)));
        loop(() -> !ShadowLog.getLogsForTag("-----").isEmpty(), 10_000);

        assertEquals("[]", heard.toString());
        assertTrue(ShadowLog.getLogsForTag("-----").get(0).msg.startsWith("syncVipInfoIfLogin error Failed to connect"));
    }

    @Test
    public void checkVipIfLoginKeepsLocalVipUntilItsDaysRunOut() throws Exception {
        // Payment 10 days ago with 30 days bought: the local start is the payment day, the end is
        // 30 days later, and open-1 stays VIP even though the server reports vip 0.
        long paid = System.currentTimeMillis() / 1000 - 10 * 86400;
        VipManager.getInstance().updateLocalVipInfo(vip("open-1"));
        PreferencesUtil.INSTANCE.saveValue(VipManager.LAST_PAY_TIME, paid);
        PreferencesUtil.INSTANCE.saveValue(VipManager.LAST_VIP_DAYS, 30);

        LoginPayPlugin.CheckVipIfLogin(activity, "open-1", listener(PayListener.class, "CheckVipIfLogin", heard));
        loop(() -> !heard.isEmpty(), 10_000);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        VipInfo local = VipManager.getInstance().getLocalVipInfo();
        assertEquals(day.format(new Date(paid * 1000)), local.getVipStart());
        assertEquals(day.format(new Date((paid + 30 * 86400) * 1000)), local.getVipEnd());
        assertTrue(LoginPayPlugin.GetLocalVip("open-1"));

        heard.clear();
        // Moves the payment 30 days earlier, to 40 days ago. That exceeds the 30 days bought, so
        // the local record is cleared and the end time becomes "".
        PreferencesUtil.INSTANCE.saveValue(VipManager.LAST_PAY_TIME, paid - 30 * 86400);
        LoginPayPlugin.CheckVipIfLogin(activity, "open-1", listener(PayListener.class, "CheckVipIfLogin", heard));
        loop(() -> !heard.isEmpty(), 10_000);
        assertEquals("", LoginPayPlugin.GetLocalVipEndTime());
        assertFalse(LoginPayPlugin.GetLocalVip("open-1"));
    }
}
