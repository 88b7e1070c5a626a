/*
 * Checks that the launcher opens MainActivity and that each of its eight buttons starts the
 * expected screen. The four wallet buttons share one screen and leave their operator name in its
 * static field.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.addmoney.BanktransferBankList;
import com.wellenor.ncmoney712.addmoney.BkashNagadActivity;
import com.wellenor.ncmoney712.addmoney.BuissnessActive;
import com.wellenor.ncmoney712.addmoney.PaybillActivity;
import com.wellenor.ncmoney712.addmoney.RemitenceActivity;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void launcherOpensHomeAndHomeOpensEveryService() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = home();

        int[] buttons = {R.id.bkashButton, R.id.nagadButton, R.id.rocketButton, R.id.upaiButton};
        String[] operators = {"bkash", "nagad", "rocket", "upai"};
        // One home screen serves every tap. open() takes each started Intent in turn, so each
        // button's start is checked on its own.
        for (int i = 0; i < buttons.length; i++) {
            open(home, buttons[i], BkashNagadActivity.class);
            assertEquals(operators[i], BkashNagadActivity.oparator);
        }
        open(home, R.id.bankButton, BanktransferBankList.class);
        open(home, R.id.billButton, PaybillActivity.class);
        open(home, R.id.remitButton, RemitenceActivity.class);
        open(home, R.id.businessButton, BuissnessActive.class);
    }
}
