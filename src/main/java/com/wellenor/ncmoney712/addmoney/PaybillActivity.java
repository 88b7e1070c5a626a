/*
 * Lets the user pay a utility bill by picking a bill type and an amount, entering an account
 * number, a month and a PIN, and then confirming. Confirmation first posts to a server script that
 * charges the user's balance. Only when that script replies with the exact success text does the
 * activity send a push-notification request and post a second request that records the bill with a
 * generated transaction id. When that second request succeeds, the receipt values are put in
 * static fields of SuccessAddMoney before that screen is opened. On start the activity also
 * fetches user details to show the current balance.
 */
package com.wellenor.ncmoney712.addmoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaybillActivity extends AppCompatActivity {

    /**
     * Starts the payment flow. It is made unclickable while the charge request is in flight and
     * clickable again whatever the reply.
     */
    CardView confirmButton;
    LinearLayout electricity,gas,interNet, tv, water;
    TextView extraBalance,twentyFiveThosand,fiveThousand,oneThousand,fivehundred;
    EditText edPin,edAmount,edAcNum,edMonth;
    /**
     * The bill type chosen by billTypeButton. Confirmation is refused while it is still empty, so
     * the user must tap a bill type first.
     */
    String bilName = "";
    SharedPreferences sharedPreferences;

    TextView titletext,electricityText,gasText,tvText,waterText,interNetText,nextButtonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybill);
        // The preferences file name is the numeric resource id turned into text, not the app
        // name's string value. RemitenceActivity builds the same name, so both read the same
        // "lan", "pin" and "number" entries.
        sharedPreferences = getSharedPreferences("" + R.string.app_name, MODE_PRIVATE);

        electricity = findViewById(R.id.electricity);
        gas = findViewById(R.id.gas);
        tv = findViewById(R.id.tv);
        water = findViewById(R.id.water);
        interNet = findViewById(R.id.interNet);
        extraBalance = findViewById(R.id.extraBalance);
        twentyFiveThosand = findViewById(R.id.twentyFiveThosand);
        edPin = findViewById(R.id.edPin);
        fiveThousand = findViewById(R.id.fiveThousand);
        oneThousand = findViewById(R.id.oneThousand);
        fivehundred = findViewById(R.id.fivehundred);
        edAmount = findViewById(R.id.edAmount);
        edAcNum = findViewById(R.id.edAcNum);
        edMonth = findViewById(R.id.edMonth);
        confirmButton = findViewById(R.id.confirmButton);


        titletext = findViewById(R.id.titletext);
        electricityText = findViewById(R.id.electricityText);
        gasText = findViewById(R.id.gasText);
        tvText = findViewById(R.id.tvText);
        waterText = findViewById(R.id.waterText);
        interNetText = findViewById(R.id.interNetText);
        nextButtonText = findViewById(R.id.nextButtonText);

        // Any stored language other than exactly "eng", including a missing value, falls through
        // to the Bengali labels.
        if (sharedPreferences.getString("lan","").equals("eng")) {
            titletext.setText("Bill Pay");
            electricityText.setText("Electricity");
            gasText.setText("Gas");
            tvText.setText("TV");
            waterText.setText("Water");
            interNetText.setText("Internet");
            nextButtonText.setText("Confirm");
        } else {
            titletext.setText("বিল পে");
            electricityText.setText("বিদ্যুৎ");
            gasText.setText("গ্যাস");
            tvText.setText("টিভি");
            waterText.setText("পানি");
            interNetText.setText("ইন্টারনেট");
            nextButtonText.setText("কনফার্ম করুন");
        }

        // Each bill-type listener passes the Bengali bill name whatever the display language, so
        // that name is what reaches the server and the receipt.
        electricity.setOnClickListener(view -> {

            billTypeButton(electricity,"বিদ্যুৎ");
        });

        gas.setOnClickListener(view -> {

            billTypeButton(gas,"গ্যাস");
        });
        tv.setOnClickListener(view -> {

            billTypeButton(tv,"টিভি");
        });
        water.setOnClickListener(view -> {

            billTypeButton(water,"পানি");
        });
        interNet.setOnClickListener(view -> {

            billTypeButton(interNet,"ইন্টারনেট");
        });

        // The preset buttons only fill the amount field, and the user can still edit it. The
        // balance label passes the literal text "extra".
        fivehundred.setOnClickListener(v -> TkButton(fivehundred,"500"));
        oneThousand.setOnClickListener(v -> TkButton(oneThousand,"1000"));
        fiveThousand.setOnClickListener(v -> TkButton(fiveThousand,"5000"));
        twentyFiveThosand.setOnClickListener(v -> TkButton(twentyFiveThosand,"25000"));
        extraBalance.setOnClickListener(v -> {
            TkButton(extraBalance,"extra");
        });

        confirmButton.setOnClickListener(v -> {
            String amount = edAmount.getText().toString();
            String acnum = edAcNum.getText().toString();
            String month = edMonth.getText().toString();
            // The PIN is trimmed, but the stored value is not. With no stored "pin", only an empty
            // or all-space entry matches the empty default.
            if (!edPin.getText().toString().trim().equals(sharedPreferences.getString("pin",""))) {
                Toast.makeText(PaybillActivity.this,"পিন সঠিক নয়",Toast.LENGTH_SHORT).show();
                return;
            }

            // The fields are not trimmed, so a field holding only spaces counts as filled.
            if (bilName.isEmpty() || amount.isEmpty() || acnum.isEmpty() || month.isEmpty()) {
                Toast.makeText(PaybillActivity.this,"বিলের ধরন সিলেক্ট করুন এবং সব ডাটা দিন",Toast.LENGTH_SHORT).show();
            } else {
                // A UUID has 32 hex digits once the hyphens are removed; the first 12 are kept and
                // upper-cased. For example "3f2a9c1b-7d4e-..." becomes "3F2A9C1B7D4E".
                String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                // Disabling the button before the request blocks a second charge from a double
                // tap. payBill turns it back on in both its callbacks.
                confirmButton.setClickable(false);
                payBill(sharedPreferences.getString("number",""),amount,acnum,bilName,trxId,month);
            }
        });
        // The balance lookup runs once, when the activity is created, so the label does not
        // refresh after a payment on this screen.
        getData(sharedPreferences.getString("number",""));

    }

    /**
     * Runs the slide animation on the tapped tile, then resets all five tiles to the plain color
     * before highlighting the tapped one. This keeps exactly one tile marked as selected.
     */
    void billTypeButton(LinearLayout button, String billName) {

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        button.startAnimation(animation);

        electricity.setBackgroundColor(getColor(R.color.mainAppColorLight));
        gas.setBackgroundColor(getColor(R.color.mainAppColorLight));
        tv.setBackgroundColor(getColor(R.color.mainAppColorLight));
        water.setBackgroundColor(getColor(R.color.mainAppColorLight));
        interNet.setBackgroundColor(getColor(R.color.mainAppColorLight));


        button.setBackground(getDrawable(R.drawable.lightbg_with_click));

        bilName = billName;
    }
    /**
     * Animates the tapped amount label and overwrites whatever is in the amount field.
     */
    void TkButton(TextView textView,String amount) {

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        textView.startAnimation(animation);

        edAmount.setText(amount);
    }


    /**
     * Records the paid bill on the server and, when the server responds, opens the receipt screen.
     * payBill calls it only after the charge succeeded, so a failure here leaves the balance
     * charged with no record saved.
     */
    private void sendData(String user_id, String billNo, String billName, String amount, String trxId, String month) {

        final ProgressDialog progressDialog = new ProgressDialog(PaybillActivity.this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();

        // The timestamp is taken once in UTC ISO-8601 form. The same value is posted to the server
        // and shown on the receipt, so the two agree.
        String date = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Paybill/addData.php";
        // A new Volley queue is created for every call instead of being shared across the
        // activity's methods.
        RequestQueue queue = Volley.newRequestQueue(PaybillActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The receipt screen reads these static fields rather than intent extras,
                        // so they must be set before startActivity. The bill name goes into the
                        // field named for a country and the account number into the mobile-number
                        // field.
                        SuccessAddMoney.TYPE = "paybill";
                        SuccessAddMoney.countryTexts = billName;
                        SuccessAddMoney.amountTexts = amount;
                        SuccessAddMoney.mobNumTexts = billNo;
                        SuccessAddMoney.trxIds = trxId;
                        SuccessAddMoney.dates = date;
                        startActivity(new Intent(PaybillActivity.this, SuccessAddMoney.class));

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(PaybillActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", user_id);
                params.put("billno", billNo);
                params.put("bill", billName);
                params.put("date", date);
                params.put("phone", "null");
                params.put("amount", amount);
                // The generated transaction id travels under the "senderName" key, and "phone" is
                // sent as the literal text "null".
                params.put("senderName", trxId);
                params.put("billMonth", month);
                return params;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Asks the server to deduct the amount from the user's balance. Only the user number and the
     * amount are sent here; the other arguments are kept for the follow-up calls on success.
     */
    private void payBill(String userId, String amount,String accountNum, String bilName, String trxId, String month) {
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Calculation/payBill.php";

        RequestQueue queue = Volley.newRequestQueue(PaybillActivity.this);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        confirmButton.setClickable(true);
                        // এখানে সার্ভারের রেসপন্স হ্যান্ডেল করুন
                        if (response.equals("Bill paid successfully!")) {
                            sendNotification(bilName+" বিলের এর জন্য রিকোয়েস্ট করেছে","বিল নাম্বারঃ "+accountNum+"\nটাকাঃ "+amount,getApplicationContext());
                            sendData(userId,accountNum,bilName,amount,trxId,month);
                        }
                        // The server's reply is shown to the user whether it reports success or
                        // failure.
                        Toast.makeText(PaybillActivity.this,response,Toast.LENGTH_SHORT).show();
                        Log.d("VolleyResponse", "Response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // এখানে এরর হ্যান্ডেল করুন
                        Log.e("VolleyError", "Error: " + error.toString());
                        confirmButton.setClickable(true);
                        Toast.makeText(PaybillActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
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
     * Downloads the whole user list with a GET request and searches it on the device for the entry
     * whose "mobNum" equals the stored number. If no entry matches, the balance label keeps its
     * layout text.
     */
    private void getData(String inputMobile) {
        RequestQueue requestQueue = Volley.newRequestQueue(PaybillActivity.this);

        ProgressDialog progressDialog = new ProgressDialog(PaybillActivity.this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();

        String url = getString(R.string.MAIN_URL)+"TAkaPay/accountlist/getUserDetails.php";

        // JSON Array Request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressDialog.dismiss();
                        // response is the JSONArray return from server
                        for(int i = 0;i<response.length();i++) {
                            try {
                                // A JSONException on one element is caught inside the loop, so the
                                // remaining elements are still checked.
                                JSONObject jsonObject = response.getJSONObject(i);

                                String number = jsonObject.getString("mobNum");
                                if (inputMobile.equals(number)) {
                                    String balance = jsonObject.getString("balance");
                                    if (sharedPreferences.getString("lan","").equals("eng")) {
                                        extraBalance.setText("Available Balance " + balance + " Tk");
                                    } else {
                                        extraBalance.setText("ব্যবহার যোগ্য ব্যালেন্স " + balance + " টাকা");
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(PaybillActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        );

        requestQueue.add(jsonArrayRequest);
    }
    /**
     * Posts a title and body to the server's notification script, without waiting for the result.
     * The outcome is only logged, so the payment flow does not depend on it.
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
