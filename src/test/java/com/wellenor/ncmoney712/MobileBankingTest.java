/*
 * Drives the send-money screen end to end under Robolectric. Each test reaches the screen from the
 * home screen through an operator button and fills the number and amount with sendMoney. It then
 * checks the toasts, the OTP and success dialogs, the posted notification and what the stub holds
 * afterwards. Steps that finish off the main thread are awaited with waitFor before asserting.
 * Validation toasts are read right after the click, because they are already shown by then.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.addmoney.BkashNagadActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Map;

public class MobileBankingTest extends AppTestBase {

    /**
     * Stops after the confirm click without asserting, so the caller sees either a validation
     * toast or the OTP confirm dialog, depending on the input.
     */
    private BkashNagadActivity sendMoney(int operatorButton, String number, String amount) {
        BkashNagadActivity screen = open(home(), operatorButton, BkashNagadActivity.class);
        screen.findViewById(R.id.personalButton).performClick();
        type(screen, R.id.edMobNum, number);
        type(screen, R.id.edAmount, amount);
        screen.findViewById(R.id.confirmButton).performClick();
        return screen;
    }

    @Test
    public void sendMoneyShowsOtpWithdrawsAndRecordsTheTransfer() {
        BkashNagadActivity screen = sendMoney(R.id.bkashButton, "01999999999", "500");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01999999999", ((TextView) confirm.findViewById(R.id.numberText)).getText().toString());
        PinView otp = confirm.findViewById(R.id.otptext);
        // Clicked before the generated code has reached the PinView, so the entry does not match
        // and the screen answers with the mismatch toast instead of withdrawing.
        confirm.findViewById(R.id.successButton).performClick();
        assertEquals("OTP সঠিক নয়", ShadowToast.getTextOfLatestToast());
        // The code arrives later. The PinView fills to four characters, and notification id 1
        // carries the same digits after the "Code: " prefix, which the next assertion ties
        // together.
        waitFor(() -> otp.getText().length() == 4);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sent = shadowOf(notifications).getNotification(1);
        assertEquals("Code: " + otp.getText(), sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // This click carries the matching code. The success dialog is found by its home button,
        // because the confirm dialog stays the latest dialog until the success dialog appears.
        confirm.findViewById(R.id.successButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.homeButton) != null);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send Money", ((TextView) success.findViewById(R.id.acType)).getText().toString());
        assertEquals("500", ((TextView) success.findViewById(R.id.amountText)).getText().toString());

        // The signed-in user starts at 100000 in these tests, so sending 500 leaves 99500. The
        // first withdraw record keeps the number, operator, type and the transaction id that the
        // dialog shows.
        assertEquals(new BigDecimal("99500"), stub.balance(USER));
        Map<String, String> record = stub.records("Withdraw/insertData.php").get(0);
        assertEquals("01999999999", record.get("recNum"));
        assertEquals("bkash", record.get("oparator"));
        assertEquals("Send Money", record.get("paymentType"));
        assertEquals(((TextView) success.findViewById(R.id.trxIdText)).getText().toString(), record.get("trxId"));
        // The notice count is awaited rather than read at once, so a notice call that lands after
        // the dialog appears is still counted.
        waitFor(() -> stub.notices().size() == 1);

        success.findViewById(R.id.homeButton).performClick();
        next(screen, MainActivity.class);
    }

    @Test
    public void numberMustHaveElevenDigits() {
        // Ten digits instead of eleven are refused with a toast before any confirm dialog is
        // built, so the latest dialog stays null.
        sendMoney(R.id.nagadButton, "0199999999", "500");
        assertEquals("মোবাইল নম্বর সঠিক নয়", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shortBalanceIsRefusedAndNothingIsRecorded() {
        // The amount of 500 is more than the 100 this user holds. After a valid OTP the send is
        // refused with a toast, the balance is still 100 and no withdraw record exists.
        signIn(POOR_USER, "bn");
        sendMoney(R.id.bkashButton, "01999999999", "500");
        PinView otp = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.otptext);
        waitFor(() -> otp.getText().length() == 4);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.successButton).performClick();
        waitFor(() -> "Insufficient Balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new BigDecimal("100"), stub.balance(POOR_USER));
        assertTrue(stub.records("Withdraw/insertData.php").isEmpty());
    }

    @Test
    public void englishLabelsWhenLanguageIsEng() {
        // Signing in with "eng" switches the labels to English. They are read straight after the
        // screen opens, before any click.
        signIn(USER, "eng");
        BkashNagadActivity screen = open(home(), R.id.upaiButton, BkashNagadActivity.class);
        assertEquals("Recipient Details", ((TextView) screen.findViewById(R.id.titletext)).getText().toString());
        assertEquals("Upai", ((TextView) screen.findViewById(R.id.bkashText)).getText().toString());
        assertEquals("Confirm", ((TextView) screen.findViewById(R.id.nextButtonText)).getText().toString());
    }
}
