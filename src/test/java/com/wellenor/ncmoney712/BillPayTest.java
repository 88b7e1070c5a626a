/*
 * Pays a bill from the home screen's bill button and checks the receipt, the stored record, the
 * balance and the single notification. A second test checks PIN and bill-type validation. The
 * double-tap step uses real touch events, so a confirm button made non-clickable by the first tap
 * ignores the second.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.addmoney.PaybillActivity;
import com.wellenor.ncmoney712.addmoney.SuccessAddMoney;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Map;

public class BillPayTest extends AppTestBase {

    @Test
    public void billIsPaidRecordedAndReceiptShown() {
        PaybillActivity screen = open(home(), R.id.billButton, PaybillActivity.class);
        TextView balance = screen.findViewById(R.id.extraBalance);
        waitFor(() -> balance.getText().toString().contains("100000"));
        // Chooses the gas bill and the 5000 preset, so the amount field is never typed.
        screen.findViewById(R.id.gas).performClick();
        screen.findViewById(R.id.fiveThousand).performClick();
        type(screen, R.id.edAcNum, "GAS-778");
        type(screen, R.id.edMonth, "November");
        type(screen, R.id.edPin, "1234");
        synchronized (stub) { // the stand-in answers nothing while this holds its lock: both taps come before the answer
            tap(screen.findViewById(R.id.confirmButton));
            tap(screen.findViewById(R.id.confirmButton));
        }

        // The receipt starts only after the server answers, so the test waits for it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        SuccessAddMoney receipt = next(screen, SuccessAddMoney.class);
        assertEquals("Bill Paid", ((TextView) receipt.findViewById(R.id.titletext)).getText().toString());
        String details = ((TextView) receipt.findViewById(R.id.detailsText)).getText().toString();
        assertTrue(details, details.contains("Type: গ্যাস") && details.contains("Number: GAS-778") && details.contains("Amount: 5000"));

        // 100000 less the 5000 bill.
        assertEquals(new BigDecimal("95000"), stub.balance(USER));
        Map<String, String> record = stub.records("Paybill/addData.php").get(0);
        assertEquals("গ্যাস", record.get("bill"));
        assertEquals("5000", record.get("amount"));
        assertEquals("November", record.get("billMonth"));
        waitFor(() -> stub.notices().size() == 1);
        // There is exactly one record even after two taps, because the second tap met a button
        // that was no longer clickable.
        assertEquals(1, stub.records("Paybill/addData.php").size());

        receipt.findViewById(R.id.homeButton).performClick();
        next(receipt, MainActivity.class);
    }

    /** A finger's tap, which a view that is not clickable ignores. */
    private static void tap(View view) {
        // A view runs its click from a runnable posted on ACTION_UP, so the main looper is idled
        // afterwards to run it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinMustMatchAndBillTypeBeChosen() {
        PaybillActivity screen = open(home(), R.id.billButton, PaybillActivity.class);
        type(screen, R.id.edAcNum, "GAS-778");
        type(screen, R.id.edMonth, "November");
        type(screen, R.id.edAmount, "500");
        type(screen, R.id.edPin, "9999");
        // With a wrong PIN, the PIN check is reported first, even though no bill type is chosen
        // yet.
        screen.findViewById(R.id.confirmButton).performClick();
        assertEquals("পিন সঠিক নয়", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.edPin, "1234");
        screen.findViewById(R.id.confirmButton).performClick();
        assertEquals("বিলের ধরন সিলেক্ট করুন এবং সব ডাটা দিন", ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the server, so the balance is untouched.
        assertEquals(new BigDecimal("100000"), stub.balance(USER));
    }
}
