/*
 * Shows a fullscreen dialog listing saved projects, taken from the subfolders of the host
 * activity's project directory under Pixel Art/presets that hold data.plab and no deleted marker.
 * Each row opens its project, shares it as a zipped .plp file through a send intent, or deletes it
 * after confirmation. All three actions report back through projectPickEvent, which does the
 * actual loading and removing. A sort button re-orders the rows with ProjectsCompare, which reads
 * the shared currentSort value. An open button, or the open flag at construction, runs a file
 * chooser in Downloads; a picked .plp is unzipped into the presets folder and loaded.
 */
package com.ixritec.imageartlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixritec.imageartlab.controls.filePicker.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class projectsBrowser extends AlertDialog {

    /**
     * These values match the positions of the four choices in the sort dialog, whose checked
     * position is stored straight into currentSort.
     */
    static final int SORT_DATE_DESC = 0;
    static final int SORT_DATE_ASC = 1;
    static final int SORT_NAME_DESC = 2;
    static final int SORT_NAME_ASC = 3;

    /**
     * Read by ProjectsCompare at comparison time, so a change takes effect only on the next sort.
     */
    int currentSort = SORT_DATE_DESC;

    ListView projectList;
    ProjectListAdapter adapter;
    projectPickEvent projectEvent;
    View rootView;
    Activity activity;
    /**
     * Set to the activity passed in, and used as the context for the share cache path and the
     * FileProvider lookup.
     */
    Context mContext;
    /**
     * When true, onCreate opens the .plp chooser right after the list is built.
     */
    private final boolean pickPLP;

    /**
     * The activity must be a BaseActivity for listing and sharing, and a MainActivity for back
     * handling, because it is cast to those types.
     */
    public projectsBrowser(Context context, Activity act, boolean open, projectPickEvent listener) {
        super(context);
        projectEvent = listener;
        pickPLP = open;
        this.activity = act;
        mContext = act;
    }


    interface projectPickEvent{
        void loadProject(String path);
        void removeProject(String path);
    }


    private class ProjectsCompare implements Comparator<ProjectItem> {
        /**
         * Date order compares folder lastModified times, with sign -1 for descending so that newer
         * folders come first; equal times give 0.
         */
        public int compare(ProjectItem first, ProjectItem second) {
            int sign = 1;
            if (currentSort == SORT_DATE_DESC || currentSort == SORT_DATE_ASC){
                sign = currentSort == SORT_DATE_DESC ? -1 : 1;
                if(first.projectDir.lastModified() > second.projectDir.lastModified()){
                    return 1 * sign ;
                } else if (first.projectDir.lastModified() < second.projectDir.lastModified()){
                    return -1 * sign;
                } else {
                    return 0 ;
                }
            }
            // Name order uses case-sensitive String.compareTo reduced to -1, 0 or 1. With
            // SORT_NAME_DESC, "alpha" against "beta" gives -1 times -1 = 1, so "beta" is listed
            // first.
            sign = currentSort == SORT_NAME_ASC ? 1 : -1;
            return (int) Math.signum(first.projectDir.getName().compareTo(second.projectDir.getName())) * sign;


        }
    }

    /**
     * Returns only the direct subfolders; listFiles gives null for a missing or unreadable folder,
     * and that yields an empty list.
     */
    private List<File> getDirLists(File dirPath) {
        ArrayList<File> dirs = new ArrayList<>();
        File[] files = dirPath.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    dirs.add(file);
            }
        }
        return dirs;
    }

    interface ProjectAdapterListener {
        void projectClicked(String projectPath);

        void projectDelete(String projectPath, boolean isLast);

        void projectShare(File dir);
    }


    class ProjectListAdapter extends ArrayAdapter<ProjectItem> {
        ProjectAdapterListener listener;

        /**
         * Resource 0 is passed because getView inflates project_item itself.
         */
        public ProjectListAdapter(Context context, ProjectAdapterListener projectAdapterListener) {
            super(context, 0);
            listener = projectAdapterListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final ProjectItem projectItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.project_item, parent, false);
            }

            if (projectItem != null) {
                ((TextView) convertView.findViewById(R.id.project_item_text)).setText(projectItem.projectDir.getName());
                // The listeners are set again on each bind; otherwise a recycled row view would
                // act on the project it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.projectClicked(projectItem.projectDir.getAbsolutePath());
                    }
                });
                convertView.findViewById(R.id.project_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.projectShare(projectItem.projectDir);
                    }
                });
                convertView.findViewById(R.id.project_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            String text = getContext().getString(R.string.preset_delete_confirm);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getContext().getString(R.string.confirm_operation));
                            builder.setMessage(text);
                            builder.setNegativeButton(android.R.string.no, null);
                            builder.setPositiveButton(getContext().getString(android.R.string.yes),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // getCount is read before remove, so isLast is true when this
                                    // row is the only one left, and the browser then closes.
                                    listener.projectDelete(projectItem.projectDir.getAbsolutePath(),getCount() == 1);
                                    remove(projectItem);
                                    notifyDataSetChanged();
                                }
                            });
                            builder.show();
                        }
                    }
                });
                // The thumbnail is the "thumb" file inside the project directory. decodeFile
                // returns null when it is missing or undecodable, and the row then shows none.
                ((ImageView)convertView.findViewById(R.id.project_thumb)).setImageBitmap(null);
                Bitmap bmp = BitmapFactory.decodeFile(new File(projectItem.projectDir,"thumb").getAbsolutePath());
                if (bmp!=null)
                    if (bmp.getWidth()>0 && bmp.getHeight()>0)
                        ((ImageView)convertView.findViewById(R.id.project_thumb)).setImageBitmap(bmp);
            }

            return convertView;
        }
    }


    class ProjectItem {
        File projectDir;
        public ProjectItem(File file) {
            projectDir = file;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is stretched to the screen with a transparent background, so the inflated
        // layout fills it without the default dialog background.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.projects_browser, null);
        setContentView(rootView);

        projectList = rootView.findViewById(R.id.InsertProjects);
        projectList.setDivider(null);
        projectList.setDividerHeight(0);

        rootView.findViewById(R.id.objectBrowser_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.objectBrowser_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The current sort is preselected, and choosing an entry does nothing until OK is
                // pressed.
                builder.setSingleChoiceItems(new String[]{getContext().getString(R.string.date_desc), getContext().getString(R.string.date_asc), getContext().getString(R.string.name_desc), getContext().getString(R.string.name_asc)}, currentSort,null);
                builder.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked list position becomes the new sort mode, and the rows are
                        // then re-sorted with it.
                        currentSort = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        adapter.sort(new ProjectsCompare());
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.cancel_caps, null);

                builder.show();
            }
        });

        adapter = new ProjectListAdapter(rootView.getContext(), new ProjectAdapterListener() {
            @Override
            public void projectClicked(String projectPath) {
                // Loading is left to the callback, and the browser closes right after.
                projectEvent.loadProject(projectPath);
                dismiss();

            }

            @Override
            public void projectShare(File dir) {
                Log.d("TAG","file " + dir.getAbsolutePath() );
                // The zip goes to a Pixel Art folder inside the cache path given by the host
                // activity, and that folder is created on first use.
                String outDir = ((BaseActivity)activity).getFilePathCacheFolderOnly(mContext);
                File cacheDir = new File(outDir + File.separator + "Pixel Art");
                if(!cacheDir.exists()){
                    cacheDir.mkdirs();
                }

                StringBuilder sb2 = new StringBuilder();
                sb2.append(dir.getName());
                sb2.append(".plp");
                Log.d("TAG","sb2.toString() " + sb2.toString() );


                // The output file comes from returnAvailableFile, given the cache folder and the
                // name folder-name.plp; a project folder "cat" gives the name "cat.plp".
                File outFile = commonFuncs.returnAvailableFile(cacheDir,sb2.toString());

                // If zipping fails, a toast reports it and nothing is shared.
                boolean success = commonFuncs.zipFolder(dir.getAbsolutePath(),outFile.getAbsolutePath());
                if (!success){
                    Toast.makeText(getContext(),R.string.saving_failed,Toast.LENGTH_SHORT).show();
                    return;
                }
                String toastMsg = getContext().getString(R.string.saved_as) + outFile.getAbsolutePath();
                Toast.makeText(getContext(),toastMsg,Toast.LENGTH_LONG).show();


                // The authority is the package name plus .provider and must match a FileProvider
                // declared for the app whose paths include this cache folder, because FileProvider
                // rejects files outside its configured paths.
                Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(outFile.getAbsolutePath()));


                // A failure to start the share, such as no app accepting the send intent, is
                // caught and printed.
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("application/zip");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    getContext().startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void projectDelete(String projectPath, boolean isLast) {
                // Removal is done by the callback; the adapter row is dropped in getView after
                // this returns.
                projectEvent.removeProject(projectPath);
                if (isLast)
                    dismiss();
            }
        });


        // The adapter is filled and sorted before it is attached to the list.
        updateUserPresets(adapter);
        projectList.setAdapter(adapter);

        rootView.findViewById(R.id.objectBrowser_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPLPPicker();
            }
        });
        // With the open flag set, the chooser opens over the browser at once; if opening it fails,
        // the error is printed and the list stays usable.
        if (pickPLP)
            try {
                showPLPPicker();
            }catch (Exception e){
                e.printStackTrace();
            }

    }
    /**
     * Rebuilds the list from scratch: clears the adapter, adds each subfolder that has a data.plab
     * file and no deleted marker file, then sorts by the current mode.
     */
    private void updateUserPresets(ProjectListAdapter adapter) {
        adapter.clear();
        String outDir = ((BaseActivity)activity).file_directory_project.getAbsoluteFile()+"/Pixel Art/presets";

        for (File file : getDirLists(new File(outDir)))
            if (file.isDirectory()) {
                if (!new File(file, "deleted").exists()) {
                    if (new File(file, "data.plab").exists()) {
                        adapter.add(new ProjectItem(file));
                    }
                }
            }
        adapter.sort(new ProjectsCompare());
    }


    public void showPLPPicker(){
        // The chooser starts in the public Downloads folder and lists only files with the plp
        // extension, with the given icons for files and folders.
        FileChooserDialog chooser = new FileChooserDialog(
                getContext(),
                FileChooserDialog.ChooserType.FILE_CHOOSER,
                getContext().getString(R.string.open_plp_file),
                null,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                new String[]{"plp"},
                R.drawable.ic_plab_file,
                R.drawable.file_picker_folder,
                new FileChooserDialog.ChooserListener() {
                    @Override
                    public void onSelectFiles(String path,ArrayList<File> list) {
                    }

                    @Override
                    public void onFileSelected(File file) {
                        // Each picked file asks whether to keep the imported project in the list
                        // (open and add) or only open it.
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.also_add)
                                .setTitle("opening project : "+file.getName())
                                .setPositiveButton(getContext().getString(R.string.open_add), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPLP(file,true);
                                    }

                                }).setNegativeButton(R.string.open_only,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPLP(file,false);

                                    }

                                }).show();
                    }
                });
        chooser.show();
    }



    /**
     * Unzips the .plp into a folder under presets, named by returnAvailableFile from the file name
     * without its extension, then loads it.
     */
    public void openPLP(File file,boolean keep){
        String outDir = ((BaseActivity)activity).file_directory_project.getAbsoluteFile()+"/Pixel Art/presets";
        File dir = commonFuncs.returnAvailableFile(new File(outDir),commonFuncs.getFileNameNoExtension(file));
        // A failed unzip opens nothing, and its partial folder is hidden as a removed project is.
        if (!commonFuncs.unzipFile(file,dir)) {
            projectEvent.removeProject(dir.getAbsolutePath());
            Toast.makeText(getContext(),R.string.error_invalid,Toast.LENGTH_SHORT).show();
            return;
        }
        projectEvent.loadProject(dir.getAbsolutePath());
        // For open only, the project is loaded first and then removed through the callback, so it
        // is opened but not kept in the list.
        if (!keep)
            projectEvent.removeProject(dir.getAbsolutePath());
        dismiss();
    }

    /**
     * Back finishes the host MainActivity before the dialog itself handles the key, so leaving the
     * browser this way also closes that activity.
     */
    @Override
    public void onBackPressed() {
        ((MainActivity)activity).finish();
        super.onBackPressed();
    }
}
