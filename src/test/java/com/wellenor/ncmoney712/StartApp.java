/*
 * Seeds the app's shared preferences with a signed-in, English-language user. It then builds the
 * activity that the manifest names as launcher and prints the visible text of its window to the
 * console. The preferences are committed before the build, so they are in place when setup runs
 * create, start and resume.
 */
package com.wellenor.ncmoney712;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: `mvn -q test -Dtest=StartApp` opens the launcher activity with a signed-in user and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file name is the resource id of app_name written in decimal, not the
        // string itself, because an int plus an empty string gives its number.
        context.getSharedPreferences(R.string.app_name + "", Context.MODE_PRIVATE).edit()
                .putString("number", "01711111111").putString("name", "Rahim").putString("pin", "1234")
                .putString("pass", "secret").putString("lan", "eng").putString("country", "SAR").commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getName() + "; the screen shows:");
        print(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first walk. It prints each shown TextView, including buttons and edit fields since
     * they extend TextView, and descends into each group. Hidden branches print nothing, because
     * isShown also checks the ancestors.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
