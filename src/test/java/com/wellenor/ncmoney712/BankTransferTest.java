/*
 * Drives a bank transfer from the home screen's bank button through the bank list, the form,
 * ConfirmBankTransfer and the receipt. It checks both the screens and what the server stored. It
 * also covers the form's input checks and a withdraw the server refuses.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellenor.ncmoney712.addmoney.BankTranfer;
import com.wellenor.ncmoney712.addmoney.BanktransferBankList;
import com.wellenor.ncmoney712.addmoney.ConfirmBankTransfer;
import com.wellenor.ncmoney712.addmoney.SuccessAddMoney;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Map;

public class BankTransferTest extends AppTestBase {

    /**
     * Row 1 of the bank list is expected to be Dutch-Bangla Bank, which the form then shows
     * pre-filled.
     */
    private BankTranfer form() {
        BanktransferBankList banks = open(home(), R.id.bankButton, BanktransferBankList.class);
        tapRow(banks.findViewById(R.id.recyclerView), 1);
        return next(banks, BankTranfer.class);
    }

    private static void fill(BankTranfer form, String mobNum, String amount) {
        type(form, R.id.edAcNum, "123456789");
        type(form, R.id.edHolName, "Karim");
        type(form, R.id.edBrunch, "Gulshan");
        type(form, R.id.edMobNum, mobNum);
        type(form, R.id.edAmount, amount);
        // The form's own confirm starts ConfirmBankTransfer only when its checks pass.
        form.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void transferGoesFromBankListThroughConfirmToReceipt() {
        BankTranfer form = form();
        assertEquals("Dutch-Bangla Bank", ((EditText) form.findViewById(R.id.edBankName)).getText().toString());
        TextView balance = form.findViewById(R.id.extraBalance);
        // Waits until the server's balance of 100000 is on screen.
        waitFor(() -> balance.getText().toString().contains("100000"));
        fill(form, "01999999999", "2500");

        ConfirmBankTransfer confirm = next(form, ConfirmBankTransfer.class);
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        SuccessAddMoney receipt = next(confirm, SuccessAddMoney.class);
        String details = ((TextView) receipt.findViewById(R.id.detailsText)).getText().toString();
        assertTrue(details, details.contains("Bank: Dutch-Bangla Bank") && details.contains("Account No: 123456789")
                && details.contains("Amount: 2500"));

        // 100000 minus the 2500 transferred.
        assertEquals(new BigDecimal("97500"), stub.balance(USER));
        // This is the first record sent to the insert endpoint, keyed by the app's field names
        // such as brunch.
        Map<String, String> record = stub.records("BankTransfer/insertData.php").get(0);
        assertEquals("Karim", record.get("holderName"));
        assertEquals("Gulshan", record.get("brunch"));
        assertEquals("01999999999", record.get("recNumber"));
        // The TrxID made on the device must match the one stored.
        assertTrue(details, details.contains("TrxID: " + record.get("trxId")));
        // The notification goes out in parallel with the insert, so it is awaited separately.
        waitFor(() -> stub.notices().size() == 1);
    }

    @Test
    public void mobileNumberMustStartWithZeroAndAmountBeAtLeastFifty() {
        BankTranfer form = form();
        // A leading 1 is rejected at once: the field is cleared and a toast explains why.
        type(form, R.id.edMobNum, "1");
        assertEquals("", ((EditText) form.findViewById(R.id.edMobNum)).getText().toString());
        assertEquals("First digit must be 0", ShadowToast.getTextOfLatestToast());

        // 49 is just under the 50 minimum.
        fill(form, "01999999999", "49");
        assertEquals("সর্বনিম্ন ৫০ টাকা ট্রানজেকশন করতে হবে", ShadowToast.getTextOfLatestToast());
        // Reset so that the next assertion cannot pass on the old toast.
        ShadowToast.reset();
        // A lone dot is not a number, and it gets the same minimum-amount toast instead of
        // crashing the screen.
        fill(form, "01999999999", ".");
        assertEquals("সর্বনিম্ন ৫০ টাকা ট্রানজেকশন করতে হবে", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void refusedWithdrawIsShownAndNothingIsRecorded() {
        signIn(POOR_USER, "bn");
        BankTranfer form = form();
        fill(form, "01999999999", "2500");
        ConfirmBankTransfer confirm = next(form, ConfirmBankTransfer.class);
        confirm.findViewById(R.id.confirmButton).performClick();
        // The refusal is the withdraw reply, which ConfirmBankTransfer shows as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Insufficient balance!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // The insert is sent only after a successful withdraw, so nothing reaches it.
        assertTrue(stub.records("BankTransfer/insertData.php").isEmpty());
    }
}
