/*
 * Shows the tile grid and turns a tapped position into a result for the calling activity.
 * Positions 0 and 1 only return a create-new or saved-project code. Every other position first
 * stores a preset width and height in the static currWidth/currHeight, writes two preference flags
 * and returns the social-media code. Pressing back returns a no-action code. On creation it also
 * asks the review service for a ReviewInfo and keeps it in reviewInfo.
 */
package com.ixritec.imageartlab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ScreenDimension extends AppCompatActivity {


    /**
     * These are static, so the chosen size outlives this activity instance. It keeps its last
     * stored value until another size tile is tapped.
     */
    public static int currHeight =1280; // just a default val

    public static int currWidth =1280; // just a default val

    GridView gridView;

    public ReviewManager manager;
    public ReviewInfo reviewInfo;

    LinearLayout custom;
    ImageView ivShare, ivFeedBack, ivRateUs;
    LinearLayout a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11;
    Activity activity;

    int aspectX = 1;
    int aspectY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dimension);

        gridView = findViewById(R.id.gridview);
        gridView.setAdapter(new MyAdapter(this));
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The request completes asynchronously, so reviewInfo stays null until it succeeds. On
        // failure only a toast is shown.
        manager = ReviewManagerFactory.create(ScreenDimension.this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                } else {
                    Toast.makeText(getApplicationContext() ,"There Was Some Error While Access Info",Toast.LENGTH_SHORT).show();
                }
            }
        });

        activity= this;
        // grid view item click listener
        gridView.setOnItemClickListener((parent, view, position, id)
                -> {

            // Every case from 2 to 11 and the default assign both values, so these starting values
            // never reach setSize. Cases 0 and 1 return before it and leave the stored size
            // unchanged.
            int w1= currWidth ,h1=currHeight; // some dummy initialization

            // Positions follow MyAdapter's insertion order, and with its twelve items the default
            // is never reached. For example, position 3 gives 1280 by 720 and position 9 gives 236
            // wide by 500 high.
            switch (position) {
                case 0:
                    // custom resolution;
                    Intent resultIntent = new Intent();
                    setResult(MainActivity.ACTIVITY_RESULT_FOR_CREATE_NEW, resultIntent);
                    finish();
                    return ;


                case 1:
                    // saved projects
                    Intent resultIntent1 = new Intent();
                    setResult(MainActivity.ACTIVITY_RESULT_FOR_SAVED_PROJECT, resultIntent1);
                    finish();
                    return ;


                case 2:
                    w1=851;
                    h1=315;
                    break;

                case 3:
                    h1 = 720;
                    w1 = 1280;
                    break;
                case 4:
                    w1 = 2560;
                    h1 = 1440;
                    break;

                // Positions 5 and 10 share the square 1080 by 1080 size.
                case 5:
                case 10:
                    w1 = 1080;
                    h1 = 1080;
                    break;

                case 6:
                    h1 = 608;
                    w1 = 1080;
                    break;
                case 7:
                    w1 = 1500;
                    h1 = 500;
                    break;

                case 8:

                    w1 = 1400;
                    h1 = 425;
                    break;
                case 9:
                    h1 = 500;
                    w1 = 236;
                    break;



                case 11:
                    h1 = 1920;
                    w1 = 1080;
                    break;
                default:
                    h1=1280;
                    w1=1280;
            }

            // The size is stored before finish(), so it is already set when the caller receives
            // the social-media result.
            setSize(w1, h1);

            Intent resultIntent1 = new Intent();
            setResult(MainActivity.ACTIVITY_RESULT_FOR_SOCIAL_MEDIA, resultIntent1);

            // commit() writes synchronously, so both flags are saved before finish() runs.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("locked",true).commit();

            SharedPreferences.Editor editor = getSharedPreferences("hasRunBefore_appIntro", MODE_PRIVATE).edit();
            editor.putBoolean("hasRun_appIntro", true);
            editor.commit();

            finish();


        });



    }

    /**
     * Overwrites the shared static size with no range check, so any values are kept exactly as
     * given.
     */
    public void setSize(int w, int h) {

        currWidth = w;
        currHeight = h;

    }


    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed() finishes the activity, otherwise the
        // caller would not receive this code.
        Intent resultIntent = new Intent();
        setResult(MainActivity.ACTIVITY_RESULT_NO_ACTION, resultIntent);
        super.onBackPressed();
    }

}
