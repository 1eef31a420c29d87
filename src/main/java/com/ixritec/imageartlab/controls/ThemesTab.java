/*
 * Fills the themes tab with a button that opens the project browser and a row of preset thumbnails
 * taken from the app's bundled assets. updateAssetPresets lists the "presets" asset folder and
 * decodes each preset's caved.jpg on a background thread. It then posts each thumbnail to the main
 * thread, and tapping a thumbnail asks the attached MainActivity to load that preset's folder.
 * callback is set in onAttach and cleared in onDetach, while rootView and cancelled follow the
 * view's creation and destruction. Directory helpers check folders for subdirectories and for
 * project folders that hold a data.plab file and are not marked deleted.
 */
package com.ixritec.imageartlab.controls;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.controls.widgets.preset_ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bundled theme presets and opens the project browser.
 */
public class ThemesTab extends Fragment {

    View rootView;
    public MainActivity callback;

    /**
     * Reset to false whenever the view is created and set to true when it is destroyed.
     */
    boolean cancelled = false;

    /**
     * One shared instance with 5 dp margins on every side, built in onCreateView and reused for
     * every thumbnail.
     */
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Scales by screen density and truncates, so at density 2.0 a value of 5 dp becomes 10 px, and
     * at 1.5 it becomes 7 px.
     */
    public int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        cancelled = false;
        rootView = inflater.inflate(R.layout.fragment_themes_tab, container, false);
        option_ui browseProjectsUI = rootView.findViewById(R.id.browse_projects);
        browseProjectsUI.setActionEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) getActivity();
                parent.showProjectBrowser(false);
            }
        });

        LinearLayout assetPresets = rootView.findViewById(R.id.assetPresets);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = dpToPixels(5);
        layoutParams.leftMargin = dpToPixels(5);
        layoutParams.topMargin = dpToPixels(5);
        layoutParams.bottomMargin = dpToPixels(5);
        updateAssetPresets(assetPresets, layoutParams);

        updateCustomProjectsVisibility();

        return rootView;

    }

    private void updateAssetPresets(final LinearLayout presetContainer, final LinearLayout.LayoutParams layoutParams) {
        // Clears earlier thumbnails first, so each fill starts from an empty row.
        presetContainer.removeAllViews();
        final AssetManager assets = rootView.getContext().getAssets();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    String [] contents = assets.list("presets");
                    for(String preset : contents) {
                        preset_ui presetUI = new preset_ui(rootView.getContext());
                        // try-with-resources closes the asset stream; a preset without caved.jpg
                        // throws IOException, which skips only that preset while the loop
                        // continues.
                        try (InputStream in = assets.open("presets/" + preset + "/caved.jpg")) {
                            final Bitmap bitmap = BitmapFactory.decodeStream(in);
                            // Views may only be changed on the main thread, so each decoded
                            // thumbnail is posted there separately instead of all at once at the
                            // end.
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    presetUI.setContent(bitmap, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // callback is read at tap time, so it reflects
                                            // whichever activity is attached then, and it is null
                                            // after onDetach.
                                            callback.loadPresetFromAsset("presets/" + preset);
                                        }
                                    });
                                    presetContainer.addView(presetUI, layoutParams);
                                }
                            });
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Returns only immediate subdirectories; if listFiles returns null (not a directory, or an I/O
     * error), the result is an empty list.
     */
    private List<File> getDirLists(File parent) {
        List<File> results = new ArrayList<File>();
        File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    results.add(file);
                }
            }
        }
        return results;
    }

    /**
     * Plain files don't count, so a folder holding only files is reported as empty.
     */
    private boolean getDirIsEmpty(File parent) {
        File[] files = parent.listFiles();
        if (files == null || files.length <= 0) return true;
        for (File file : files) {
            if (file.isDirectory()) return false;
        }
        return true;
    }

    /**
     * A subfolder counts as a project only if it has data.plab and no "deleted" entry; for
     * example, a folder with both files is skipped.
     */
    private boolean getPresetsIsEmpty(File parent) {
        File[] files = parent.listFiles();
        if (files == null || files.length <= 0) return true;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!new File(file, "deleted").exists() && new File(file, "data.plab").exists())
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;
        cancelled = true;
    }

    @Override
    public void onAttach(Activity activity) {
        // The class check stores callback only when the host is a MainActivity or a subclass of
        // it; any other host leaves callback null.
        callback = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    public void updateCustomProjectsVisibility() {
        String path = Environment.DIRECTORY_DOCUMENTS;
    }


}
