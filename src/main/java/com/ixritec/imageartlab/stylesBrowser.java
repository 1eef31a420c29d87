/*
 * Full-screen dialog for picking a text style, either bundled in the assets under textstyles or
 * saved under Pixel Art/textstyles in the app cache folder. Two tab buttons switch between the two
 * grids. Each grid is filled only the first time its tab is shown, which loadedDefault and
 * loadedCustom track. Picking a style passes its path, and whether it is bundled, to
 * stylePickEvent.loadStyle and closes the dialog. Saved styles can also be deleted after a
 * confirmation, through removeStyle, and whenever the visible grid is empty both grids are hidden
 * and the warning text is shown.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.ixritec.imageartlab.controls.widgets.preset_ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class stylesBrowser extends AlertDialog {

    /**
     * Callback for the host. loadStyle gets an asset-relative path with isDefault true, or an
     * absolute folder path with false; removeStyle gets the absolute folder path of a saved style.
     */
    public interface stylePickEvent {
        void loadStyle(String styleDir, boolean isDefault);
        void removeStyle(String styleDir);
    }

    stylePickEvent styleEvent;

    private Context mContext;

    View warningText;
    /**
     * Set after the first fill of each grid, so later tab switches only change visibility. A
     * listing that failed is not retried.
     */
    boolean loadedCustom = false;
    boolean loadedDefault = false;

    /**
     * Returns the subdirectories of f sorted by pathname. A missing folder, or one that cannot be
     * listed, gives an empty list.
     */
    private List<File> getDirLists(File f, boolean subs) {
        List<File> dirs = new ArrayList<>();
        File[] files = f.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File inF : files)
                if (inF.isDirectory()) {
                    dirs.add(inF);
                }
        }
        return dirs;
    }

    public stylesBrowser(Context context, stylePickEvent listener) {
        super(context);
        styleEvent = listener;
        mContext = context;
    }

    View contentView;
    androidx.gridlayout.widget.GridLayout defaultSpace;
    GridLayout customSpace;

    View defaultHolder;
    View customHolder;

    Button loadDefault;
    Button loadCustom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The window fills the screen and has a transparent background, so only the inflated
        // layout shows.
        getWindow().setLayout(params.width, params.height);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Full Screen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        contentView = LayoutInflater.from(getContext()).inflate(R.layout.text_styles_browser, null);
        setContentView(contentView);
        defaultSpace = contentView.findViewById(R.id.insertDefaultStyles);
        customSpace = contentView.findViewById(R.id.insertCustomStyles);
        defaultHolder = contentView.findViewById(R.id.default_styles_holder);
        customHolder = contentView.findViewById(R.id.custom_styles_holder);
        warningText = contentView.findViewById(R.id.text_styles_warning);

        View doneBtn = contentView.findViewById(R.id.styles_ok);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A single margin object with 5dp on all sides is reused for every style view.
        param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int dp5 = commonFuncs.dpToPxInt(5);

        param.setMargins(dp5, dp5, dp5, dp5);

        loadCustom = contentView.findViewById(R.id.styles_load_custom);
        loadDefault = contentView.findViewById(R.id.styles_load_default);

        loadCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCustomStyles();
            }
        });

        loadDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDefaultStyles();
            }
        });

        // The default tab is shown first. file_directory_project is set only after this call, and
        // loadCustomStyles, which needs it, runs only from the custom tab button.
        loadDefaultStyles();

        file_directory_project = Utils.getCacheFolderFile(mContext);
    }

    FrameLayout.LayoutParams param;

    public void loadDefaultStyles() {
        loadDefault.setSelected(true);
        loadCustom.setSelected(false);

        warningText.setVisibility(View.GONE);
        customHolder.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.VISIBLE);

        // Views are created once; later calls only switch visibility and recheck for an empty
        // grid.
        if (!loadedDefault) {
            //Create the selectable style views
            AssetManager am = contentView.getContext().getAssets();
            String[] dirs = new String[0];
            try {
                // On IOException dirs stays an empty array and no views are added.
                dirs = am.list("textstyles");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (dirs.length > 0) {
                Arrays.sort(dirs);
                for (String styleName : dirs) {

                    preset_ui presetui = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                    presetui.ForStyle();
                    defaultSpace.addView(presetui, param);

                    Bitmap icon = null;

                    // Each style folder is expected to hold a thumb image. If it cannot be opened,
                    // the error is logged and the view gets a null icon.
                    try (InputStream thumb = am.open("textstyles/" + styleName + "/" + "thumb")) {
                        icon = BitmapFactory.decodeStream(thumb);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    presetui.setContent(icon, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A bundled style is identified by its asset path,
                            // textstyles/<folder>, with isDefault true.
                            styleEvent.loadStyle("textstyles/" + styleName, true);
                            dismiss();
                        }
                    });

                }
            }
        }

        loadedDefault = true;

        // An empty default grid hides both grids and shows the warning instead.
        if (defaultSpace.getChildCount() < 1) {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    File file_directory_project;


    public void loadCustomStyles() {
        loadDefault.setSelected(false);
        loadCustom.setSelected(true);
        warningText.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.GONE);
        customHolder.setVisibility(View.VISIBLE);

        if (!loadedCustom) {

            String folder_main = String.valueOf(file_directory_project.getAbsoluteFile());


            // Saved styles live in Pixel Art/textstyles inside the folder returned by
            // Utils.getCacheFolderFile.
            File dir = new File(folder_main + "/" + "Pixel Art/textstyles");

            List<File> dirlist = getDirLists(dir, false);

            // Walking the sorted list backwards shows the folders in reverse name order.
            for (int d = dirlist.size() - 1; d >= 0; --d) {
                final File styleDir = dirlist.get(d);
                if (styleDir.isDirectory()) {
                    // A folder holding a deleted marker file is skipped, and a folder without
                    // data.plab is not listed as a style.
                    if (!new File(styleDir, "deleted").exists()) {
                        if (new File(styleDir, "data.plab").exists()) {
                            final preset_ui presetui = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                            presetui.ForStyle();
                            customSpace.addView(presetui, param);

                            Bitmap icon;
                            File iconFile = new File(styleDir, "thumb");
                            // decodeFile returns null when the thumb is missing or cannot be
                            // decoded, so the view may get no icon.
                            icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());

                            presetui.setContent(icon, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    styleEvent.loadStyle(styleDir.getAbsolutePath(), false);
                                    dismiss();
                                }
                            });

                            presetui.setDeleteAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Deletion asks for confirmation first; choosing No does
                                    // nothing.
                                    String message = getContext().getString(R.string.preset_delete_confirm);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(getContext().getString(R.string.confirm_operation));
                                    builder.setMessage(message);
                                    builder.setNegativeButton(android.R.string.no, null);
                                    builder.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The host gets the folder path and the view is
                                            // removed at once. When the last view goes, the
                                            // warning replaces the grid.
                                            styleEvent.removeStyle(styleDir.getAbsolutePath());
                                            customSpace.removeView(presetui);

                                            if (customSpace.getChildCount() == 0) {
                                                customHolder.setVisibility(View.GONE);
                                                defaultHolder.setVisibility(View.GONE);
                                                warningText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    builder.show();

                                }
                            });
                        }
                    }
                }
            }
        }

        // Marks the saved styles as listed, so styles saved while the dialog stays open do not
        // appear until a new dialog is built.
        loadedCustom = true;

        if (customSpace.getChildCount() < 1) {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }
}
