/*
 * Starts the app: it loads or seeds small text-file settings into public static flags, records
 * whether a gravity sensor exists, creates the shared database helper, starts Play Billing, and
 * then opens PlayerActivity. Other screens read these statics directly, for example the book list
 * adapter, so they are set before the player is launched. Purchases go through handlePurchase,
 * which sets the ad and payer flags locally and then asks a remote endpoint to confirm the order
 * in a background task whose answer can change the same flags again.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevex.alfabooks.utils.Installation;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private SensorManager mSensorManager;
    private Sensor mGravitySensor;

    private String LOG_TAG = "PlayerActivity";

    public static String did;
    /**
     * Computed once when the class loads; the adapter strips this prefix from local book paths.
     */
    public static final String bBaseDownloadFolderPhone = getDownloadFolder();

    /**
     * Process-wide flags with these defaults at each process start; onCreate and the billing code
     * overwrite some of them.
     */
    public static boolean isSynology = true;
    public static boolean gravitySensorExists = true;
    public static boolean screenlocked = false;
    public static boolean isLogged = false;
    public static boolean booksAreSingleFile = false;
    public static boolean isPlaying = false;
    public static int sleepCounter = 0;
    public static boolean payer = false;

    public static boolean ads = true;

    public static AudioManager mAudioManager;

    public static DatabaseHelper db;

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Installation.id(getApplicationContext());

        // A null read counts as a missing setting, and the default is written so later launches
        // find it. When the screen file exists its value is not read here, so screenlocked keeps
        // its default.
        if (Query.readfromTxt(this, "screen") != null) {
        } else {
            //if doesn't exists create txt file
            Query.saveTxtfile(this, "screen", "off");
            screenlocked = false;
        }

        if (Query.readfromTxt(this, "sleepminutes") != null) {
            // The stored text must be a decimal integer, since parseInt throws on anything else.
            ExtraSettingsActivity.sleepminutes = Integer.parseInt(Query.readfromTxt(this, "sleepminutes"));
        } else {
            //if doesn't exists create txt file
            Query.saveTxtfile(this, "sleepminutes", String.valueOf(ExtraSettingsActivity.sleepminutes));
        }

        // Get an instance of the sensor service, and use that to get an instance of
        // a particular sensor.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks this sensor type, which is how its
        // absence is detected.
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (mGravitySensor == null) {
            Log.w(LOG_TAG, "Device has no gravity sensor");
            gravitySensorExists = false;
        }

        //Check if exists a config file for single files
        if (Query.readfromTxt(this, "singleFileBooks") != null) {
            // Only the exact text yes turns single-file mode on; a missing file writes no and
            // leaves the flag at its default of false.
            if (Query.readfromTxt(this, "singleFileBooks").equals("yes")) {
                booksAreSingleFile = true;
            } else {
                booksAreSingleFile = false;
            }
        } else {
            Query.saveTxtfile(this, "singleFileBooks", "no");
        }

        //Check if exists a Config to select server
        if (Query.readfromTxt(this, "serveron") != null) {
            // Same pattern, but a missing setting defaults to yes, so the adapter builds names
            // from the server base folder unless this is turned off.
            if (Query.readfromTxt(this, "serveron").equals("yes")) {
                isSynology = true;
            } else {
                isSynology = false;
            }
        } else {
            Query.saveTxtfile(this, "serveron", "yes");
            isSynology = true;
        }

        // Created before PlayerActivity starts, because other screens call this static helper
        // directly.
        db = new DatabaseHelper(getApplicationContext());

        setupBillingClient();

        //Go to Audiobooks directly
        Intent nextScreen = new Intent(getApplicationContext(), PlayerActivity.class);
        startActivity(nextScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * From Android 10 (API 29) the public Audiobooks directory is used; older versions use an
     * Audiobooks subfolder inside Downloads.
     */
    private static String getDownloadFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_AUDIOBOOKS).getAbsolutePath();
        } else {
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Audiobooks";
        }
    }

    private void setupBillingClient() {
        // Purchase updates from this listener and owned purchases found at connection time both go
        // through handlePurchase.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    }
                }).build();

        establishConnection();
    }

    /**
     * A successful setup queries in-app purchases already owned, so a paying user is recognised on
     * each launch. A dropped connection starts a new attempt at once, with no delay or retry
     * limit.
     */
    void establishConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                for (Purchase purchase : list) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                establishConnection();
            }
        });
    }

    /**
     * A PURCHASED purchase whose productId starts with remove turns ads off and marks a payer; a
     * JSON error is only logged. The server check still runs for every purchase passed in,
     * whatever its state or product.
     */
    private void handlePurchase(Purchase purchase) {

        try {

            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && jsonObject.has("productId") && jsonObject.getString("productId").startsWith("remove")) {
                ads = false;
                payer = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new VerifyPaymentInfoTask().execute(purchase.getOrderId());

    }

    /**
     * Sends the order id to the verification endpoint off the main thread and applies the reply on
     * the main thread.
     */
    private class VerifyPaymentInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... ids) {

            Uri builtUri = Uri.parse("https://audiobooks-api.example/audiobooks/verifypayment").buildUpon()
                    .build();

            Log.d(LOG_TAG, "verify:" + ids[0]);
            return Query.writePayment(builtUri.toString(), ids[0], "", "", Server.bLogin, 1);
        }

        @Override
        protected void onPostExecute(final String result) {
            // Only 1 and 0 are acted on: 1 removes ads and marks a payer, 0 turns ads back on
            // without clearing payer, and any other reply leaves both flags unchanged.
            if (result.equals("1")) {
                ads = false;
                payer = true;
            }
            if (result.equals("0")) {
                ads = true;
            }
            Log.d(LOG_TAG, "verify:" + result + " " + ads);
        }
    }

    public void toastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

}
