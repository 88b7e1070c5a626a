/*
 * Covers the remittance screen. The fill helper reaches it from the home screen, types the NID
 * number, name, mobile number, amount and password, and clicks confirm. The tests then check the
 * withdrawal and the Pending record on success, the toast for each rejected input, and the error
 * path when the insert call fails.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.addmoney.RemitenceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Map;

public class RemittanceTest extends AppTestBase {

    private RemitenceActivity fill(String amount, String password) {
        RemitenceActivity screen = open(home(), R.id.remitButton, RemitenceActivity.class);
        type(screen, R.id.ednidNumber, "1990123456789");
        type(screen, R.id.edNidName, "Karim Uddin");
        type(screen, R.id.edMobNum, "01999999999");
        type(screen, R.id.edAmount, amount);
        type(screen, R.id.edPin, password);
        screen.findViewById(R.id.confirmButton).performClick();
        return screen;
    }

    @Test
    public void remittanceIsWithdrawnRecordedAndGoesHome() {
        RemitenceActivity screen = fill("50000", "secret");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        next(screen, MainActivity.class);

        // Starting from 100000, the minimum remittance of 50000 leaves 50000.
        assertEquals(new BigDecimal("50000"), stub.balance(USER));
        Map<String, String> record = stub.records("Remitence/insertData.php").get(0);
        assertEquals("1990123456789", record.get("nidnum"));
        assertEquals("Karim Uddin", record.get("nidname"));
        assertEquals("01999999999", record.get("number"));
        assertEquals("Pending", record.get("status"));
        waitFor(() -> stub.notices().size() == 1);
    }

    @Test
    public void fieldsAmountAndPasswordAreChecked() {
        fill("50000", "");
        assertEquals("সব তথ্য পূরণ করুন", ShadowToast.getTextOfLatestToast());
        fill("49999", "secret");
        assertEquals("মিনিমাম ৫০০০০ ট্রান্সফার করতে হবে", ShadowToast.getTextOfLatestToast());
        // Cleared so that the minimum-amount toast asserted next must come from the dot entry and
        // not linger from the 49999 attempt.
        ShadowToast.reset();
        // A lone dot is not a number, yet the screen answers it with the same minimum-amount
        // toast.
        fill(".", "secret");
        assertEquals("মিনিমাম ৫০০০০ ট্রান্সফার করতে হবে", ShadowToast.getTextOfLatestToast());
        RemitenceActivity screen = fill("50000", "wrong");
        assertEquals("Password Not match", ShadowToast.getTextOfLatestToast());
        // A wrong password starts no activity and leaves the 100000 balance as it was.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(new BigDecimal("100000"), stub.balance(USER));
    }

    @Test
    public void failedRecordIsReportedAndTheWaitEnds() {
        // The insert call now answers with HTTP 500. String.valueOf keeps the wait from failing on
        // a null toast before any toast is shown. Afterwards the waiting dialog must be dismissed
        // and no activity started.
        stub.fail("Remitence/insertData.php");
        RemitenceActivity screen = fill("50000", "secret");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
