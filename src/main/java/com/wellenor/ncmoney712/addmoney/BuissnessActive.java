/*
 * Loads a list of business packages from the server and shows them in a RecyclerView; a tap on one
 * opens the submit screen for that package. onCreate attaches the inner adapter first and then
 * calls fetchJsonArray(). The fetch fills the shared arrayList with one string map per JSON object
 * and refreshes the adapter, which binds rows by position from that list. On a tap, the row copies
 * its fields into BuissnessSubmit's static fields before starting that activity, so those fields
 * carry the data.
 */
package com.wellenor.ncmoney712.addmoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BuissnessActive extends AppCompatActivity {
    RecyclerView recyclerView;
    MyAdapter myAdapter;
    /**
     * Each entry maps a JSON key to its string value. The adapter and fetchJsonArray() share this
     * list, so it must change only on the main thread, as Volley callbacks do.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    /**
     * Reused as a scratch reference, but a new map is created for every item, so list entries
     * never share a map.
     */
    HashMap<String, String> hashMap;
    SharedPreferences sharedPreferences;
    TextView titletext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buissness_active);

        sharedPreferences = getSharedPreferences(R.string.app_name + "", MODE_PRIVATE);


        recyclerView = findViewById(R.id.recyclerView);
        myAdapter = new MyAdapter();
        // The adapter is attached before the fetch, so the later notifyDataSetChanged redraws an
        // already visible list.
        recyclerView.setAdapter(myAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        titletext = findViewById(R.id.titletext);


        fetchJsonArray();

    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder> {

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_package, parent, false);

            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            holder.title.setText(arrayList.get(position).get("name"));
            holder.details.setText(arrayList.get(position).get("description"));
            // Joins price and cashback, each followed by the unit word, with "+", e.g. price "500"
            // and cashback "50" give both numbers with units joined by "+".
            holder.amountText.setText(arrayList.get(position).get("price")+" রিয়াল+" +arrayList.get(position).get("cashback")+" রিয়াল");
            holder.tenure.setText("মেয়াদঃ "+arrayList.get(position).get("pricebd"));
            // An imgUrl longer than 5 characters is loaded; a shorter one, including an empty
            // string, hides the image. Because views are recycled, visibility must be set on both
            // paths.
            if(arrayList.get(position).get("imgUrl").length()>5){
                holder.imageView.setVisibility(View.VISIBLE);
                Picasso.get().load(arrayList.get(position).get("imgUrl")).into(holder.imageView);
            }else{
                holder.imageView.setVisibility(View.GONE);
            }


            // The listener captures the position at bind time and reads the list when tapped.
            holder.mainItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuissnessSubmit.titleString = arrayList.get(position).get("name");
                    BuissnessSubmit.description = arrayList.get(position).get("description");
                    BuissnessSubmit.amountString = arrayList.get(position).get("price");
                    BuissnessSubmit.tenureString = "মেয়াদঃ "+arrayList.get(position).get("pricebd");
                    // parseInt needs whole-number text: "500" works, while "99.5" or an empty
                    // value throws NumberFormatException on tap.
                    BuissnessSubmit.price = Integer.parseInt(arrayList.get(position).get("price"));
                    BuissnessSubmit.cashback = Integer.parseInt(arrayList.get(position).get("cashback"));
                    // The static fields are set first because BuissnessSubmit reads them after it
                    // starts.
                    startActivity(new Intent(BuissnessActive.this, BuissnessSubmit.class));
                }
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        public class viewHolder extends RecyclerView.ViewHolder {

            TextView title, details, amountText, tenure;
            CardView mainItem;
            ImageView imageView;


            public viewHolder(@NonNull View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                details = itemView.findViewById(R.id.details);
                amountText = itemView.findViewById(R.id.amountText);
                mainItem = itemView.findViewById(R.id.mainItem);
                tenure = itemView.findViewById(R.id.tenure);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }

    /**
     * Clears the list at once, but the adapter is told only when the reply arrives, so the list
     * stays empty if the request fails.
     */
    public void fetchJsonArray() {
        arrayList.clear();
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Buissnessactive/getData.php";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    // Handle Response
                    for (int i = 0; i < response.length(); i++) {
                        // Each item parses in its own try, so a missing key skips only that object
                        // and the rest are still added.
                        try {
                            // Parse JSON object
                            JSONObject jsonObject = response.getJSONObject(i);

                            String id = jsonObject.getString("id");
                            String pricebd = jsonObject.getString("pricebd");
                            String name = jsonObject.getString("name");
                            String description = jsonObject.getString("description");
                            String price = jsonObject.getString("price");
                            String cashback = jsonObject.getString("cashback");
                            String imgUrl = jsonObject.getString("imgUrl");


                            hashMap = new HashMap<>();
                            hashMap.put("id", id);
                            hashMap.put("pricebd", pricebd);
                            hashMap.put("name", name);
                            hashMap.put("description", description);
                            hashMap.put("price", price);
                            hashMap.put("cashback", cashback);
                            hashMap.put("imgUrl", imgUrl);

                            arrayList.add(hashMap);



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Notifies once after the whole array is parsed, not per item.
                    myAdapter.notifyDataSetChanged();
                },
                error -> {
                    // Handle error
                    Log.e("VolleyError", "Error: " + error.toString());
                });

        // Add request to the queue
        Volley.newRequestQueue(this).add(jsonArrayRequest);

    }

}
