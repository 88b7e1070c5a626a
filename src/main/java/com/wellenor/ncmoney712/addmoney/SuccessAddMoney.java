/*
 * Receipt screen that builds its text from public static fields set by the screen that started it.
 * TYPE picks the title, and each non-empty field adds one labelled line.
 */
package com.wellenor.ncmoney712.addmoney;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.wellenor.ncmoney712.R;
import com.wellenor.ncmoney712.activities.MainActivity;

public class SuccessAddMoney extends AppCompatActivity {
    public static String TYPE = "";
    /**
     * Because these are static, they keep values from any earlier flow in the same process unless
     * that flow overwrites them, and any non-empty value is printed.
     */
    public static String countryTexts, amountTexts, mobNumTexts, operNums, operTexts, trxIds, dates;
    TextView titletext, detailsText;
    CardView homeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_add_money);
        titletext = findViewById(R.id.titletext);
        detailsText = findViewById(R.id.detailsText);
        homeButton = findViewById(R.id.homeButton);

        // Any TYPE other than paybill or bank, including the empty default, gives the generic
        // title.
        if ("paybill".equals(TYPE)) {
            titletext.setText("Bill Paid");
        } else if ("bank".equals(TYPE)) {
            titletext.setText("Bank Transfer Sent");
        } else {
            titletext.setText("Request Sent");
        }

        StringBuilder details = new StringBuilder();
        addLine(details, "Type", countryTexts);
        addLine(details, "Bank", operTexts);
        addLine(details, "Account No", operNums);
        addLine(details, "Number", mobNumTexts);
        addLine(details, "Amount", amountTexts);
        addLine(details, "TrxID", trxIds);
        addLine(details, "Date", dates);
        // trim drops the newline left after the last line. With no fields set, the text is empty.
        detailsText.setText(details.toString().trim());

        homeButton.setOnClickListener(v -> {
            startActivity(new Intent(SuccessAddMoney.this, MainActivity.class));
            // Closes this screen and every one below it in the task, so Back from home does not
            // lead into the finished flow.
            finishAffinity();
        });
    }

    void addLine(StringBuilder details, String label, String value) {
        if (value != null && !value.isEmpty()) {
            details.append(label).append(": ").append(value).append("\n");
        }
    }
}
