/*
 * Handles a remittance request: the user enters a national ID number and name, a mobile number, an
 * amount and a password. The request goes ahead only when the amount is at least 50000 and the
 * password equals the stored "pass" value. The activity then posts to a withdraw script, and only
 * an exact success reply triggers the notification and a record with status "Pending". When the
 * server responds to that record request, the main screen opens.
 */
package com.wellenor.ncmoney712.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;
import com.wellenor.ncmoney712.activities.MainActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class RemitenceActivity extends AppCompatActivity {

    CardView confirmButton;
    EditText ednidNumber,edNidName,edMobNum,edAmount,edPin;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remitence);
        // Uses the same preferences file name as PaybillActivity, built from the numeric resource
        // id.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, MODE_PRIVATE);

        ednidNumber = findViewById(R.id.ednidNumber);
        edNidName = findViewById(R.id.edNidName);
        edMobNum = findViewById(R.id.edMobNum);
        edAmount = findViewById(R.id.edAmount);
        edPin = findViewById(R.id.edPin);
        confirmButton = findViewById(R.id.confirmButton);

        confirmButton.setOnClickListener(v -> {
            String nidNum = ednidNumber.getText().toString();
            String nidName = edNidName.getText().toString();
            String mobNum = edMobNum.getText().toString();
            String amount = edAmount.getText().toString();
            String pass = edPin.getText().toString();

            if (nidNum.isEmpty() || nidName.isEmpty() || mobNum.isEmpty() || amount.isEmpty() || pass.isEmpty()) {
                Toast.makeText(RemitenceActivity.this,"সব তথ্য পূরণ করুন",Toast.LENGTH_SHORT).show();
            } else {
                float amnt;
                try {
                    // Text that cannot be parsed becomes 0, so it fails the minimum check below
                    // instead of throwing. For example "50,000" parses as 0, while "50000" and
                    // "50000.5" pass.
                    amnt = Float.parseFloat(amount);
                } catch (NumberFormatException e) {
                    amnt = 0;
                }
                // The minimum is checked before the password, so an amount that is too small is
                // reported even when the password is wrong.
                if (amnt>=50000) {
                    if (sharedPreferences.getString("pass","").equals(pass)) {
                        // The button stays disabled until withdraw gets a reply other than the
                        // success text or an error. On success it stays off while the record is
                        // saved and the main screen opens.
                        confirmButton.setClickable(false);
                        withdraw(sharedPreferences.getString("number",""),nidNum,nidName,mobNum,"Pending",amount);
                    } else {
                        Toast.makeText(RemitenceActivity.this,"Password Not match",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RemitenceActivity.this,"মিনিমাম ৫০০০০ ট্রান্সফার করতে হবে",Toast.LENGTH_SHORT).show();
                }
            }
        });



    }
    /**
     * Stores the remittance request on the server with the given status and a UTC timestamp.
     * Whatever the server returns, the response callback opens MainActivity.
     */
    private void sendData(String user_id, String nidNum, String nidName, String mobNum, String status,String amount) {

        final ProgressDialog progressDialog = new ProgressDialog(RemitenceActivity.this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();



        String date = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Remitence/insertData.php";
        RequestQueue queue = Volley.newRequestQueue(RemitenceActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The activity is not finished, so it stays on the back stack under the
                        // main screen.
                        startActivity(new Intent(RemitenceActivity.this, MainActivity.class));

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(RemitenceActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", user_id);
                params.put("nidnum", nidNum);
                params.put("nidname", nidName);
                params.put("amount", amount);
                params.put("number", mobNum);
                params.put("status", status);
                params.put("date", date);
                return params;
            }
        };

        queue.add(stringRequest);
    }
    /**
     * Sends only the user number and the amount to the withdraw script. The ID details, mobile
     * number and status are used only by sendData once that script reports success.
     */
    private void withdraw(String userId, String nidNum, String nidName, String mobNum, String status,String amount) {

        // PHP এন্ডপয়েন্ট ইউআরএল
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Calculation/withdraw.php";

        // VolleyRequest Queue
        RequestQueue queue = Volley.newRequestQueue(RemitenceActivity.this);

        // VolleyRequest POST
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // এখানে সার্ভারের রেসপন্স হ্যান্ডেল করুন
                        if (response.equals("Withdraw successful!")) {
                            sendNotification("রেমিটেন্স রিকোয়েস্ট",
                                    "টাকাঃ "+amount+"\nযে রিকোয়েস্ট করেছেঃ "+userId+"\nইউজারের নামঃ "+sharedPreferences.getString("name",""),getApplicationContext());
                            sendData(userId,nidNum,nidName,mobNum,status,amount);
                        } else {
                            confirmButton.setClickable(true);
                        }
                        Toast.makeText(RemitenceActivity.this,response,Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // এখানে এরর হ্যান্ডেল করুন
                        Log.e("VolleyError", "Error: " + error.toString());
                        confirmButton.setClickable(true);
                        Toast.makeText(RemitenceActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId); // PHP ফাইলে ইউজার আইডি
                params.put("amount", amount); // PHP ফাইলে অ্যামাউন্ট
                return params;
            }
        };

        // রিকোয়েস্ট কিউতে যোগ করুন
        queue.add(stringRequest);
    }

    /**
     * Does the same as PaybillActivity.sendNotification: a POST whose result is only logged.
     */
    public void sendNotification(String title, String body, Context context) {
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("Notification", "Notification sent successfully.");
                },
                error -> {
                    Log.e("Notification Error", error.toString());
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };

        Volley.newRequestQueue(context).add(stringRequest);
    }

}
