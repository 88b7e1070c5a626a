/*
 * Covers the business offer flow: the package list, the submit screen's exchange-rate figures, the
 * country dialog, photo capture from camera and gallery, the receipt upload and the request sent
 * to the server. It also covers a failing submit and a failing rate load. Camera and file access
 * work by registering a camera activity and the app's FileProvider in Robolectric.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.wellenor.ncmoney712.activities.MainActivity;
import com.wellenor.ncmoney712.addmoney.BuissnessActive;
import com.wellenor.ncmoney712.addmoney.BuissnessSubmit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;

/**
 * NATIVE graphics give bitmaps real pixels, so compress writes genuine PNG and JPEG bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessTest extends AppTestBase {

    /**
     * A first tap on row 1 checks the rows' image markers: row 0 shows its image and row 1 hides
     * it. That tap's started screen is discarded, so next() sees only the one from tapping the
     * requested row.
     */
    private BuissnessSubmit openPackage(int row) {
        BuissnessActive packages = open(home(), R.id.businessButton, BuissnessActive.class);
        RecyclerView list = packages.findViewById(R.id.recyclerView);
        tapRow(list, 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageView).getVisibility());
        shadowOf(packages).getNextStartedActivity();
        list.getChildAt(row).performClick();
        return next(packages, BuissnessSubmit.class);
    }

    @Test
    public void packageListOpensTheChosenPackage() {
        BuissnessSubmit submit = openPackage(1);
        // Row 1 is the Silver package, with title and subtitle on two lines, a 500 add-money
        // amount and a 3 months tenure.
        assertEquals("Silver\nStarter offer", ((TextView) submit.findViewById(R.id.titletext)).getText().toString());
        assertEquals("500 রিয়াল অ্যাড মানি করতে হবে", ((TextView) submit.findViewById(R.id.amountText)).getText().toString());
        assertEquals("মেয়াদঃ 3 months", ((TextView) submit.findViewById(R.id.tenureText)).getText().toString());
    }

    /**
     * Writes a one-colour 1600×1200 PNG to the cache and returns a file Uri, as a gallery pick
     * would supply.
     */
    private Uri imageFile(String name, int color) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            image(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Takes the Intent the screen started for a result, checks that it is ACTION_PICK, and answers
     * it with the given image as a gallery app would.
     */
    private static void pickFromGallery(Activity screen, Uri image) {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void offerAppliesTheCountryRateAndSendsPhotoAndReceipt() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        BuissnessSubmit submit = openPackage(0);
        EditText total = submit.findViewById(R.id.edTotal);
        waitFor(() -> total.getText().length() > 0);
        // The country follows the "SAR" value written by signIn.
        assertEquals("Saudi Arabia(Riyal)", ((TextView) submit.findViewById(R.id.countryText)).getText().toString());
        assertEquals("1000", ((EditText) submit.findViewById(R.id.edInsertAmount)).getText().toString());
        // The figures tie together: 32500.0 is received for 1000 inserted, 1625.0 is 5% of
        // 32500.0, and the total is 32500.0 + 1625.0 = 34125.0, which is also the amount sent
        // later.
        assertEquals("32500.0", ((EditText) submit.findViewById(R.id.edReceiveAmount)).getText().toString());
        assertEquals("Bonus: 50 = 1625.0", ((EditText) submit.findViewById(R.id.edCommission)).getText().toString());
        assertEquals("Total: 34125.0", total.getText().toString());

        submit.findViewById(R.id.countryButton).performClick();
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recylerView)).getAdapter().getItemCount());

        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture Intent resolves.
        // The FileProvider declared under packageName + ".provider" is created so the output Uri
        // can be opened for writing.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, captures);
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager()
                .resolveContentProvider(context.getPackageName() + ".provider", PackageManager.GET_META_DATA));
        submit.findViewById(R.id.photoButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camaraButton).performClick();
        Intent capture = shadowOf(submit).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera: it writes a JPEG to the Uri the screen passed as EXTRA_OUTPUT, then
        // returns RESULT_OK with no data, so the screen must read the photo from that Uri.
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            image(0xFF33AA66).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(submit).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView photo = submit.findViewById(R.id.imageView);
        Drawable taken = photo.getDrawable();
        assertNotNull(taken);
        // Once a photo is set, the photo button is hidden. performClick below still works on the
        // hidden view.
        assertEquals(View.GONE, submit.findViewById(R.id.photoButton).getVisibility());

        submit.findViewById(R.id.photoButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallarybutton).performClick();
        pickFromGallery(submit, imageFile("photo.png", 0xFF3366CC));
        // A gallery pick replaces the camera photo with a new drawable.
        assertNotSame(taken, photo.getDrawable());

        submit.findViewById(R.id.resitUpload).performClick();
        pickFromGallery(submit, imageFile("receipt.png", 0xFFCC3333));
        submit.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null);
        next(submit, MainActivity.class);

        Map<String, String> offer = stub.records("Buissnessactive/reqOffer.php").get(0);
        assertEquals(USER, offer.get("mobNum"));
        assertEquals("34125.0", offer.get("amount"));
        // The receipt image travels as Base64, and 0xFF 0xD8 is the JPEG start marker. So the PNG
        // that was picked arrived re-encoded as JPEG.
        byte[] receipt = Base64.getDecoder().decode(offer.get("resitImage"));
        assertEquals(0xFF, receipt[0] & 0xFF);
        assertEquals(0xD8, receipt[1] & 0xFF);
        waitFor(() -> stub.notices().size() == 1);
    }

    @Test
    public void offerNeedsAReceiptAndAFailedSubmitIsNotTakenForSuccess() throws IOException {
        // Makes the submit endpoint fail before the screen opens.
        stub.fail("Buissnessactive/reqOffer.php");
        BuissnessSubmit submit = openPackage(0);
        EditText total = submit.findViewById(R.id.edTotal);
        waitFor(() -> total.getText().length() > 0);
        View confirm = submit.findViewById(R.id.confirmButton);
        // Confirming without a receipt leaves the button clickable.
        confirm.performClick();
        assertTrue(confirm.isClickable());

        submit.findViewById(R.id.resitUpload).performClick();
        pickFromGallery(submit, imageFile("receipt.png", 0xFFCC3333));
        // Clears the starts left over from opening screens and the gallery pick, so the null check
        // below sees only what the failed submit started.
        shadowOf(submit).clearNextStartedActivities();
        confirm.performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertNull(shadowOf(submit).getNextStartedActivity());
        // A failed submit must leave the button usable and send no notification.
        assertTrue(confirm.isClickable());
        assertTrue(stub.notices().isEmpty());
    }

    @Test
    public void failedRatesLoadEndsTheWait() {
        // With the exchange-rate call failing, the loading dialog must still close.
        stub.fail("ExchangeRate/getExchange.php");
        openPackage(0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
