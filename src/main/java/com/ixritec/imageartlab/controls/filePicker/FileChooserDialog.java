/*
 * Builds a folder browser inside an AlertDialog: a path label above a RecyclerView list that
 * openDir refills each time the folder changes. Taps on rows come back through onItemClick.
 * Depending on the chooser type, it opens another folder, returns one file and closes, or toggles
 * the file in the selected list. The current folder and the selected list are the shared state the
 * positive button reads when it reports. The constructor opens the start folder last, after the
 * views and buttons exist, so a failure there can show a toast and close the dialog at once.
 */
package com.ixritec.imageartlab.controls.filePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Browses folders from the start path (the external storage root when null). FILE_CHOOSER hands
 * back the tapped file; FILES_CHOOSER checks files and hands them back with the positive button;
 * DIRECTORY_CHOOSER hands back the current folder with the positive button. Only folders and files
 * with one of the extensions are listed, folders first, and ".." leads up.
 */
public class FileChooserDialog extends AlertDialog implements ItemHolder.OnItemClickListener {

    public enum ChooserType { FILE_CHOOSER, FILES_CHOOSER, DIRECTORY_CHOOSER }

    public interface ChooserListener {
        void onSelectFiles(String dir, ArrayList<File> files);

        void onFileSelected(File file);
    }

    private final ChooserType type;
    private final String[] extensions;
    private final Drawable fileIcon;
    private final Drawable folderIcon;
    private final ChooserListener listener;
    private final ArrayList<File> selected = new ArrayList<>();
    private final ItemsAdapter adapter = new ItemsAdapter(this, this);
    private final TextView pathView;
    private File currentDir;

    public FileChooserDialog(Context ctx, ChooserType type, String title, String positiveButtonText, String startPath,
                             String[] extensions, int fileIconRes, int folderIconRes, ChooserListener listener) {
        super(ctx);
        this.type = type;
        this.extensions = extensions;
        this.listener = listener;
        fileIcon = ContextCompat.getDrawable(ctx, fileIconRes);
        folderIcon = ContextCompat.getDrawable(ctx, folderIconRes);
        if (title != null)
            setTitle(title);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());
        pathView = new TextView(ctx);
        pathView.setPadding(pad, pad, pad, pad);
        layout.addView(pathView);
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setView(layout);

        // Without button text there is no positive button, and reporting then happens only by
        // tapping a file. The lambda copies the selected list, so the listener's list is not
        // changed by later edits to the dialog's list.
        if (positiveButtonText != null)
            setButton(BUTTON_POSITIVE, positiveButtonText, (dialog, which) ->
                    listener.onSelectFiles(currentDir.getAbsolutePath(), new ArrayList<>(selected)));
        setButton(BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), (dialog, which) -> dismiss());

        try {
            openDir(startDir(startPath));
        } catch (ExternalStorageNotAvailableException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    private static File startDir(String startPath) throws ExternalStorageNotAvailableException {
        // A given start path is used as it is, without the storage state check below.
        if (startPath != null)
            return new File(startPath);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new ExternalStorageNotAvailableException();
        return Environment.getExternalStorageDirectory();
    }

    private void openDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        List<Item> entries = new ArrayList<>();
        // listFiles gives null for a folder that cannot be read; the list then holds only the ".."
        // row, if there is one.
        File[] files = dir.listFiles();
        if (files != null) {
            // Names are sorted case-insensitively first, which gives each group its order before
            // the folders-first sort.
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (f.isHidden())
                    continue;
                // Folders are listed whatever their name, and files only when hasExtension accepts
                // them. The third Item argument is true only for files in FILES_CHOOSER.
                if (f.isDirectory())
                    entries.add(new Item(f.getPath(), folderIcon, false));
                else if (hasExtension(f))
                    entries.add(new Item(f.getPath(), fileIcon, type == ChooserType.FILES_CHOOSER));
            }
        }
        // A stable sort, so folders come first and each group stays in name order.
        Collections.sort(entries);
        List<Item> items = new ArrayList<>();
        // A folder without a parent, such as the file system root, gets no ".." row.
        if (dir.getParentFile() != null)
            items.add(new Item(new File(dir, "..").getPath(), folderIcon, false));
        items.addAll(entries);
        adapter.setItems(items);
    }

    private boolean hasExtension(File f) {
        // Both names are lowered with Locale.US, so "Photo.JPG" matches the extension "jpg";
        // extensions are given without the dot.
        String name = f.getName().toLowerCase(Locale.US);
        for (String ext : extensions)
            if (name.endsWith("." + ext.toLowerCase(Locale.US)))
                return true;
        return false;
    }

    boolean shouldCheckItem(Item item) {
        return selected.contains(item);
    }

    @Override
    public void onItemClick(Item item) {
        if (item.getName().equals("..")) {
            // ".." is handled by moving to the current folder's parent rather than opening the
            // "dir/.." path, so the path label never shows "..".
            openDir(currentDir.getParentFile());
        } else if (item.isDirectory()) {
            openDir(new File(item.getPath()));
        } else if (type == ChooserType.FILE_CHOOSER) {
            // The dialog is dismissed before the report, and the file is rebuilt from the item's
            // path.
            dismiss();
            listener.onFileSelected(new File(item.getPath()));
        } else if (type == ChooserType.FILES_CHOOSER) {
            if (selected.contains(item)) onItemUnCheck(item); else onItemCheck(item);
            // Every row is rebound after the toggle.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemCheck(Item item) {
        // The item is stored as a File built from its path, the form the positive button hands on.
        if (!selected.contains(item))
            selected.add(new File(item.getPath()));
    }

    @Override
    public void onItemUnCheck(Item item) {
        selected.remove(item);
    }
}
