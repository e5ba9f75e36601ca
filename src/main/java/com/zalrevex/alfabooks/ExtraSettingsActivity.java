/*
 * Runs the extra settings screen: switches for the face-down pause gesture, the sleep timer,
 * rewind arrows and reading folder names, plus a contributions panel with a rewarded ad and three
 * in-app purchases. Each switch writes both a static field and a saved value through
 * Query.saveExtra, so other screens can read the current choice from the static fields. Billing
 * starts in onCreate: once the connection is up, unacknowledged purchases are handled and product
 * details are fetched, and only then do button1 to button3 get their purchase handlers. Leaving
 * with back shows an interstitial when ads are on and a loaded ad exists; SettingsActivity is then
 * opened either from the ad's close callback or directly.
 */
package com.zalrevex.alfabooks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevex.alfabooks.utils.Animatoo;
import com.zalrevex.alfabooks.utils.AutoResizeTextView;
import com.zalrevex.alfabooks.utils.CalculateTime;
import com.zalrevex.alfabooks.utils.Query;
import com.zalrevex.alfabooks.utils.Server;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.yodo1.mas.error.Yodo1MasError;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAd;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAdListener;
import com.yodo1.mas.reward.Yodo1MasRewardAd;
import com.yodo1.mas.reward.Yodo1MasRewardAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener so the activity itself handles taps on the preset minute cells
 * in the sleep popup's table.
 */
public class ExtraSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout lin_extra_settings;
    private Button cancel_button,button0,button1,button2,button3, confirm_sleep;
    private CheckBox check_chapter_end;

    /**
     * Static so the values outlive this activity instance; onCreate and onResume read them back to
     * fill the switches and the sleep label.
     */
    public static boolean endOfChapter, sleepMode, gesturePause, setRewind, readFolderNames;

    private NumberPicker numberPicker;
    /**
     * Defaults to 30 and is fed to a NumberPicker limited to 5..60, so it is kept inside that
     * range.
     */
    public static int sleepminutes=30;

    private TextView text_sleep_after,tim5,tim10,tim20,tim30,tim40,tim50,tim60;
    private Switch switchPauseGesture, sleeper, rewindArrows, folder_names;
    private LinearLayout lin_contributions,linBT;
    private AutoResizeTextView contribute;
    private TableLayout tbl_manual;

    private ImageView detail_download,audio_mono;
    private PopupWindow mPopupSleeper;
    private PopupWindow mPopupBluetooth;
    private ViewGroup viewGroup;

    private Context context;

    private BillingClient billingClient;
    private List<String> skuList = new ArrayList<>();
    /**
     * Tracks whether an interstitial is ready; set by the interstitial listener and read again
     * from the SDK in onBackPressed.
     */
    private boolean hasAds;

    TelephonyManager tm;

    CalculateTime ct = new CalculateTime();

    /**
     * Works as a 0/1 toggle for the contributions panel; reset to 0 in each onCreate to match the
     * panel being hidden.
     */
    static int contributionsShown;
    /**
     * A single animation object reused on every fade-in; fadein sets its duration and fill-after
     * each time.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    private boolean doAdBackPressed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extra_settings);

        switchPauseGesture = (Switch) findViewById(R.id.switch_gestPause);
        sleeper = (Switch) findViewById(R.id.switch_sleep);
        rewindArrows = (Switch) findViewById(R.id.switch_move_seconds);
        lin_extra_settings = (RelativeLayout) findViewById(R.id.lin_extra_settings);
        text_sleep_after = (TextView) findViewById(R.id.text_sleep_after);
        folder_names = (Switch) findViewById(R.id.switch_read_name_folders);
        context = getApplicationContext();

        lin_contributions = (LinearLayout) findViewById(R.id.lin_contributions);
        contribute = (AutoResizeTextView) findViewById(R.id.contribute);
        button0 = (Button) findViewById(R.id.button0);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);

        linBT = (LinearLayout) findViewById(R.id.lin5);

        // Used only for getNetworkCountryIso, which is appended to statistics and payment records.
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        //nastavime povodnu hodnotu prepinacov z pamate
        switchPauseGesture.setChecked(gesturePause);
        // These run before any change listener is attached below, so restoring the stored values
        // does not save them again.
        sleeper.setChecked(sleepMode);
        rewindArrows.setChecked(setRewind);
        folder_names.setChecked(readFolderNames);

        //--------------------------------------------------------------------------------
        // Gesto Vypni/zapni zariadenie alebo prazdvizen
        switchPauseGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The gesture is saved only when a gravity sensor exists; otherwise the switch is
                // pushed back off and the flag cleared without saving. The nested
                // setChecked(false) re-enters this listener once, and it stops there because the
                // switch is already off.
                if (MainActivity.gravitySensorExists) {
                    gesturePause = isChecked;
                    Query.saveExtra(ExtraSettingsActivity.this, "facedown", gesturePause);
                } else {
                    toastMessage(getResources().getString(R.string.extra_no_gravity));
                    switchPauseGesture.setChecked(false);
                    gesturePause = false;
                }
            }
        });
        // Vypnuti spanku Vypni/zapni zariadenie po dobe
        sleeper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {

                sleepMode = isChecked;
                Query.saveExtra(ExtraSettingsActivity.this, "sleepmode",sleepMode);
                // Resets MainActivity.sleepCounter to 0 on every toggle, whether sleep mode is
                // turned on or off.
                MainActivity.sleepCounter=0;


            }
        });

        rewindArrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {

                    setRewind = isChecked;
                    Query.saveExtra(ExtraSettingsActivity.this, "rewind", setRewind);


            }
        });
        // opens the sleep timer popup
        text_sleep_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupSleeper();
            }
        });
        folder_names.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                readFolderNames = isChecked;
                Query.saveExtra(ExtraSettingsActivity.this,"foldername",readFolderNames);
            }
        });

//--------------------------------------------------------------------------------------
                                    //   Ads

        skuList = Arrays.asList("remove_ads_1", "remove_ads_2", "remove_ads_3");
        // Starts the billing connection; product buttons stay without listeners until the product
        // query succeeds.
        setupBillingClient();
        // The panel starts hidden, which is why contributionsShown is set to 0 right after.
        lin_contributions.setVisibility(View.INVISIBLE);
        contributionsShown = 0;
        contribute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 the panel fades in; at 1 its animation is cleared and it is hidden. The
                // counter then flips, 0 to 1 or 1 to 0.
                if (contributionsShown == 0) {
                    fadein(lin_contributions);
                } else {
                    lin_contributions.clearAnimation();
                    lin_contributions.setVisibility(View.INVISIBLE);
                    lin_contributions.requestLayout();
                }
                contributionsShown = 1 - contributionsShown;

            }
        });
        // When ads are already off, the contribute label shows the ad-free text on a grey border
        // instead of the normal button background.
        if(!MainActivity.ads){
            contribute.setText(getResources().getString(R.string.settings_extra_adsfree));
            contribute.setBackgroundResource(R.drawable.rounded_grey_border);
            contribute.requestLayout();
        }else {
            contribute.setBackgroundResource(R.drawable.button_background);
        }
        linBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogBluetooth();

            }
        });
//-------------------------------------------------------------------------------------
        // yodo reklamy
//-------------------------------------------------------------------------------------

        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows a rewarded ad only if one is loaded; otherwise the tap does nothing.
                if (Yodo1MasRewardAd.getInstance().isLoaded()) {
                    Yodo1MasRewardAd.getInstance().showAd(ExtraSettingsActivity.this, "Your Placement");
                }
            }
        });
        Yodo1MasRewardAd.getInstance().setAdListener(new Yodo1MasRewardAdListener() {
            @Override
            public void onRewardAdLoaded(Yodo1MasRewardAd ad) {
            }

            @Override
            public void onRewardAdFailedToLoad(Yodo1MasRewardAd ad, Yodo1MasError error) {
            }

            @Override
            public void onRewardAdOpened(Yodo1MasRewardAd ad) {

            }

            @Override
            public void onRewardAdFailedToOpen(Yodo1MasRewardAd ad, Yodo1MasError error) {
                // Reloads after a failed open so the next tap can find a loaded ad.
                ad.loadAd(ExtraSettingsActivity.this);
            }

            @Override
            public void onRewardAdClosed(Yodo1MasRewardAd ad) {
                // Reloads after each close because a shown rewarded ad cannot be shown again.
                ad.loadAd(ExtraSettingsActivity.this);
            }

            @Override
            public void onRewardAdEarned(Yodo1MasRewardAd ad) {
                // On reward, shows thanks and records a payment entry tagged "reward" with empty
                // token and date fields.
                contribute.setText(getResources().getString(R.string.settings_extra_thankyou));

                new WritePaymentInfoTask().execute("reward", "", "");

            }
        });

        // First load of the rewarded ad; later loads come from the closed and failed-to-open
        // callbacks.
        Yodo1MasRewardAd.getInstance().loadAd(this);
        Yodo1MasInterstitialAd.getInstance().setAdListener(new Yodo1MasInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(Yodo1MasInterstitialAd ad) {
                // Loaded state is mirrored here, but onBackPressed asks the SDK again before
                // showing.
                hasAds = true;

            }

            @Override
            public void onInterstitialAdFailedToLoad(Yodo1MasInterstitialAd ad, Yodo1MasError error) {
                hasAds = false;
            }

            @Override
            public void onInterstitialAdOpened(Yodo1MasInterstitialAd ad) {

                // If the book is playing locally and not through the remote player, playback is
                // paused through the service and PlayerActivity is brought forward.
                // REORDER_TO_FRONT reuses a running PlayerActivity instead of stacking a new one.
                if (MainActivity.isPlaying && !ForegroundService.isSetRemotePlayer) {
                    sendAction("music.action.pause");
                    Intent intent = new Intent(ExtraSettingsActivity.this, PlayerActivity.class);
                    intent.putExtra("bluetoothplay", "no");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }

            }

            @Override
            public void onInterstitialAdClosed(Yodo1MasInterstitialAd ad) {
                // After the interstitial closes, one statistics entry is written with the login
                // and network country, and then the settings screen opens.
                Query.writeStatistics("https://api.example/audiobooks/write", "commercial:" +1 + " " + Server.bLogin, tm.getNetworkCountryIso());
                gotoSettingActivity();


            }

            @Override
            public void onInterstitialAdFailedToOpen(Yodo1MasInterstitialAd ad, Yodo1MasError error) {

            }
        });

        // Loads the interstitial early so it can be ready by the time the user presses back.
        Yodo1MasInterstitialAd.getInstance().loadAd(this);




        Log.d("PlayerActivity", "ads are ............" + MainActivity.ads);


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; the navigation below still starts SettingsActivity
        // either right away or from the interstitial's close callback.
        super.onBackPressed();
        if(MainActivity.ads){
            // Asks the SDK directly instead of trusting the field, since loading state can change
            // after the callbacks fire.
            hasAds = Yodo1MasInterstitialAd.getInstance().isLoaded();
            if(hasAds){
                Yodo1MasInterstitialAd.getInstance().showAd(this,"Extras");
                Log.d("loadedad", "hasAD Extra");

            }else {
                // The "X" after the count marks the case where ads were due but none was loaded.
                Query.writeStatistics("https://api.example/audiobooks/write", "commercial:" +1 + "X " + Server.bLogin, tm.getNetworkCountryIso());
                Log.d("loadedad", "hasAD ----NO");
                gotoSettingActivity();
            }
        }else {
            gotoSettingActivity();
        }

    }

    /**
     * Opens SettingsActivity with a plain intent, without flags or extras.
     */
    private void gotoSettingActivity() {
        Intent intent = new Intent(ExtraSettingsActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The chapter text appears only when sleep mode and end-of-chapter are both set; otherwise
        // the label reads the sleep text, the minutes and the minutes word, for example with the
        // value 30.
        if (sleepMode && endOfChapter) {
            text_sleep_after.setText(getResources().getString(R.string.extra_sleep_chapter));

        } else {
            text_sleep_after.setText(getResources().getString(R.string.extra_sleep) +" "+ sleepminutes + " " + getResources().getString(R.string.extra_sleep_minutes));
        }
    }
//--------------------------------------------------------------------------------------
    //OKNO nastavenie casu do kedy pocuvaju a user

    private void popupSleeper() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is owned by the PopupWindow, not by the
        // activity layout.
        final View popupView = inflater.inflate(R.layout.popup_sleepmode, null);

        // Passing true makes the popup focusable, so it takes key input and back dismisses it.
        mPopupSleeper = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupSleeper.setElevation(5.0f);
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        // Converts 300 dp to pixels with rounding: at density 2.0 it gives 600.5, which truncates
        // to 600.
        int height = (int) (300 * density + 0.5f);
        mPopupSleeper.setHeight(height);
        // Showing is deferred with post so it runs once the anchor layout's message queue is
        // processed and the anchor is attached to a window.
        lin_extra_settings.post(new Runnable() {
            @Override
            public void run() {

                mPopupSleeper.showAtLocation(lin_extra_settings, Gravity.CENTER, 0, 0);

                // Fields are reassigned on each open, so onClick and the confirm handler always
                // work on the views of the newest popup.
                numberPicker = (NumberPicker) popupView.findViewById(R.id.numberPicker);
                check_chapter_end = (CheckBox) popupView.findViewById(R.id.checkBox_fnish_chapter);
                confirm_sleep = (Button) popupView.findViewById(R.id.confirm_sleep);
                tim5 = (TextView) popupView.findViewById(R.id.tim5);
                tim10 = (TextView) popupView.findViewById(R.id.tim10);
                tim20 = (TextView) popupView.findViewById(R.id.tim20);
                tim30 = (TextView) popupView.findViewById(R.id.tim30);
                tim40 = (TextView) popupView.findViewById(R.id.tim40);
                tim50 = (TextView) popupView.findViewById(R.id.tim50);
                tim60 = (TextView) popupView.findViewById(R.id.tim60);

                tbl_manual = (TableLayout) popupView.findViewById(R.id.tbl_manual);

                // The picker range 5..60 bounds every value that confirm can store in
                // sleepminutes.
                numberPicker.setMinValue(5);
                numberPicker.setMaxValue(60);
                numberPicker.setValue(sleepminutes);
                check_chapter_end.setChecked(endOfChapter);

                confirm_sleep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Confirm copies the picker and checkbox into the static fields, updates
                        // the label, then saves the chapter flag with saveExtra and the minutes as
                        // text, for example "45", with saveTxtfile.
                        sleepminutes = numberPicker.getValue();
                        endOfChapter = check_chapter_end.isChecked();

                        if (endOfChapter) {
                            text_sleep_after.setText(getResources().getString(R.string.extra_sleep_chapter));

                        } else {
                            text_sleep_after.setText(getResources().getString(R.string.extra_sleep) +" "+ sleepminutes + " " + getResources().getString(R.string.extra_sleep_minutes));
                        }

                        text_sleep_after.requestLayout();
                        Query.saveExtra(ExtraSettingsActivity.this, "endChapter", endOfChapter);
                        mPopupSleeper.dismiss();
                        Query.saveTxtfile(ExtraSettingsActivity.this, "sleepminutes", String.valueOf(sleepminutes));
                    }
                });

                // Any change of the chapter checkbox clears the highlight from every preset cell.
                check_chapter_end.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        for (TextView textView : getAllTextViews(tbl_manual)) {
                            textView.setBackgroundColor(Color.BLACK);
                        }
                    }
                });

                // Each TextView in the table, found recursively, sends its taps to this activity's
                // onClick.
                for (TextView textView : getAllTextViews(tbl_manual)) {
                    textView.setOnClickListener(ExtraSettingsActivity.this);
                }

            }
        });

    }


    /**
     * Shows an options popup with three actions: open accessibility settings, open the current
     * book's detail screen, or cancel.
     */
    private void openDialogBluetooth() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_bluetooth_option, null);
        mPopupBluetooth = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupBluetooth.setElevation(5.0f);
        lin_extra_settings.post(new Runnable() {
            @Override
            public void run() {

                mPopupBluetooth.showAtLocation(lin_extra_settings, Gravity.CENTER, 0, 0);
                detail_download = (ImageView) popupView.findViewById(R.id.bt_download);
                audio_mono = (ImageView) popupView.findViewById(R.id.bt_mono);
                cancel_button = (Button) popupView.findViewById(R.id.cancel_button);

                audio_mono.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(intent);
                        mPopupBluetooth.dismiss();
                    }
                });
                detail_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Acts only when a book is loaded (id above 0); otherwise the popup stays
                        // open and nothing happens.
                        if ( PlayerActivity.static_bookid > 0) {
                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtra("bookId", PlayerActivity.static_bookid);

                            // For single-file books the file name serves as the title; otherwise
                            // the name is looked up in the database by id.
                            if (MainActivity.booksAreSingleFile) {
                                intent.putExtra("bookTitleAuthor", PlayerActivity.actual_file);
                            } else {
                                intent.putExtra("bookTitleAuthor", MainActivity.db.getBookNameFromId(PlayerActivity.static_bookid));
                            }
                            startActivity(intent);
                            Animatoo.animateFade(ExtraSettingsActivity.this);
                            mPopupBluetooth.dismiss();
                        }

                    }
                });

                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupBluetooth.dismiss();

                    }
                });

            }
        });
    }


    @Override
    public void onClick(View v) {
        // The cast holds because this listener is attached only to TextViews from getAllTextViews.
        TextView clickedView = (TextView) v;

        endOfChapter = false;
        // Unchecking here fires the checkbox listener, which blackens every cell; the clicked cell
        // is turned green after that so its highlight stays.
        check_chapter_end.setChecked(false);
        clickedView.setBackgroundColor(getColor(R.color.buttongreen));
        for (TextView textView : getAllTextViews(tbl_manual)) {
            if (textView != clickedView) {
                textView.setBackgroundColor(Color.BLACK);
            }
        }


        // The cell text must be a plain integer, for example "20" sets the picker to 20; any other
        // text makes parseInt throw.
        numberPicker.setValue(Integer.parseInt(clickedView.getText().toString()));
    }


    /**
     * Walks the group depth-first in child order and flattens nested groups into one list.
     * Subclasses of TextView such as Button or CheckBox are included too, and an empty group gives
     * an empty list.
     */
    private static List<TextView> getAllTextViews(ViewGroup viewGroup) {

        List<TextView> textViews = new ArrayList<TextView>();
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {

            View nextChild = viewGroup.getChildAt(i);
            if (nextChild instanceof TextView) {
                textViews.add((TextView) nextChild);
            } else if (nextChild instanceof ViewGroup) {
                textViews.addAll(getAllTextViews((ViewGroup) nextChild));
            }
        }
        return textViews;
    }

    public void toastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    //--------------------------------------------------------------------------------------------------
    // ADS


    private void setupBillingClient() {

        // Pending purchases are enabled; the listener receives results of launchBillingFlow and
        // passes each purchase on only when the code is OK and the list is not null.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                })
                .build();

        establishConnection();

    }

    /**
     * On a successful setup it handles owned purchases and then loads products; on disconnect it
     * calls itself again right away to reconnect.
     */
    void establishConnection(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkPurchases();
                    showProducts();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                establishConnection();
            }
        });
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged reach handlePurchase, which
     * checks the state again.
     */
    void checkPurchases(){
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        for (Purchase purchase:purchases) {
                            if(purchase.getPurchaseState() ==
                                    Purchase.PurchaseState.PURCHASED){
                                if(!purchase.isAcknowledged()){
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds one INAPP query entry per id in skuList and asks for all of their details in a single
     * request.
     */
    void showProducts(){

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String product: skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {

                // button1, button2 and button3 buy the first, second and third entries of the
                // returned list, by index.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchPurchaseFlow(productDetailsList.get(0));
                        }
                    });
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchPurchaseFlow(productDetailsList.get(1));
                        }
                    });
                    button3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchPurchaseFlow(productDetailsList.get(2));
                        }
                    });
                }
            }
        });

    }

    /**
     * Wraps one product into the flow parameters; the outcome arrives in the purchases listener
     * set in setupBillingClient.
     */
    void launchPurchaseFlow(ProductDetails productDetails){
        ImmutableList<BillingFlowParams.ProductDetailsParams> product = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(product)
                .build();
        billingClient.launchBillingFlow(ExtraSettingsActivity.this, billingFlowParams);
    }

    void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED, such as pending, is ignored and left for a later call.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Only an OK acknowledgement turns ads off, marks the user as a payer and swaps the
            // contributions panel for the ad-free label.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    MainActivity.ads = false;
                    MainActivity.payer = true;
                    Log.d("PlayerActivity", "Purchase Realizes: ads= false");

                    lin_contributions.clearAnimation();
                    lin_contributions.setVisibility(View.INVISIBLE);
                    lin_contributions.requestLayout();
                    contribute.setText(getResources().getString(R.string.settings_extra_adsfree));
                    contribute.setBackgroundResource(R.drawable.rounded_grey_border);
                    contribute.requestLayout();

                }
            });

            // The payment record below is written whether or not the acknowledgement later
            // succeeds.
            String purchaseToken = purchase.getPurchaseToken();
            long purcheseTime = purchase.getPurchaseTime();
            String purcheseOrder = purchase.getOrderId();


            Log.d("PlayerActivity", "Purchase Time: " + purcheseTime);
            Log.d("PlayerActivity", "Purchase OrderID: " + purcheseOrder);


            // Formats the purchase time as day, month and four-digit year joined by underscores.
            String date = DateFormat.format("dd_MM_yyyy", new Date(purcheseTime)).toString();

            new WritePaymentInfoTask().execute(purcheseOrder, purchaseToken, date);

        }


    }
    private void fadein(LinearLayout linearLayout) {

        // Runs a one-second fade; fill-after keeps the panel at full opacity once the fade ends.
        fadeIn.setDuration(1000);
        linearLayout.startAnimation(fadeIn);
        fadeIn.setFillAfter(true);
    }

    /**
     * Wraps the action in a PendingIntent for ForegroundService and fires it right away.
     */
    private void sendAction(String action) {

        Intent i = new Intent(context, ForegroundService.class);
        i.setAction(action);

        int pendingIntentFlag;
        // From Android 12 on, a mutability flag is required, so FLAG_IMMUTABLE is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingI = PendingIntent.getService(context, 0, i, pendingIntentFlag);
        try {
            pendingI.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        Log.d("PlayerActivity", "SENT ACTION:" + action);
    }

    /**
     * Sends a payment record off the main thread: an order id or tag, a token and a date, plus the
     * login joined to the country code.
     */
    private class WritePaymentInfoTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... params) {

            // Parsing and rebuilding leaves the URL string as it is.
            String url = Uri.parse("https://api.example/audiobooks/payments")
                    .buildUpon()
                    .toString();
            return Query.writePayment(url, (String) params[0], (String) params[1], (String) params[2], Server.bLogin + "_" + tm.getNetworkCountryIso(), 1);
        }

        @Override
        protected void onPostExecute(String result) {
            result.equals("OK");
        }
    }
}
