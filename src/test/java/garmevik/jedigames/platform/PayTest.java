/*
 * Runs doPay through the order, choose-pay dialog, and Google Play billing path against the stub
 * server and IabHelper. Each test logs in, builds the same gem order with gems(), and reads the
 * outcome from PayResult: a purchase that is not completed reports 1, and a delivered one reports
 * 0. A paid purchase the server does not confirm is kept as a JSON array under the "trade"
 * preference and resent by the next doPay. IabHelper.markNextPurchasePaid decides whether the next
 * purchase completes, and stubSet switches choose the server's behaviour, which the @After method
 * resets.
 */
package garmevik.jedigames.platform;

import static garmevik.jedigames.platform.TestSupport.initSdk;
import static garmevik.jedigames.platform.TestSupport.next;
import static garmevik.jedigames.platform.TestSupport.stubSet;
import static garmevik.jedigames.platform.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * doPay through the real order, dialog and Google Play path, against the stub SDK server and the
 * billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** The pay callbacks in the order they came. */
    static class PayResult implements GarmeVikPayCallback {
        /**
         * A copy-on-write list lets the callback add codes while await polls and removes them.
         */
        final java.util.List<Integer> codes = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void callback(int code, String msg) {
            codes.add(code);
        }

        /**
         * Waits until at least one code has arrived, then removes and returns the oldest, so
         * successive awaits read the callbacks in arrival order.
         */
        int await() {
            waitFor("pay callback", () -> !codes.isEmpty());
            return codes.remove(0);
        }
    }

    /**
     * Reads user_id from the logged-in user, so a login must come first. The amount 0.99 is what
     * the choose dialog shows as $0.99.
     */
    private static HuChipayInfo gems() {
        HuChipayInfo info = new HuChipayInfo();
        info.user_id = GarmeVikPlatform.getInstance().mUserInfo.getUserId();
        info.goods_id = "gem_60";
        info.goods_name = "60 Gems";
        info.amount = 0.99f;
        info.game_trade_no = "g-1";
        info.server_id = "s1";
        info.server_name = "S1";
        info.role_id = "r1";
        info.role_name = "Hero";
        info.role_level = "10";
        return info;
    }

    /**
     * Returns the stored unconfirmed trades as JSON text, or an empty string when none are kept.
     */
    private static String trades(Activity host) {
        return (String) GarmeVikSharedPreferencesUtils.getParam(host, "trade", "");
    }

    /**
     * Resets the switches after each test, so the next test gets no choose dialog and a server
     * that accepts callbacks.
     */
    @After
    public void defaults() throws Exception {
        stubSet("can_switch", "0");
        stubSet("refuse_callback", "0");
    }

    @Test
    public void googlePathUnpaidThenPaid() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        PayResult pay = new PayResult();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        // Without markNextPurchasePaid the purchase is not completed and reports 1.
        assertEquals(1, pay.await());

        // The count is taken first, so the assertion below sees exactly one new delivered callback
        // for this purchase.
        int delivered = TestSupport.stubCount("API /api/pay/callback_google 0");
        IabHelper.markNextPurchasePaid();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        assertEquals(0, pay.await());
        assertEquals(delivered + 1, TestSupport.stubCount("API /api/pay/callback_google 0"));
        assertEquals("", trades(host));
    }

    @Test
    public void anOwnedItemIsConsumedBeforeTheNewPurchase() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        // An owned purchase of the same item is placed in the billing inventory before doPay.
        IabHelper.addOwnedPurchase(new Purchase("gem_60", "T-old"));
        PayResult pay = new PayResult();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        assertEquals(1, pay.await());
        Inventory[] owned = new Inventory[1];
        // A separate helper queries the inventory afterwards. The old purchase must be gone,
        // consumed before the new, unpaid purchase.
        new IabHelper(host, null).queryInventoryAsync((IabResult result, Inventory inv) -> owned[0] = inv);
        waitFor("inventory", () -> owned[0] != null);
        assertNull(owned[0].getPurchase("gem_60"));
    }

    @Test
    public void switchDialogClosesOrOpensInnerPayOrGoogle() throws Exception {
        // can_switch makes doPay show the choose dialog, and switch_pay_url is the page the
        // inner-pay choice opens.
        stubSet("can_switch", "1");
        stubSet("switch_pay_url", "https://sdk-server.example/pay/web?x=1");
        Activity host = initSdk();
        TestSupport.login(host);
        PayResult pay = new PayResult();

        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        waitFor("choose dialog", () -> ShadowDialog.getLatestDialog() instanceof GarmeVikDialogChoosePay);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("$0.99", ((TextView) dialog.findViewById(GarmeVikRESFinder.getId(host, "id", "garmevik_show_price"))).getText().toString());
        assertEquals("60 Gems", ((TextView) dialog.findViewById(GarmeVikRESFinder.getId(host, "id", "title"))).getText().toString());
        // Closing the dialog reports 1 and dismisses it.
        dialog.findViewById(GarmeVikRESFinder.getId(host, "id", "btnClose")).performClick();
        assertEquals(1, pay.await());
        assertTrue(!dialog.isShowing());

        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        // Waiting for a dialog other than the closed one makes sure the new doPay's dialog is the
        // one being clicked.
        waitFor("choose dialog", () -> ShadowDialog.getLatestDialog() != dialog);
        ShadowDialog.getLatestDialog().findViewById(GarmeVikRESFinder.getId(host, "id", "choose_inner_pay")).performClick();
        GarmeVikWebView page = next(host, GarmeVikWebView.class);
        WebView web = (WebView) GarmeVikResourcesManager.getViewTypeId(page, "garmevik_webview");
        assertEquals("https://sdk-server.example/pay/web?x=1", shadowOf(web).getLastLoadedUrl());

        // The current dialog is remembered, so the third doPay's new dialog can be told apart from
        // it.
        Dialog second = ShadowDialog.getLatestDialog();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        waitFor("choose dialog", () -> ShadowDialog.getLatestDialog() != second);
        IabHelper.markNextPurchasePaid();
        // Choosing Google Play with the next purchase marked paid ends in a delivered callback, 0.
        ShadowDialog.getLatestDialog().findViewById(GarmeVikRESFinder.getId(host, "id", "choose_google_pay")).performClick();
        assertEquals(0, pay.await());
    }

    @Test
    public void anUnconfirmedTradeIsStoredAndResentByTheNextPay() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        // With the server refusing callbacks, a paid purchase reports 1 and is stored. Its
        // purchaseData carries the stored tradeNo.
        stubSet("refuse_callback", "1");
        IabHelper.markNextPurchasePaid();
        PayResult pay = new PayResult();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        assertEquals(1, pay.await());
        JSONArray stored = new JSONArray(trades(host));
        assertEquals(1, stored.length());
        String tradeNo = stored.getJSONObject(0).getString("tradeNo");
        assertTrue(stored.getJSONObject(0).getString("purchaseData").contains(tradeNo));

        stubSet("refuse_callback", "0");
        // The next doPay resends the stored trade and also makes a new, unpaid purchase. The two
        // callbacks can come in either order, so only their presence is checked.
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        // the resent trade is delivered (0); the new purchase is not paid (1)
        waitFor("two pay callbacks", () -> pay.codes.size() == 2);
        assertTrue(pay.codes.contains(0) && pay.codes.contains(1));
        assertEquals("", trades(host));
    }

    @Test
    public void aTradeThatTheServerRefusesStaysStoredWhenANewPurchaseIsConfirmed() throws Exception {
        Activity host = initSdk();
        TestSupport.login(host);
        // Seeds one stored trade with a trade number the server does not know, so its resend is
        // refused.
        GarmeVikSharedPreferencesUtils.setParam(host, "trade",
                "[{\"tradeNo\":\"T-unknown\",\"code\":0,\"purchaseData\":\"{}\",\"dataSignature\":\"s\"}]");
        int refused = TestSupport.stubCount("API /api/pay/callback_google 8");
        IabHelper.markNextPurchasePaid();
        PayResult pay = new PayResult();
        GarmeVikPlatform.getInstance().doPay(gems(), pay);
        // The new purchase is still delivered even though the resend is refused, and the refused
        // entry stays in the stored list.
        assertEquals(0, pay.await());
        waitFor("the refused resend", () -> TestSupport.stubCount("API /api/pay/callback_google 8") > refused);
        assertTrue(trades(host).contains("T-unknown"));
    }
}
