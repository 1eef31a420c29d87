package com.ixritec.imageartlab;

import android.content.Intent;
import android.os.Bundle;

/**
 * The editor. The menu opens it with ActSelectionMain.KEY_FOR; in CREATE mode it first asks
 * ScreenDimension for the canvas size, which answers with one of the ACTIVITY_RESULT_* codes.
 */
public class MainActivity extends BaseActivity {

    public static final int ACTIVITY_RESULT_FOR_CREATE_NEW = 101;
    public static final int ACTIVITY_RESULT_FOR_SAVED_PROJECT = 102;
    public static final int ACTIVITY_RESULT_FOR_SOCIAL_MEDIA = 103;
    public static final int ACTIVITY_RESULT_NO_ACTION = 104;

    static final int REQUEST_SCREEN_DIMENSION = 201;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String openFor = getIntent().getStringExtra(ActSelectionMain.KEY_FOR);
        if (savedInstanceState == null && ActSelectionMain.VALUE_FOR_CREATE.equals(openFor)) {
            startActivityForResult(new Intent(this, ScreenDimension.class), REQUEST_SCREEN_DIMENSION);
        }
    }
}
