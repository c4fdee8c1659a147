/*
 * Robolectric tests of the wallet screens against the local ApiServer from AppTestSupport. A
 * recharge item must lead to a payment choice whose Alipay path ends unpaid. A wallet sync must
 * show the server's new balance. A call the caller cannot afford must lead to the recharge screen.
 * Each test signs in its own user id, so the payOrders check, which filters by userId, sees only
 * that test's orders. Every UI check is an assert on waitFor's boolean result, with 5000 passed as
 * the limit.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import call.nav.StringRes;
import com.google.gson.JsonObject;
import me.zennerel.call.activity.CallDispatchActivity;
import me.zennerel.common.activity.WalletActivity;
import me.zennerel.common.activity.WebViewActivity;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    /**
     * Set once in startServer; the tests add to and read its store (payItems, payOrders).
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    /**
     * Text of a dialog's android.R.id.message view, or "" when the dialog is null or has no such
     * view. This lets waitFor conditions call it before any dialog is shown without a
     * NullPointerException.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void rechargeItemsPayToTheUnpaidAnswerAndDetailsOpen() throws Exception {
        signIn(10201, "小明");
        JsonObject product = new JsonObject();
        product.addProperty("productId", "p6");
        product.addProperty("name", "60口粮");
        product.addProperty("price", 600);
        // The item is stored before the activity is built, since setup() runs onCreate through
        // onResume at once.
        server.store.payItems.add(product);
        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        assertEquals("充值", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.vp_charge);
        // Three pages are expected; index 2, set next, is the last one, and the item added above
        // is looked for there.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertTrue(waitFor(() -> activity.findViewById(R.id.tv_product_name) != null, 5000));
        assertEquals("60口粮", ((TextView) activity.findViewById(R.id.tv_product_name)).getText().toString());

        ((android.view.View) activity.findViewById(R.id.tv_product_name).getParent()).performClick();
        // The click goes to the product row's parent view; a dialog holding the Alipay option is
        // then waited for.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_alipay) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_alipay).performClick();
        // The PayTask stub answers every order with resultStatus 4000. So the test expects the
        // failure toast and an order for user 10201 still marked unpaid in payOrders.
        assertTrue(waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(server.store.payOrders.values().stream().anyMatch(o ->
                "10201".equals(o.get("userId").getAsString()) && !o.get("paid").getAsBoolean()));

        // clickMenuItem must report the finance-detail item as handled, and the started intent
        // must name WebViewActivity; getNextStartedActivity also takes that intent off the queue.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_finance_detail));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), details.getComponent().getClassName());
    }

    /** A wallet page's script syncs the wallet (e.g. after a recharge): the native page shows the server's new balance. */
    @Test
    public void syncWalletUpdatesTheShownBalance() throws Exception {
        // The record signIn returns is edited in place. The balance is set to 100 before the
        // activity is built, then to 120 before syncWallet is called directly, and the shown text
        // must follow from "100" to "120".
        JsonObject user = signIn(10204, "小明");
        user.addProperty("balance", 100);
        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        assertTrue(waitFor(() -> activity.findViewById(R.id.tv_balance) != null
                && "100".equals(((TextView) activity.findViewById(R.id.tv_balance)).getText().toString()), 5000));
        user.addProperty("balance", 120);
        activity.syncWallet(1);
        assertTrue(waitFor(() -> "120".equals(((TextView) activity.findViewById(R.id.tv_balance)).getText().toString()), 5000));
    }

    @Test
    public void callWithTooLittleBalanceOffersARecharge() throws Exception {
        // The callee 10203 is signed in first only to give it a callPrice of 5; 10202, signed in
        // afterwards, places the call and has no balance set here.
        signIn(10203, "小红").addProperty("callPrice", 5);
        signIn(10202, "小明");
        Intent call = new Intent(RuntimeEnvironment.getApplication(), CallDispatchActivity.class)
                .putExtra("remoteId", 10203).putExtra("remoteName", "小红");
        CallDispatchActivity activity = Robolectric.buildActivity(CallDispatchActivity.class, call).setup().get();
        // The first dialog must name the price, "5口粮" from callPrice 5; its positive button is
        // then clicked.
        assertTrue(waitFor(() -> message(ShadowDialog.getLatestDialog()).contains("5口粮"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected text is read from the activity's own resources; the second dialog's message
        // must equal it exactly.
        String notEnough = activity.getString(StringRes.your_balance_is_not_enough_for_calling);
        assertTrue(waitFor(() -> notEnough.equals(message(ShadowDialog.getLatestDialog())), 5000));
        // The "calling" spinner is gone once the balance is known.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getLocalClassName()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it. Confirming the second dialog must open WalletActivity and finish the call
        // activity.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(WalletActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
