/*
 * Exercises PayByProductId and PayClient on both payment paths against PayServer and the PayTask
 * stub. The Alipay path answers unpaid unless the stub's static paid flag is set by reflection.
 * The WeChat path is completed by building the nested entry activity and handing it a PayResp.
 * heard is not cleared between calls unless a test does so, so each wait counts every callback
 * heard in that test so far.
 */
package com.valnedor.draw;

import static com.valnedor.draw.ExampleHost.listener;
import static com.valnedor.draw.ExampleHost.loop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.ralledor.pay.IPayCallback;
import com.ralledor.pay.PayClient;
import com.ralledor.pay.alipay.AliPay;
import com.ralledor.pay.vip.PreferencesUtil;
import com.ralledor.pay.vip.VipManager;
import com.ralledor.pay.wxpay.WXPay;
import com.ralledor.pay.wxpay.WxPayActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valnedor.draw.listeners.PayListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PayTest extends Host {
    /** What an app's WXPayEntryActivity is. */
    public static class WXPayEntryActivity extends WxPayActivity {
    }

    private void pay(String productId, boolean isWxPay, int callbacks) throws InterruptedException {
        // callbacks is the running total to wait for; for example, a test's second pay waits for
        // heard.size() to reach 2.
        LoginPayPlugin.PayByProductId(activity, "open-1", productId, "月度会员", isWxPay, listener(PayListener.class, "Pay", heard));
        loop(() -> heard.size() >= callbacks, 10_000);
    }

    private static void setPaid(boolean paid) throws Exception {
        // The flag is static and outlives the test, so the caller resets it in finally; otherwise
        // later Alipay payments would come back paid.
        Field field = PayTask.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.set(null, paid);
    }

    private static WxPayActivity respond(int errCode) {
        // Only create() is run, and onResp is called directly. errCode 0 counts as paid, -2 is
        // heard as onCancel and -1 as onFailed, as the tests below assert.
        WxPayActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        return entry;
    }

    @Test
    public void weChatPayFindsNoWeChatAppAndRefusedOrdersFail() throws Exception {
        // Product 101 is signed, but no WeChat app is present, which gives code 1000's text. The
        // server refuses price id 999, which gives code 1001's text.
        pay("101", true, 1);
        pay("999", true, 2);
        assertEquals("[Pay onFailed 未安装微信或微信版本过低, Pay onFailed 签名参数不完整]", heard.toString());
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        pay("101", false, 1);
        // The server refuses 999 and sends no order string, so the stub answers 4000 instead of
        // 6001, which AliResultCode maps to the failure text.
        pay("999", false, 2);
        assertEquals("[Pay onCancel, Pay onFailed 订单支付失败]", heard.toString());
    }

    private void assertPaidAndSynced() throws InterruptedException {
        // Waits for both callbacks and for the saved payment time. now is read after the wait, and
        // the 60-second tolerance covers the time the payment flow took.
        loop(() -> heard.size() == 2 && PreferencesUtil.INSTANCE.getLong(VipManager.LAST_PAY_TIME, 0) > 0, 10_000);
        long now = System.currentTimeMillis() / 1000;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("Pay onSuccess", heard.get(heard.size() - 2));
        assertTrue(heard.get(heard.size() - 1), heard.get(heard.size() - 1).startsWith("Pay onVipInfo {\"vip\":1,\"vip_start\":\""
                + day.format(new Date(now * 1000)) + "\",\"vip_end\":\"" + day.format(new Date((now + 30 * 86400) * 1000)) + "\""));
        assertTrue(LoginPayPlugin.GetLocalVip("open-1"));
        assertTrue(Math.abs(PreferencesUtil.INSTANCE.getLong(VipManager.LAST_PAY_TIME, 0) - now) < 60);
    }

    @Test
    public void networkErrorsReachTheCallbackOrTheLog() throws Throwable {
        offline(() -> {
            // Both payments fail while connecting, WeChat first and then Alipay, and each listener
            // gets the exception's message.
            pay("101", true, 1);
            pay("101", false, 2);
        });
        assertTrue(heard.toString(), heard.get(0).startsWith("Pay onFailed Failed to connect"));
        assertTrue(heard.toString(), heard.get(1).startsWith("Pay onFailed Failed to connect"));

        // An online WeChat payment is started first (its no-app failure is the third callback).
        // The offline paid response still gives onSuccess, and the two follow-up requests that
        // fail are seen only as log lines containing " error ".
        pay("101", true, 3);
        heard.clear();
        offline(() -> respond(0));
        loop(() -> ShadowLog.getLogsForTag("-----").stream().filter(log -> log.msg.contains(" error ")).count() == 2, 10_000);
        assertEquals("[Pay onSuccess]", heard.toString());
    }

    @Test
    public void paidAlipayOrderMakesTheUserVip() throws Exception {
        setPaid(true);
        try {
            pay("101", false, 1);
        } finally {
            setPaid(false);
        }
        assertPaidAndSynced();
    }

    @Test
    public void paidWeChatResponseMakesTheUserVip() throws Exception {
        pay("101", true, 1);
        heard.clear();
        // A paid response finishes the entry activity.
        assertTrue(respond(0).isFinishing());
        assertPaidAndSynced();
    }

    @Test
    public void weChatResponsesReachTheCallback() throws Exception {
        pay("101", true, 1);
        heard.clear();
        respond(-2);
        respond(-1);
        WxPayActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        // A null response is heard as onFailed with a null message and also finishes the activity.
        entry.onResp(null);
        assertEquals("[Pay onCancel, Pay onFailed null]", heard.toString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void onceOffPayIsSignedWithTheProject() throws Exception {
        PayClient.Builder builder = new PayClient.Builder().payType(PayClient.PayType.ALi).openId("open-1")
                .platform("android").packageName("org.robolectric.default").subject("永久去广告");
        // build requires a price id or a project id. With project id 201 the order is signed on
        // the once-off Alipay path, and the stub answers 6001, which is heard as onCancel.
        IllegalStateException error = assertThrows(IllegalStateException.class, builder::build);
        assertEquals("price_id or project_id must init one", error.getMessage());

        builder.projectId("201").build().pay(activity, true, listener(IPayCallback.class, "OnceOff", heard));
        loop(() -> !heard.isEmpty(), 10_000);
        assertEquals("[OnceOff onCancel]", heard.toString());
    }

    @Test
    public void checkOrderEndsUnconfirmedForUnpaidOrders() throws Exception {
        // A once-off WeChat order and an Alipay order are both left unconfirmed. Each checkOrder
        // finds them unpaid on the server. The four callbacks are the two payment results plus the
        // two check results: the raw code for the PayClient listener and the mapped text for
        // PayByProductId.
        new PayClient.Builder().payType(PayClient.PayType.WE_CHAT).openId("open-1").platform("android")
                .packageName("org.robolectric.default").projectId("201").subject("永久去广告").build()
                .pay(activity, true, listener(IPayCallback.class, "WXPay", heard));
        pay("101", false, 2);
        WXPay.Companion.getInstance().checkOrder();
        AliPay.Companion.getInstance().checkOrder();
        loop(() -> heard.size() == 4, 15_000);
        assertTrue(heard.toString(), heard.contains("WXPay onFailed 1002"));
        assertTrue(heard.toString(), heard.contains("Pay onFailed 未确认到支付结果"));
    }
}
