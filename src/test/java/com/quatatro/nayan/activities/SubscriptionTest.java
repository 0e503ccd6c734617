/*
 * Exercises the subscription screen: an empty amount, amounts below and above the allowed range,
 * the preset buttons and the day-picker limits they set, the cashback line, and both payment
 * options, which are answered unpaid. It ends by invoking the private recording method through
 * reflection to reach the success toast and its confirmation dialog.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;

import java.lang.reflect.Method;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void amountsStayWithinBoundsAndPaymentIsAnsweredUnpaid() throws Exception {
        Screens.signIn("124", "driver", "Bengaluru");
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        EditText amount = subscription.findViewById(R.id.etAmount);
        NumberPicker days = subscription.findViewById(R.id.numberPicker);

        subscription.findViewById(R.id.tvSubscribe).performClick();
        assertEquals("Please enter subscription amount", Screens.toast());
        amount.setText("20");
        subscription.findViewById(R.id.tvSubscribe).performClick();
        // Below the minimum, the amount is reset to 49, the cashback line follows it and the day
        // picker goes back to 14. The cashback figures here match one and a half times the amount
        // with the fraction dropped: 49 × 1.5 = 73.5 gives 73, and 100 gives 150.
        assertEquals("Minimum subscription amount should be of ₹49", Screens.toast());
        assertEquals("49", amount.getText().toString());
        assertEquals("get cashback upto ₹ 73", Screens.text(subscription, R.id.tvReturnAmount));
        assertEquals(14, days.getValue());

        // Each preset sets both the amount and the picker's upper limit: the first gives 99 with
        // 30 days, the second 199 with 60, and the fourth 1000.
        subscription.findViewById(R.id.tvAddMoney1).performClick();
        assertEquals("99", amount.getText().toString());
        assertEquals(30, days.getMaxValue());
        subscription.findViewById(R.id.tvAddMoney2).performClick();
        assertEquals("199", amount.getText().toString());
        assertEquals(60, days.getMaxValue());
        subscription.findViewById(R.id.tvAddMoney4).performClick();
        assertEquals("1000", amount.getText().toString());
        amount.setText("1500");
        subscription.findViewById(R.id.tvSubscribe).performClick();
        // Above the maximum, the amount is pulled back to 1000 rather than left as typed.
        assertEquals("Maximum subscription amount should be of ₹1000", Screens.toast());
        assertEquals("1000", amount.getText().toString());

        amount.setText("100");
        assertEquals("get cashback upto ₹ 150", Screens.text(subscription, R.id.tvReturnAmount));
        // Only the first option's answer is asynchronous and has to be awaited. The second
        // option's toast is already present right after the click, so exactly two toasts are
        // added, as checked below.
        int toasts = ShadowToast.shownToastCount();
        subscription.findViewById(R.id.tvSubscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPaytm).performClick();
        Screens.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(StoreTest.UNPAID, Screens.toast());
        subscription.findViewById(R.id.tvSubscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRazorpay).performClick();
        assertEquals(StoreTest.UNPAID, Screens.toast());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // Standing in for a checkout that reports a payment, the server's check still answers unpaid.
        subscription.onPaymentSuccess("pay_test");
        // Waits for a third toast beyond the saved count, because the check after a reported
        // payment also answers later.
        Screens.await(() -> ShadowToast.shownToastCount() > toasts + 2);
        assertEquals(StoreTest.UNPAID, Screens.toast());
        // Only a confirmed payment records the subscription; the test confirms it in the billing's place.
        Method record = SubscriptionActivity.class.getDeclaredMethod("syncUserSubscription");
        record.setAccessible(true);
        record.invoke(subscription);
        Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvOK) != null);
        assertEquals("Payment successful", Screens.toast());
    }
}
