/*
 * Drives the store screen through an empty purchase, quantity changes on the first product and
 * both checkout options, and checks that every payment attempt ends in the unpaid message. A
 * reported payment id is also answered unpaid, and the screen stays open afterwards.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * SubscriptionTest asserts this same message for its payments, so a change in the shown
     * wording must be made here once.
     */
    static final String UNPAID = "Payment failed, please try again later. Any amount deducted from your account will get refunded within 4 - 7 days";

    @Test
    public void quantitiesMakeTheOrderAndEveryPaymentIsAnsweredUnpaid() {
        Screens.signIn("123", "driver", "Bengaluru");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.findViewById(R.id.fabBuy).performClick();
        // With every quantity at zero, buying shows only a toast and opens no gateway dialog.
        assertEquals("nothing selected", Screens.toast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        ListView products = store.findViewById(R.id.lvStore);
        View clicker = products.getAdapter().getView(0, null, products);
        assertEquals("Bluetooth Clicker\n₹ 199\n−\n0\n+\n", Screens.texts(clicker));
        // Minus at zero leaves the count at 0, so the two plus clicks give 2. The count is read
        // from a newly built row, so it comes from the adapter's data and not from the clicked
        // view.
        clicker.findViewById(R.id.tvMinus).performClick();
        clicker.findViewById(R.id.tvPlus).performClick();
        clicker.findViewById(R.id.tvPlus).performClick();
        assertEquals("2", Screens.texts(products.getAdapter().getView(0, null, products).findViewById(R.id.tvQuantity)).trim());

        store.findViewById(R.id.fabBuy).performClick();
        Dialog gateway = ShadowDialog.getLatestDialog();
        gateway.findViewById(R.id.tvRazorpay).performClick();
        assertFalse(gateway.isShowing());
        assertEquals(UNPAID, Screens.toast());

        // This option answers asynchronously, so the test waits for the toast count to rise above
        // the count taken before the click before it reads the latest toast.
        int toasts = ShadowToast.shownToastCount();
        store.findViewById(R.id.fabBuy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPaytm).performClick();
        Screens.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(UNPAID, Screens.toast());

        // Standing in for a checkout that reports a payment, the server's check still answers unpaid.
        int checked = ShadowToast.shownToastCount();
        // Called directly with a made-up id, as the checkout would call it after a payment.
        store.onPaymentSuccess("pay_test");
        Screens.await(() -> ShadowToast.shownToastCount() > checked);
        assertEquals(UNPAID, Screens.toast());
        assertFalse(store.isFinishing());
    }
}
