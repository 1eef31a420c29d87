/*
 * Home menu screen whose create, saved and template cards each open MainActivity with a FOR extra
 * of CREATE, SAVED or TEMPLATE, while the other three cards start rate, share or feedback intents.
 * When the stored API settings enable menu-screen ads, an interstitial load begins one second
 * after creation and the ad is shown as soon as it loads. Back needs two presses within two
 * seconds to leave, tracked by a flag that a delayed task resets.
 */
package com.ixritec.imageartlab;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.ixritec.imageartlab.utilities.PreferencesUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dalvik.system.ZipPathValidator;

public class ActSelectionMain extends AppCompatActivity {

    CardView cardView_create, cardView_template, cardView_saved, cardView_rate_us, cardView_share, cardView_feedback;
    /**
     * Set by the first back press and cleared 2000 ms later; while it is true, the next back press
     * finishes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Extra key put on every MainActivity intent started here, with the three VALUE_FOR_ strings
     * below as its values.
     */
    public static String KEY_FOR = "FOR";
    public static String VALUE_FOR_CREATE = "CREATE";
    public static String VALUE_FOR_SAVED = "SAVED";
    public static String VALUE_FOR_TEMPLATE = "TEMPLATE";
    PreferencesUtility preferencesUtility;

    /**
     * Set when a load succeeds and reset to null when one fails; showInterstitial shows it only
     * when it is non-null.
     */
    private InterstitialAd mInterstitialAd;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_main);


        // On API 34 and later, clears the process-wide ZipPathValidator callback before the rest
        // of setup runs.
        if (Build.VERSION.SDK_INT >= 34) {
            ZipPathValidator.clearCallback();
        }
        preferencesUtility = PreferencesUtility.getInstance(this);

        cardView_create = findViewById(R.id.card_create);
        cardView_template = findViewById(R.id.card_template);
        cardView_saved = findViewById(R.id.card_saved);
        cardView_rate_us = findViewById(R.id.card_rate_us);
        cardView_share = findViewById(R.id.card_share);
        cardView_feedback = findViewById(R.id.card_feedback);

        cardView_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActSelectionMain.this, MainActivity.class);
                intent.putExtra(KEY_FOR, VALUE_FOR_CREATE);
                startActivity(intent);
            }
        });


        cardView_saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ActSelectionMain.this, MainActivity.class);
                intent.putExtra(KEY_FOR, VALUE_FOR_SAVED);
                startActivity(intent);

            }
        });

        // Returning true consumes the long press, so a long press on the saved card does nothing
        // and does not also trigger its click.
        cardView_saved.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        cardView_template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActSelectionMain.this, MainActivity.class);
                intent.putExtra(KEY_FOR, VALUE_FOR_TEMPLATE);

                startActivity(intent);
            }
        });


        cardView_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               RateUs();
            }
        });

        cardView_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIt();
            }
        });

        cardView_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback only goes ahead with a network connection; the device name from Utils
                // is passed on to be placed in the email body.
                if (Utils.isNetworkAvailable(ActSelectionMain.this)) {
                    sendMessage(Utils.getDeviceName());
                } else {
                    Utils.msg(ActSelectionMain.this, getString(R.string.error_no_internet));
                }
            }
        });

        // Whether to load an ad comes from the API version settings held in preferences; the
        // no-argument Handler posts to this thread's looper, so loadAds runs on the main thread
        // 1000 ms later.
        if (preferencesUtility.getApiVersion().getMenuscreen_ads())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAds();
                }
            },1000);
    }


    /**
     * Shares a plain-text Play Store link built from this app's package name through a system
     * chooser titled Share App.
     */
    public void shareIt() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Check out the App at:   " + "https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(intent, "Share App"));
    }

    /**
     * Any Throwable raised while building or starting the email intent is caught and shown as a
     * short error toast instead.
     */
    public void sendMessage(String deviceInfo) {
        try {
            composeEmail(new String[]{"feedback@mail.example"}, "Feedback For Pixel Art", deviceInfo);
        } catch (Throwable th) {
            Toast.makeText(this, getString(R.string.email_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void composeEmail(String[] addresses, String subject, String deviceInfo) {

        // ACTION_SENDTO with a mailto: URI limits handlers to email apps; the resolveActivity
        // check means the activity is started only when such an app exists, otherwise a toast
        // explains that none is installed.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "Feedback (bug) : " + "\n-\n\n\n\nDevice info (don't remove) : " + deviceInfo);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
        }
    }

    public void RateUs() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void onBackPressed() {
        // Second press inside the two-second window: hand off to the default back handling and
        // stop.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }


    /**
     * Loads an interstitial for the menu ad unit id from string resources; on success it is stored
     * and shown at once, on failure the error message is logged and the stored ad is cleared.
     */
    public void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.admob_interstitial_menu), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("TAG", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shows the stored ad on this activity if one is loaded, otherwise only logs that it was not
     * ready.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }
}
