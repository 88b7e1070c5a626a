/*
 * Shows the banks fetched from the server and lets the user pick one to transfer to. onCreate
 * starts getData, whose response handler turns each JSON entry into a map in arrayList and only
 * then attaches the adapter, so the list is drawn with every row that parsed. Tapping a row stores
 * the bank name in static fields of ConfirmBankTransfer and BankTranfer and then opens
 * BankTranfer, which prefills its bank name field from that value.
 */
package com.wellenor.ncmoney712.addmoney;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class BanktransferBankList extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Filled only by getData's response handler, before the adapter is attached, and not changed
     * afterwards; each map holds the eight string fields of one bank, keyed by their JSON names.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    HashMap<String, String> hashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banktransfer_bank_list);
        recyclerView = findViewById(R.id.recyclerView);

        getData();
    }

    private class ONbankAdapter extends RecyclerView.Adapter<ONbankAdapter.viewHolder> {

        @NonNull
        @Override
        public ONbankAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_bank_list, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ONbankAdapter.viewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.textView.setText(arrayList.get(position).get("bankName"));
            Picasso.get().load(getString(R.string.MAIN_URL) + "TAkaPay/WithdrawAddBankList/" + arrayList.get(position).get("img")).into(holder.imageView);
            // position is captured when the row is bound; because the list does not change after
            // the adapter is attached, it still indexes the same entry when tapped.
            holder.mainItem.setOnClickListener(view -> {
                // Both names are set before startActivity because BankTranfer reads bankNameString
                // in its onCreate to prefill the bank name field.
                ConfirmBankTransfer.bankName = arrayList.get(position).get("bankName");
                BankTranfer.bankNameString = arrayList.get(position).get("bankName");
                startActivity(new Intent(BanktransferBankList.this, BankTranfer.class));
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView;
            LinearLayout mainItem;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                textView = itemView.findViewById(R.id.textView);
                mainItem = itemView.findViewById(R.id.mainItem);

            }
        }
    }

    /**
     * Fetches every bank entry with one GET request; the progress dialog stays up until a response
     * or an error arrives.
     */
    private void getData() {
        ProgressDialog progressDialog = new ProgressDialog(BanktransferBankList.this);
        progressDialog.setMessage("WAIT...");
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(BanktransferBankList.this);
        String url = getString(R.string.MAIN_URL) + "TAkaPay/WithdrawAddBankList/getData.php";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        // getString throws JSONException when a key is missing, so an entry
                        // lacking any of these eight keys is skipped whole, even though the
                        // adapter reads only bankName and img.
                        String id = jsonObject.getString("id");
                        String bankName = jsonObject.getString("bankName");
                        String holName = jsonObject.getString("holName");
                        String acNo = jsonObject.getString("acNo");
                        String ibnNo = jsonObject.getString("ibnNo");
                        String brunchName = jsonObject.getString("brunchName");
                        String counName = jsonObject.getString("counName");
                        String img = jsonObject.getString("img");

                        // A new map per entry is needed because the list keeps references, and
                        // reusing one map would make every row show the last bank.
                        hashMap = new HashMap<>();
                        hashMap.put("id", id);
                        hashMap.put("bankName", bankName);
                        hashMap.put("holName", holName);
                        hashMap.put("acNo", acNo);
                        hashMap.put("ibnNo", ibnNo);
                        hashMap.put("brunchName", brunchName);
                        hashMap.put("counName", counName);
                        hashMap.put("img", img);

                        arrayList.add(hashMap);
                    } catch (JSONException e) {
                        // The error is shown as a toast and the loop continues, so one bad entry
                        // does not hide the others.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(BanktransferBankList.this, "" + e, Toast.LENGTH_SHORT).show();
                    }
                }
                // Attached after the loop so the adapter sees the complete list; an empty response
                // gives no rows.
                recyclerView.setAdapter(new ONbankAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(BanktransferBankList.this));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error no adapter is attached, the list stays blank and
                // only the log records the cause.
                error.printStackTrace();
                progressDialog.dismiss();
            }
        });

        queue.add(jsonArrayRequest);
    }
}
