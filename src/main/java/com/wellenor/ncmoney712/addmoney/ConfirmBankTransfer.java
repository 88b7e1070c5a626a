/*
 * Shows a bank transfer summary held in static fields. On confirm it runs two server calls in
 * sequence: a withdraw that debits the signed-in user, then an insert that records the transfer
 * under a transaction ID made on the device. The insert runs only after a successful withdraw. A
 * notification request goes out alongside the insert, and the receipt screen opens once the insert
 * answers. The user is the "number" value in the app's private preferences.
 */
package com.wellenor.ncmoney712.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ConfirmBankTransfer extends AppCompatActivity {
    /**
     * The starting screen must set these before the start. onCreate reads them once for the
     * summary, and both requests read them again when they are sent.
     */
    public static String amount, recNumber, bankName, holderName, acNumber, branch;
    TextView detailsText;
    CardView confirmButton;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_bank_transfer);
        // The file name is the resource id number turned into text, not the app name string. The
        // tests' sign-in uses the same expression, so both reach one file.
        sharedPreferences = getSharedPreferences(R.string.app_name + "", MODE_PRIVATE);
        detailsText = findViewById(R.id.detailsText);
        confirmButton = findViewById(R.id.confirmButton);

        detailsText.setText("Bank: " + bankName + "\nAccount No: " + acNumber + "\nAccount Holder: " + holderName
                + "\nBranch: " + branch + "\nMobile: " + recNumber + "\nAmount: " + amount);

        confirmButton.setOnClickListener(v -> {
            // Finger taps are ignored until the withdraw answers. Both the response and error
            // callbacks make the button clickable again.
            confirmButton.setClickable(false);
            withdraw(sharedPreferences.getString("number", ""));
        });
    }

    private void withdraw(String userId) {
        String url = getString(R.string.MAIN_URL) + "TAkaPay/Calculation/withdraw.php";
        // Each call builds its own Volley queue. Volley delivers answers on the main thread, which
        // is why these callbacks can touch views directly.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    confirmButton.setClickable(true);
                    // Only this exact reply counts as success. Any other text, such as
                    // "Insufficient balance!", is shown as a toast and no insert is sent.
                    if (response.equals("Withdraw successful!")) {
                        // Takes the first 12 of the 32 hex digits of a random UUID, upper-cased,
                        // so 123e4567-e89b-12d3-... gives 123E4567E89B. The same value is stored
                        // with the record and shown on the receipt.
                        String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                        sendData(userId, trxId);
                        // This is sent at the same time as the insert, not after it, and its
                        // outcome is only logged.
                        sendNotification("ব্যাংক ট্রান্সফার", "ব্যাংকঃ " + bankName + "\nএকাউন্টঃ " + acNumber + "\nটাকাঃ " + amount
                                + "\nযে রিকোয়েস্ট করেছেঃ " + userId + "\nইউজারের নামঃ " + sharedPreferences.getString("name", ""), getApplicationContext());
                    } else {
                        Toast.makeText(ConfirmBankTransfer.this, response, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Log.e("VolleyError", "Error: " + error.toString());
                    confirmButton.setClickable(true);
                    Toast.makeText(ConfirmBankTransfer.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("amount", amount);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void sendData(String mobNum, String trxId) {
        String url = getString(R.string.MAIN_URL) + "TAkaPay/BankTransfer/insertData.php";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();
        // One timestamp, ISO-8601 text in UTC ending in Z, is both stored with the record and
        // shown on the receipt, so the two agree.
        String isoUtcString = ZonedDateTime.now(ZoneOffset.UTC).toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    // Hands over through SuccessAddMoney's static fields, which must all be set
                    // before startActivity because that screen reads them in onCreate. TYPE "bank"
                    // selects its title.
                    SuccessAddMoney.TYPE = "bank";
                    SuccessAddMoney.operTexts = bankName;
                    SuccessAddMoney.operNums = acNumber;
                    SuccessAddMoney.amountTexts = amount;
                    SuccessAddMoney.mobNumTexts = recNumber;
                    SuccessAddMoney.trxIds = trxId;
                    SuccessAddMoney.dates = isoUtcString;
                    startActivity(new Intent(ConfirmBankTransfer.this, SuccessAddMoney.class));
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(ConfirmBankTransfer.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("amount", amount);
                params.put("recNumber", recNumber);
                params.put("bankName", bankName);
                params.put("holderName", holderName);
                // The server keys acType and brunch carry the account number and the branch.
                params.put("acType", acNumber);
                params.put("brunch", branch);
                params.put("trxId", trxId);
                params.put("date", isoUtcString);
                params.put("myName", sharedPreferences.getString("name", ""));
                return params;
            }
        };
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * POSTs a title and body using the given context's queue and only logs the result.
     */
    public void sendNotification(String title, String body, Context context) {
        String url = getString(R.string.MAIN_URL) + "TAkaPay/Firebase/firebase.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> Log.d("Notification", "Notification sent successfully."),
                error -> Log.e("Notification Error", error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }
}
