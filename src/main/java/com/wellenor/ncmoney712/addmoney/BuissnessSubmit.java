/*
 * The activity collects a business add-money request: it shows offer details that other code
 * places in static fields, fetches exchange rates to turn the static price and cashback into a
 * receive amount, bonus and total, and lets the user attach a photo and a receipt image as Base64
 * text. onCreate wires the views and starts getData. getData asynchronously sets exchangeRate, the
 * country list and total. The confirm button then calls sendData, which posts the total and
 * receipt and, on success, opens MainActivity and calls sendNotification. Picked images return
 * through onActivityResult keyed by request code, and the callbacks share state through fields
 * such as photoURI, base64_1, base64_2, hashMap and exchangeRate.
 */
package com.wellenor.ncmoney712.addmoney;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellenor.ncmoney712.R;
import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.utils.ImageCompressor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuissnessSubmit extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    CardView countryButton,resitUpload,confirmButton;
    TextView amountText,tenureText,titletext,detailsText,photoButton,countryQeustion,countryText,resitText,nextButtonText,titletext2;
    /**
     * Static, so they must be assigned before the activity starts; onCreate concatenates them into
     * text, and a field left null shows as the word "null".
     */
    public static String titleString,amountString,tenureString,description;
    ImageView flag,imageView;
    BottomSheetDialog bottomSheetDialog;
    /**
     * Filled only by getData and only with rows whose exhar matches the saved country, so it
     * usually holds zero or one entry and backs the bottom-sheet list.
     */
    ArrayList<HashMap<String,String>> arrayList=new ArrayList<>();
    /**
     * One shared map reference that getData, onBindViewHolder and row clicks all reassign, so its
     * contents depend on whichever of them ran last.
     */
    HashMap<String, String> hashMap;
    RecyclerView recyclerView;
    /**
     * Set once in getData as receive amount plus bonus; it stays 0 until the rate response
     * arrives, and confirm sends whatever value it holds at that moment.
     */
    float total=0;
    /**
     * Codes ending in 1 fill the preview photo and base64_1; codes ending in 2 fill the receipt
     * and base64_2. onActivityResult tells them apart by these codes.
     */
    private static final int REQUEST_CAMERA_1 = 101;
    private static final int REQUEST_GALLERY_1 = 102;
    private static final int REQUEST_CAMERA_2 = 201;
    private static final int REQUEST_GALLERY_2 = 202;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    /**
     * Shared by both camera paths: it is set just before the camera launches and read back in
     * onActivityResult, because with EXTRA_OUTPUT the result intent may carry no data.
     */
    Uri photoURI;
    /**
     * Empty until an image is loaded; confirm refuses to submit while base64_2 is still empty.
     */
    private String base64_1 = "";
    private String base64_2 = "";

    /**
     * Defaults to 1 so the maths still runs if no row matches; getData and a row tap overwrite it.
     */
    float exchangeRate=1;
    EditText edTotal;
    EditText edInsertAmount,edReceiveAmount,edCommission;
    /**
     * Set from outside like the other statics; getData multiplies both price and cashback by
     * exchangeRate.
     */
    public static int price=0;
    public static int cashback=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buissness_submit);
        // R.string.app_name is an int resource id, so the preference file name is that id written
        // as decimal digits, not the app's name.
        sharedPreferences=getSharedPreferences(R.string.app_name+"",MODE_PRIVATE);
        photoButton=findViewById(R.id.photoButton);
        imageView =findViewById(R.id.imageView);
        titletext2=findViewById(R.id.titletext2);
        detailsText=findViewById(R.id.detailsText);
        countryQeustion=findViewById(R.id.countryQeustion);
        nextButtonText=findViewById(R.id.nextButtonText);
        resitText=findViewById(R.id.resitText);
        edTotal=findViewById(R.id.edTotal);

        // A new dialog is built on every tap. Each option dismisses it before launching its
        // picker, so the dialog never stays behind the returned result.
        photoButton.setOnClickListener((view)->{
            builder =new AlertDialog.Builder(BuissnessSubmit.this);
            View v=getLayoutInflater().inflate(R.layout.photo_dialog,null);
            builder.setView(v);
            alertDialog=builder.create();
            CardView gallery=v.findViewById(R.id.gallarybutton);
            CardView camera=v.findViewById(R.id.camaraButton);
            gallery.setOnClickListener(view1 -> {
                alertDialog.dismiss();
                openGallery1();
            });
            camera.setOnClickListener(view1 -> {
                alertDialog.dismiss();
                openCamera1();
            });
            alertDialog.show();
        });


        // Runs once at creation; a picker opened before the user grants access may fail to read
        // the image.
        checkPermissions();

        countryText=findViewById(R.id.countryText);
        edInsertAmount=findViewById(R.id.edInsertAmount);
        edReceiveAmount=findViewById(R.id.edReceiveAmount);
        edCommission=findViewById(R.id.edCommission);
        resitUpload=findViewById(R.id.resitUpload);
        confirmButton=findViewById(R.id.confirmButton);
        flag=findViewById(R.id.flag);
        countryButton=findViewById(R.id.countryButton);
        titletext=findViewById(R.id.titletext);
        amountText=findViewById(R.id.amountText);
        tenureText=findViewById(R.id.tenureText);
        // Relies on titleString, description, amountString and tenureString already being set.
        titletext.setText(titleString+"\n"+description);
        amountText.setText(amountString+" রিয়াল অ্যাড মানি করতে হবে");
        tenureText.setText(tenureString);
        // Asynchronous: the rate fields, the amount fields and the list adapter are filled later
        // by the response callback, not before the next line.
        getData();


        // The sheet and its list are built once here; the list gets its adapter only after
        // getData's response, so it is empty until then.
        bottomSheetDialog=new BottomSheetDialog(BuissnessSubmit.this);
        View view=getLayoutInflater().inflate(R.layout.country_list_diolog,null);
        recyclerView=view.findViewById(R.id.recylerView);


        bottomSheetDialog.setContentView(view);
        countryButton.setOnClickListener((View v)-> bottomSheetDialog.show());

        // The receipt path only offers the gallery, through REQUEST_GALLERY_2.
        resitUpload.setOnClickListener((View v)-> openGallery2());
        // Both the receive amount text and a receipt image are required. The button is made
        // unclickable to block double submission and is made clickable again only in sendData's
        // error path.
        confirmButton.setOnClickListener((View view1)->{
            if(!edReceiveAmount.getText().toString().trim().isEmpty()&&!base64_2.isEmpty()){
                confirmButton.setClickable(false);
                // A random UUID with its dashes removed, cut to its first 12 hex characters and
                // upper-cased, yielding twelve characters such as digits and A–F. It travels only
                // in the intent to MainActivity and is not in the POST body.
                String trxId=UUID.randomUUID().toString().replace("-","").substring(0,12).toUpperCase();
                // amount is total as float text (for example 262.5 becomes "262.5"). nidImage is
                // the literal text "null", not a Java null.
                sendData(sharedPreferences.getString("number",""),total+"","null",trxId);
            }
        });
    }

    /**
     * Stops at the first permission not yet granted and requests the whole array in one prompt
     * with code 100; if all are granted, nothing is shown.
     */
    private void checkPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                return;
            }
        }
    }

    /**
     * Launches only when some app can handle image capture and the temp file was created.
     * getUriForFile needs a FileProvider registered under the package name plus ".provider", or it
     * throws.
     */
    private void openCamera1() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAMERA_1);
            }
        }
    }

    /**
     * ACTION_PICK on external images; the chosen content URI comes back in data.getData().
     */
    private void openGallery1() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_GALLERY_1);
    }

    /**
     * Same flow as openCamera1, but its result is routed to the receipt slot through
     * REQUEST_CAMERA_2.
     */
    private void openCamera2() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAMERA_2);
            }
        }
    }
    /**
     * createTempFile appends random characters to the timestamp prefix, so two captures in the
     * same second still get distinct files. They go in the app-specific external pictures
     * directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void openGallery2() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_GALLERY_2);
    }

    /**
     * Non-OK results such as a cancel are ignored, so earlier images and Base64 values stay as
     * they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    // Shows the preview in place of the photo button, then compresses from the
                    // same URI the camera wrote to.
                    case REQUEST_CAMERA_1:
                        if (photoURI != null) {
                            imageView.setVisibility(View.VISIBLE);
                            photoButton.setVisibility(View.GONE);
                            imageView.setImageURI(photoURI);
                            base64_1 = ImageCompressor.getOptimizedBase64(this, photoURI);
                            Log.d("BASE64_1", base64_1);
                        }
                        break;

                    case REQUEST_GALLERY_1:
                        // Gallery results need both a result intent and its data URI; otherwise
                        // the slot is left unchanged.
                        if (data != null && data.getData() != null) {
                            Uri selectedImageUri = data.getData();
                            imageView.setVisibility(View.VISIBLE);
                            photoButton.setVisibility(View.GONE);
                            imageView.setImageURI(selectedImageUri);
                            base64_1 = ImageCompressor.getOptimizedBase64(this, selectedImageUri);
                            Log.d("BASE64_1", base64_1);
                        }
                        break;

                    // Receipt slot: nothing is previewed, and only a toast confirms the image was
                    // encoded.
                    case REQUEST_CAMERA_2:
                        if (photoURI != null) {
                            base64_2 = ImageCompressor.getOptimizedBase64(this, photoURI);
                            Toast.makeText(this, "Image Upload Successfully", Toast.LENGTH_SHORT).show();
                            Log.d("BASE64_2", base64_2);
                        }
                        break;

                    case REQUEST_GALLERY_2:
                        if (data != null && data.getData() != null) {
                            Uri selectedImageUri = data.getData();
                            base64_2 = ImageCompressor.getOptimizedBase64(this, selectedImageUri);
                            Toast.makeText(this, "Image Upload Successfully", Toast.LENGTH_SHORT).show();
                            Log.d("BASE64_2", base64_2);
                        }
                        break;
                }
            } catch (IOException e) {
                // One catch covers compression failures for all four request codes; the user sees
                // the exception message in a toast.
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encodes at JPEG quality 30. Base64.DEFAULT inserts line breaks into the output.
     */
    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    /**
     * Fetches the full rate table with GET and keeps only the row for the country saved in
     * preferences. It also derives the amount fields shown on screen and builds the list adapter.
     */
    private void getData(){
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        RequestQueue requestQueue= Volley.newRequestQueue(this);
        String url=getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/getExchange.php";
        JsonArrayRequest jsonArrayRequest=new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each row is parsed in its own try, so a row missing any of the six keys is
                // skipped and the loop continues with the next one.
                for(int i=0;i<response.length();i++){
                    try {
                        JSONObject jsonObject=response.getJSONObject(i);
                        String id=jsonObject.getString("id");
                        String img=jsonObject.getString("img");
                        String counName=jsonObject.getString("counName");
                        String exRate=jsonObject.getString("exRate");
                        String exhar=jsonObject.getString("exhar");
                        String currName=jsonObject.getString("currName");
                        // only the entry matching the saved country is applied and listed
                        if(exhar.equals(sharedPreferences.getString("country",""))){
                            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+img).into(flag);
                            // If several rows match, the last one wins, because each overwrites
                            // exchangeRate and the country views.
                            exchangeRate=Float.parseFloat(exRate);
                            countryText.setText(counName+"("+currName+")");
                            edInsertAmount.setHint("কত "+currName+" এর অ্যাড করবেন?");
                            hashMap = new HashMap<>();
                            hashMap.put("id", id);
                            hashMap.put("img", img);
                            hashMap.put("counName", counName);
                            hashMap.put("exRate", exRate);
                            hashMap.put("exhar", exhar);
                            hashMap.put("currName", currName);
                            arrayList.add(hashMap);
                        }
                        Log.d("img", img);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the loop, using the final exchangeRate. For example, price 100,
                // cashback 5 and rate 2.5 give receive 250.0, the line "Bonus: 5 = 12.5" and total
                // 262.5.
                edInsertAmount.setText(String.valueOf(price));

                // An absent or empty extra becomes "0.0" so that parseFloat below receives a
                // parsable number.
                String intensive = getIntent().getStringExtra("intensive");
                if (intensive == null || intensive.isEmpty()) {
                    intensive = "0.0";
                }

                float changedAmount = exchangeRate * price;
                float commission = exchangeRate * cashback;
                float commissionDoubled = Float.parseFloat(intensive);

                edReceiveAmount.setText(String.valueOf(changedAmount));
                edCommission.setText("Bonus: "+cashback+" = "+commission);

                total=changedAmount+commission;
                edTotal.setText("Total: "+total);

                // The adapter is attached only now, after arrayList is filled, so the sheet lists
                // just the matching rows.
                recyclerView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                recyclerView.setAdapter(new MyAdapter());
                recyclerView.setLayoutManager(new LinearLayoutManager(BuissnessSubmit.this));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Lists the rows in arrayList. Tapping a row updates exchangeRate, the flag, the country text
     * and the amount hint, then closes the sheet. It does not recompute the receive amount, bonus
     * or total that getData set.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.viewHolder>{
        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.country_list, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // Reassigns the activity's shared hashMap field rather than a local, for the display
            // of this row.
            hashMap = arrayList.get(position);
            holder.textView.setText(hashMap.get("counName") + "(" + hashMap.get("currName") + ")");
            Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(holder.imageView);
            holder.mainItem.setOnClickListener((view1 -> {
                // Re-reads the row at the captured position at tap time, then copies its rate into
                // the activity field that any later calculation reads.
                hashMap = arrayList.get(position);
                Picasso.get().load(getString(R.string.MAIN_URL)+"TAkaPay/ExchangeRate/"+hashMap.get("img")).into(flag);
                exchangeRate=Float.parseFloat(hashMap.get("exRate"));
                countryText.setText(hashMap.get("counName") + "(" + hashMap.get("currName") + ")");
                bottomSheetDialog.dismiss();
                edInsertAmount.setHint("কত "+hashMap.get("currName")+" এর অ্যাড করবেন?");
            }));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder{
            LinearLayout mainItem;
            ImageView imageView;
            TextView textView;
            public viewHolder(@NonNull View itemView) {
                super(itemView);

                mainItem=itemView.findViewById(R.id.mainItem);
                imageView =itemView.findViewById(R.id.imageView);
                textView=itemView.findViewById(R.id.textView);
            }
        }
    }


    /**
     * Posts the request as form fields. The UTC timestamp is taken once so the body and the intent
     * passed to MainActivity carry the same value.
     */
    private void sendData(String mobNum, String amount,String nidImage,String trxid) {
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String isoString = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String url = getString(R.string.MAIN_URL) + "TAkaPay/Buissnessactive/reqOffer.php";
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Static flag set before the navigation, presumably read by code
                        // elsewhere.
                        SuccessAddMoney.TYPE = "offer";
                        Intent intent = new Intent(BuissnessSubmit.this, MainActivity.class);
                        intent.putExtra("country", countryText.getText().toString().trim());
                        intent.putExtra("amount",amount);
                        intent.putExtra("number",mobNum);
                        intent.putExtra("trxId",trxid);
                        intent.putExtra("date",isoString);
                        startActivity(intent);
                        // Fired after the navigation starts. Its result only goes to the log, so a
                        // failed notification never affects the submitted request.
                        sendNotification("বিজনেস এর জন্য রিকয়েস্ট করেছে","Number:"+mobNum+"\nAmount:"+amount,BuissnessSubmit.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ridoye",error.toString());
                progressDialog.dismiss();
                confirmButton.setClickable(true);
                Toast.makeText(BuissnessSubmit.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "insert");
                params.put("mobNum", mobNum);
                params.put("amount", amount);
                params.put("nidImage",nidImage);
                params.put("resitImage",base64_2);
                params.put("date",isoString);
                params.put("myName",sharedPreferences.getString("name",""));
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Posts a title and body to the server's notification script on a fresh request queue. Success
     * and failure are only logged, and nothing is returned to the caller.
     */
    public void sendNotification(String title, String body, Context context) {
        // PHP script URL
        String url = getString(R.string.MAIN_URL)+"TAkaPay/Firebase/firebase.php";
        // Volley request
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Handle success response
                    Log.d("Notification", "Notification sent successfully.");
                },
                error -> {
                    // Handle error response
                    Log.e("Notification Error", error.toString());
                }) {
            // The title and body become the only two form fields of the request.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("body", body);
                return params;
            }
        };
        // Add the request to the Volley queue
        Volley.newRequestQueue(context).add(request);
    }


}
