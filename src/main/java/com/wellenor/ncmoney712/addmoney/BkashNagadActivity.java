/*
 * Collects a recipient mobile number, an amount and a transfer type for the mobile-banking
 * operator held in the static oparator field, then sends the request to the server after a
 * confirmation dialog. A tap on the confirm button validates the input and opens confirm(), which
 * after two seconds generates a four-digit code, posts it as a local notification and fills the
 * dialog's pin view. A matching code starts withdraw(). Only the exact success reply leads on to
 * sendData(), which records the transfer, and to sendNotification(), which posts a push message.
 * When sendData() gets a reply, success() shows the result. The static fields oparator and amount
 * must be set before this activity starts, and trType is cleared in onCreate and set only by
 * TypeButton().
 */
package com.wellenor.ncmoney712.addmoney;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.chaos.view.PinView;
import com.wellenor.ncmoney712.R;
import com.wellenor.ncmoney712.activities.MainActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BkashNagadActivity extends AppCompatActivity {
    TextView bkashText;
    TextView text1;
    TextView text2;
    ImageView imageView;
    TextView titletext;
    EditText edMobNum;
    EditText edAmount;
    TextView typeSendMoney;
    TextView typeCashout;
    LinearLayout personalButton;
    LinearLayout agentButton;
    ImageView personalImage;
    ImageView agentImage;
    TextView nextButtonText;
    SharedPreferences sharedPreferences;
    /**
     * Holds the visible label of the last tapped type button, so it changes with the layout's
     * language. It is reset to empty on every onCreate, which blocks confirmation until a type is
     * picked.
     */
    public static  String trType = "";
    /**
     * Chosen operator, set from outside before launch. It picks the logo and label here and is
     * sent with the record; the values checked are "bkash", "nagad", "rocket" and "upai".
     */
    public static  String oparator = "";
    CardView confirmButton;
    /**
     * Pre-fills the amount field on create. It defaults to "0.0" and is never written in this
     * class.
     */
    public static String amount = "0.0";
    /**
     * Replaced by a new Handler on each confirm() call; earlier posted runnables are not
     * cancelled.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkash_nagad);

        // The name is the resource id integer turned into text, not the app name string. Other
        // screens must build the name the same way to read the same "lan", "number" and "name"
        // values.
        sharedPreferences = getSharedPreferences(R.string.app_name+"", MODE_PRIVATE);

        titletext = findViewById(R.id.titletext);
        bkashText = findViewById(R.id.bkashText);
        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        confirmButton = findViewById(R.id.confirmButton);
        nextButtonText = findViewById(R.id.nextButtonText);
        edMobNum = findViewById(R.id.edMobNum);
        edAmount = findViewById(R.id.edAmount);
        typeSendMoney = findViewById(R.id.typeSendMoney);
        typeCashout = findViewById(R.id.typeCashout);
        personalImage = findViewById(R.id.personalImage);
        agentImage = findViewById(R.id.agentImage);
        agentButton = findViewById(R.id.agentButton);
        imageView = findViewById(R.id.imageView);
        personalButton = findViewById(R.id.personalButton);

        edAmount.setText(amount);
        trType = "";

        // Only the exact value "eng" selects English; a missing or other value falls to the
        // Bengali branch. That branch sets a label and logo only for bkash and nagad, so rocket
        // and upai keep the layout defaults there.
        if(sharedPreferences.getString("lan","").equals("eng")){
            titletext.setText("Recipient Details");
            if(oparator.equals("bkash")){
                bkashText.setText("bkash");
                imageView.setImageResource(R.drawable.bkash);
            }
            else if(oparator.equals("nagad")){
                bkashText.setText("Nagad");
                imageView.setImageResource(R.drawable.nagad3);
            }
            else if(oparator.equals("rocket")){
                bkashText.setText("Rocket");
                imageView.setImageResource(R.drawable.rocket2);
            }
            else if(oparator.equals("upai")){
                bkashText.setText("Upai");
                imageView.setImageResource(R.drawable.upai);
            }
            text1.setText("Please enter your mobile number");
            text2.setText("Please enter your amount");
            nextButtonText.setText("Confirm");
        }
        else {
            titletext.setText("রিসিপেন্ট বিস্তারিত");
            if(oparator.equals("bkash")){
                bkashText.setText("বিকাশ");
                imageView.setImageResource(R.drawable.bkash);
            }
            else if(oparator.equals("nagad")){
                bkashText.setText("নগদ");
                imageView.setImageResource(R.drawable.nagad3);
            }
            text1.setText("আপনার মোবাইল নম্বর লিখুন");
            text2.setText("টাকার পরিমাণ লিখুন");
            nextButtonText.setText("নিশ্চিত করুন");
        }
        confirmButton.setOnClickListener(v->{

            String numberEd = edMobNum.getText().toString().trim();
            String amountEd = edAmount.getText().toString().trim();

            // Accepts exactly 11 characters and nothing else: "01712345678" passes, while
            // "+8801712345678" (14 characters) is rejected. The characters are not checked to be
            // digits.
            if(numberEd.length()!=11){
                Toast.makeText(this, "মোবাইল নম্বর সঠিক নয়", Toast.LENGTH_SHORT).show();
                return;
            }

            // The length check already ensures the number is not empty. If the amount, the
            // operator or the type is empty, the tap does nothing and shows no message; the amount
            // is never parsed.
            if(!numberEd.isEmpty() && !amountEd.isEmpty() && !oparator.isEmpty() && !trType.isEmpty()){
                // Takes a random UUID, drops its hyphens and keeps the first 12 hex characters in
                // upper case, e.g. "3F2A9C01B7D4".
                String trxId = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                confirm(oparator,trType,numberEd, amountEd, trxId);
            }


        });

        personalButton.setOnClickListener(v->{
                TypeButton(typeSendMoney,personalImage,personalButton);
            });
        agentButton.setOnClickListener(v->{
            TypeButton(typeCashout,agentImage,agentButton);

        });



    }
    /**
     * Shows the transfer details and gates withdraw() behind a code that appears two seconds after
     * the dialog is requested. Cancel only dismisses the dialog.
     */
    void confirm(String oparator, String type, String mobNumber, String amount, String trxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout = getLayoutInflater().inflate(R.layout.m_banking_confirm_layout, null);
        builder.setView(customLayout);
        AlertDialog dialog = builder.create();
        TextView  opratorText, acType,numberText,amountText,trxIdText;
        LinearLayout cancelButton,successButton;

        opratorText = customLayout.findViewById(R.id.opratorText);
        acType = customLayout.findViewById(R.id.acType);
        numberText = customLayout.findViewById(R.id.numberText);
        amountText = customLayout.findViewById(R.id.amountText);
        trxIdText = customLayout.findViewById(R.id.trxIdText);

        cancelButton = customLayout.findViewById(R.id.cancel_button);
        successButton = customLayout.findViewById(R.id.successButton);
        PinView otptext = customLayout.findViewById(R.id.otptext);
        // A one-element array so the anonymous runnable can assign it. It stays null until the
        // runnable runs, so a confirm tap in the first two seconds fails the match, because
        // equals(null) is false.
        String[] otp = new String[1];

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Generate an integer between 1000 and 9999
                Random random = new Random();
                // nextInt(9000) returns 0 to 8999, so adding 1000 gives 1000 to 9999.
                int number = random.nextInt(9000) + 1000;
                otp[0] = String.valueOf(number);

                sendOtpNotification(number);
                // The pin view gets the same value as otp[0], so the check passes unless the user
                // edits the field.
                otptext.setText(String.valueOf(number));
            }
        }, 2000);

        opratorText.setText(oparator);
        acType.setText(type);
        numberText.setText(mobNumber);
        amountText.setText(amount);
        trxIdText.setText(trxId);


        cancelButton.setOnClickListener(v -> dialog.dismiss());
        successButton.setOnClickListener(view -> {
            // Compares the pin view text with the generated code; on a mismatch the dialog stays
            // open.
            if (!otptext.getText().toString().equals(otp[0])) {
                Toast.makeText(this, "OTP সঠিক নয়", Toast.LENGTH_SHORT).show();
                return;
            }
            // The user id is the "number" stored in preferences, or "" if it is absent. The dialog
            // closes at once while the request finishes asynchronously.
            withdraw(sharedPreferences.getString("number",""),amount,oparator,mobNumber,type,trxId);
            dialog.dismiss();
        });

        dialog.show();
    }
    /**
     * Stores the tapped label as trType, then repaints both buttons as unselected before
     * highlighting the tapped one. If the reset ran after the highlight, it would undo the
     * selection.
     */
    void TypeButton(TextView typeText, ImageView typeImage, LinearLayout button) {
        typeText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
        trType = typeText.getText().toString();

         typeSendMoney.setTextColor(getColor(R.color.black));
         typeCashout.setTextColor(getColor(R.color.black));
        personalImage.setImageTintList(getColorStateList(R.color.mainAppColor));
        agentImage.setImageTintList(getColorStateList(R.color.mainAppColor));


        typeImage.setImageTintList(getColorStateList(R.color.white));
        typeText.setTextColor(getColor(R.color.white));

        agentButton.setBackgroundColor(getColor(R.color.white));
        personalButton.setBackgroundColor(getColor(R.color.white));
        button.setBackgroundColor(getColor(R.color.mainAppColor));
    }
    /**
     * Creates the "otp_channel" channel on API 26 and above, where a notification without a
     * channel is not shown; creating an existing channel again leaves it unchanged. The fixed id 1
     * makes each new code replace the previous notification.
     */
    private void sendOtpNotification(int otp) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a Notification Channel (Required for Android 8.0 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "otp_channel",
                    "OTP Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(channel);
        }

        // Build Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "otp_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Your One Time Password")
                .setContentText("Code: " + otp)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // Display Notification
        notificationManager.notify(1, builder.build());
    }

    /**
     * Posts only user_id and amount. The operator, recipient, type and trxId are used only after a
     * successful reply.
     */
    private void withdraw(String userId, String amount, String oparator, String recNumber, String paymentType, String trxId) {

        String url = getString(R.string.MAIN_URL)+"TAkaPay/Calculation/withdraw.php";
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Needs an exact text match. Any other body, including a server error
                        // message, is reported as "Insufficient Balance".
                        if(response.equals("Withdraw successful!")){
                            // The record insert and the push notification start side by side;
                            // neither waits for the other.
                            sendData(userId,oparator,recNumber,amount,paymentType,trxId);

                            sendNotification("মোবাইল ব্যাংক ট্রান্সফার", "অপারেটরঃ " + oparator + "\nনাম্বারঃ " + recNumber + "\nটাকাঃ " + amount + "\nযে  রিকোয়েস্ট করেছেঃ " + userId + "\nইউজারের নামঃ " + sharedPreferences.getString("name",""), getApplicationContext());

                            Toast.makeText(BkashNagadActivity.this, response, Toast.LENGTH_SHORT).show();
                            Log.d("VolleyResponse", "Response: " + response);
                        }else{
                            Toast.makeText(BkashNagadActivity.this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", "Error: " + error.toString());
                        Toast.makeText(BkashNagadActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("amount", amount);

                return params;
            }

        };

        queue.add(postRequest);
    }
    /**
     * Posts a title and body to the server's notification script using its own new queue; the
     * outcome is only logged.
     */
    public void sendNotification(String mTitle, String mBody,Context context) {
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> Log.d("Notification", "Notification sent successfully."),
                error -> Log.e("Notification Error", error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", mTitle);
                params.put("body", mBody);
                return params;
            }
        };

        Volley.newRequestQueue(context).add(request);
    }
    /**
     * mobNum is the sender's user id passed from withdraw(), and totalAmount is the amount as
     * typed. A progress dialog blocks the screen until either callback dismisses it.
     */
    private void sendData(String mobNum,String oparator,String recNumber, String totalAmount,String paymenttype,String trxId) {
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Withdraw/insertData.php";


        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();

        String  myName = sharedPreferences.getString("name","");


        // Captured when the call is made, not when the server replies; toString yields ISO-8601
        // text with a "Z" offset.
        ZonedDateTime utcTime = ZonedDateTime.now(ZoneOffset.UTC);
        String isoUtcString = utcTime.toString(); // ISO 8601 format

        // Create a request queue
        RequestQueue queue = Volley.newRequestQueue(this);

        // Create the request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Handle the response
                        progressDialog.dismiss();
                        // Any successful HTTP reply opens the success dialog, whatever its body.
                        success(oparator,paymenttype,recNumber,totalAmount,trxId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(BkashNagadActivity.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Pass parameters to the request
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("recNum", recNumber);
                params.put("paymentType", paymenttype);
                params.put("oparator", oparator);
                params.put("totalAmount", totalAmount);
                params.put("date", isoUtcString);
                params.put("trxId", trxId);
                params.put("myName", myName);

                return params;
            }
        };

        // Add the request to the queue
        queue.add(stringRequest);
    }
    /**
     * Read-only summary of the finished transfer; its only action leads home.
     */
    void success(String oparator, String type,String mobNumber,String amount,String trxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout = getLayoutInflater().inflate(R.layout.success_layout, null);
        builder.setView(customLayout);
        AlertDialog dialog = builder.create();
        TextView  opratorText, acTypeText,numberText,amountText,trxIdText;
        CardView  homeButton;

        opratorText = customLayout.findViewById(R.id.opratorText);
        acTypeText = customLayout.findViewById(R.id.acType);
        numberText = customLayout.findViewById(R.id.numberText);
        amountText = customLayout.findViewById(R.id.amountText);
        trxIdText= customLayout.findViewById(R.id.trxIdText);
        homeButton = customLayout.findViewById(R.id.homeButton);

        opratorText.setText(oparator);
        acTypeText.setText(type);
        numberText.setText(mobNumber);
        amountText.setText(amount);
        trxIdText.setText(trxId);

        homeButton.setOnClickListener(c->{
            dialog.dismiss();
            startActivity(new Intent(BkashNagadActivity.this, MainActivity.class));
            // Closes this activity and those below it in the task, so Back cannot return to the
            // transfer flow.
            finishAffinity();
        });

        dialog.show();
    }
}
