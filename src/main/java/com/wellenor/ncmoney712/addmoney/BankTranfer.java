/*
 * Collects the details of a bank transfer, checks them and hands them to the confirmation screen.
 * On creation it reads the saved mobile number and fetches the account list in the background to
 * show the matching account's balance. The bank name and amount fields are prefilled from static
 * fields; bankNameString is set by the bank list screen just before it opens this one. The mobile
 * field is kept starting with 0. A confirm tap checks the amount and the required fields, copies
 * them into ConfirmBankTransfer's static fields and opens that screen.
 */
package com.wellenor.ncmoney712.addmoney;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankTranfer extends AppCompatActivity {
    /**
     * Read once in onCreate to prefill the amount field; it holds "0.0" until other code assigns
     * it, and because it is static the last assigned value carries over to every later instance.
     */
    public static String amountString = "0.0";
    /**
     * Set by BanktransferBankList when a bank row is tapped, just before it starts this screen;
     * shown in the bank name field and passed on unchanged at confirmation.
     */
    public static String bankNameString = "";
    TextView confirmButton;
    TextView extraBalance;
    EditText edAcNum, edAmount, edMobNum, edHolName, edBrunch, edBankName;
    HashMap<String, String> hashMap;
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    TextView titletext;
    String bankName = "";
    CardView pinCard;
    /**
     * True only while afterTextChanged is changing the mobile field itself, so that change is not
     * checked a second time.
     */
    boolean isEditing = false;
    ImageView image;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_tranfer);
        // The preferences name is the resource id number turned into text, not the app name
        // string, so the same expression must be used wherever these values are meant to be
        // shared.
        sharedPreferences = getSharedPreferences(R.string.app_name + "", 0);
        extraBalance = findViewById(R.id.extraBalance);
        edAcNum = findViewById(R.id.edAcNum);
        edHolName = findViewById(R.id.edHolName);
        edBrunch = findViewById(R.id.edBrunch);

        edAmount = findViewById(R.id.edAmount);
        edMobNum = findViewById(R.id.edMobNum);

        confirmButton = findViewById(R.id.confirmButton);
        titletext = findViewById(R.id.titletext);
        edBankName = findViewById(R.id.edBankName);
        // Empty when no number was saved; then only an entry whose mobNum is also empty can match,
        // and otherwise the balance text stays as the layout set it.
        String mobile = sharedPreferences.getString("number", "");

        // The request runs asynchronously, so onCreate carries on and the balance appears only
        // when the response arrives.
        getData(mobile);

        edBankName.setText(bankNameString);


        edMobNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below re-triggers this watcher; skip the nested call
                if (isEditing) {
                    return;
                }

                isEditing = true;
                if (s.length() > 0) {
                    // Only the first character is checked, and any text not starting with 0 is
                    // wiped whole: typing "1" clears the field and shows the toast, while "017" is
                    // kept as typed.
                    if (s.charAt(0) != '0') {
                        edMobNum.setText("");
                        Toast.makeText(BankTranfer.this, "First digit must be 0", Toast.LENGTH_SHORT).show();
                    }
                }
                isEditing = false;
            }
        });

        edAmount.setText(amountString);

        confirmButton.setOnClickListener(view -> {
            String amount = edAmount.getText().toString();
            String recNumber = edMobNum.getText().toString();
            String holderName = edHolName.getText().toString();
            String acNumber = edAcNum.getText().toString();
            String branch = edBrunch.getText().toString();
            // An empty amount ends the tap silently, without the minimum-amount message.
            if (amount.isEmpty()) {
                return;
            }
            double double_amount;
            try {
                double_amount = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                // Text that is not a number becomes 0 so it falls into the minimum check below;
                // "abc" gives 0 and "49.9" gives 49.9, both rejected, while "50" passes.
                double_amount = 0;
            }
            if (double_amount < 50) {
                Toast.makeText(this, "সর্বনিম্ন ৫০ টাকা ট্রানজেকশন করতে হবে", Toast.LENGTH_SHORT).show();
                return;
            }
            // If any of these five fields is empty nothing happens and no message is shown. The
            // bank name is taken from bankNameString, not from edBankName, so edits made to that
            // field are not passed on.
            if (!amount.isEmpty() && !recNumber.isEmpty() && !holderName.isEmpty() && !acNumber.isEmpty() && !branch.isEmpty()) {

                // These static fields are filled before startActivity so the values are in place
                // when the confirmation screen is created.
                ConfirmBankTransfer.amount = amount;
                ConfirmBankTransfer.recNumber = recNumber;
                ConfirmBankTransfer.bankName = bankNameString;
                ConfirmBankTransfer.holderName = holderName;
                ConfirmBankTransfer.acNumber = acNumber;
                ConfirmBankTransfer.branch = branch;
                startActivity(new Intent(BankTranfer.this, ConfirmBankTransfer.class));
            }
        });
    }


    private class ONbankAdapter extends RecyclerView.Adapter<ONbankAdapter.viewHolder> {

        @NonNull
        @Override
        public ONbankAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank_list, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ONbankAdapter.viewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.textView.setText(arrayList.get(position).get("bankName"));
            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/WithdrawAddBankList/" + arrayList.get(position).get("img")).into(holder.imageView);
            holder.mainItem.setOnClickListener(view -> {
                bankName = arrayList.get(position).get("bankName");
                Toast.makeText(BankTranfer.this, "Selected " + bankName, Toast.LENGTH_SHORT).show();
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                holder.mainItem.startAnimation(animation);
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView;
            CardView mainItem;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
                mainItem = itemView.findViewById(R.id.mainItem);

            }
        }
    }

    /**
     * Downloads the whole account list and scans every entry for one whose mobNum equals
     * inputMobile. A match writes its balance into extraBalance, in English when the saved lan
     * preference is "eng" and in Bengali for any other value, including none. With several matches
     * the last one wins; with none the text is left unchanged.
     */
    private void getData(String inputMobile) {
        RequestQueue queue = Volley.newRequestQueue(BankTranfer.this);
        ProgressDialog progressDialog = new ProgressDialog(BankTranfer.this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();

        String url = getString(R.string.MAIN_URL) + "TAkaPay/accountlist/getUserDetails.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String mobile = jsonObject.getString("mobNum");
                        if (inputMobile.equals(mobile)) {
                            String currentBalance = jsonObject.getString("balance");
                            if (sharedPreferences.getString("lan", "").equals("eng")) {
                                extraBalance.setText("Available Balance " + currentBalance + "TK");
                            } else {
                                extraBalance.setText("ব্যবহার যোগ্য ব্যালেন্স " + currentBalance + " টাকা");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is closed and the error message is shown; the balance is
                // not filled.
                progressDialog.dismiss();
                Toast.makeText(BankTranfer.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(jsonArrayRequest);
    }
}
