/*
 * Home screen with eight service buttons. The four mobile-wallet buttons all open
 * BkashNagadActivity and tell it apart only through its static oparator field, which is written
 * just before the start, because the Intent carries no extras. The bank, bill, remittance and
 * business buttons each open their own screen directly.
 */
package com.wellenor.ncmoney712.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellenor.ncmoney712.R;
import com.wellenor.ncmoney712.addmoney.BanktransferBankList;
import com.wellenor.ncmoney712.addmoney.BkashNagadActivity;
import com.wellenor.ncmoney712.addmoney.BuissnessActive;
import com.wellenor.ncmoney712.addmoney.PaybillActivity;
import com.wellenor.ncmoney712.addmoney.RemitenceActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.bkashButton).setOnClickListener(v -> openOperator("bkash"));
        findViewById(R.id.nagadButton).setOnClickListener(v -> openOperator("nagad"));
        findViewById(R.id.rocketButton).setOnClickListener(v -> openOperator("rocket"));
        findViewById(R.id.upaiButton).setOnClickListener(v -> openOperator("upai"));
        findViewById(R.id.bankButton).setOnClickListener(v -> open(BanktransferBankList.class));
        findViewById(R.id.billButton).setOnClickListener(v -> open(PaybillActivity.class));
        findViewById(R.id.remitButton).setOnClickListener(v -> open(RemitenceActivity.class));
        findViewById(R.id.businessButton).setOnClickListener(v -> open(BuissnessActive.class));
    }

    /**
     * Sets the shared static field before starting the screen, since the plain Intent built by
     * open carries nothing. Each later wallet tap overwrites the value.
     */
    void openOperator(String operator) {
        BkashNagadActivity.oparator = operator;
        open(BkashNagadActivity.class);
    }

    void open(Class<?> screen) {
        startActivity(new Intent(MainActivity.this, screen));
    }
}
