/*
 * Builds the font picker list for one of three sections: fonts in user import folders, fonts
 * bundled in the app assets, and recently used fonts. generateContentFor appends section headers
 * and font rows, and sets adapter_section. getView reads adapter_section later when a font row is
 * clicked, to decide which recent list to update. getView renders each row, loads its typeface,
 * and wires up delete and click actions. Clicking a font moves it to the front of a stored recent
 * list and passes its path to the AdapterCallback. Removing a folder header only edits the stored
 * folder list and then asks the OnContentChangeListener to rebuild.
 */
package com.ixritec.imageartlab.font;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.TinyDB;
import com.ixritec.imageartlab.Utils;
import com.ixritec.imageartlab.commonFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Section headers are the pinned rows, chosen by view type in isItemViewTypePinned.
 */
class fontListAdapter extends ArrayAdapter<fontItem> implements PinnedSectionListView.PinnedSectionListAdapter, Filterable {
    /**
     * Set by generateContentFor to the section it filled; click handlers in getView compare it
     * against the section constants.
     */
    public int adapter_section;
    public AdapterCallback mAdapterCallback;
    /**
     * Becomes true once any font row is added and false again in clear(); header rows alone never
     * set it.
     */
    boolean hasActualItems = false;
    /**
     * Told after a folder is removed from the stored list, so the owner can rebuild the content.
     */
    OnContentChangeListener changeListener;

    public fontListAdapter(Context context, int resource, AdapterCallback mAdapterCallback, OnContentChangeListener changeListener) {
        super(context, resource);
        this.mAdapterCallback=mAdapterCallback;
        this.changeListener = changeListener;
    }

    @Override
    public void clear() {
        super.clear();
        // Reset here so that after clear() and a new generateContentFor the flag reflects only the
        // new content.
        hasActualItems = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final fontItem fontitem = getItem(position);

        // A recycled view comes back for the same view type, so it already has the layout that
        // matches this item.
        if (convertView == null) {
            if (fontitem.type == fontItem.SECTION) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item_section, parent, false);
            } else if (fontitem.type == fontItem.ITEM) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item, parent, false);
            }
        }

        if (fontitem.type == fontItem.SECTION) {
            ((TextView)convertView.findViewById(R.id.section_title)).setText(fontitem.category_name);
            View delete = convertView.findViewById(R.id.deleteSection);
            // The main font folder never shows a delete button, even when its header is marked
            // deletable, so it cannot be dropped from the folder list here.
            if (fontitem.deletable && !fontitem.category_name.equals(Utils.getMainFontDir(getContext()))) {
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeSection(fontitem);
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
            }
        } else if (fontitem.type == fontItem.ITEM) {
            TextView font_text = convertView.findViewById(R.id.tvName);
            font_text.setSingleLine(true);
            font_text.setText(fontitem.font_name);
            // Bundled fonts are asset paths and imported fonts on-disk paths, so each load that
            // throws is skipped and the one that succeeds sets the typeface.
            try {
                font_text.setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontitem.font_path));
            } catch (Exception ignored) {}
            try {
                font_text.setTypeface(Typeface.createFromFile(fontitem.font_path));
            } catch (Exception ignored) {}

            // Only imported fonts are deletable; bundled and recent rows are built with deletable
            // false.
            if (fontitem.deletable) {
                ImageButton delete_item = convertView.findViewById(R.id.delete_item);
                delete_item.setVisibility(View.VISIBLE);
                delete_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getContext().getString(R.string.operation_confirmation));
                        builder.setMessage(R.string.question_delete_font);
                        builder.setPositiveButton(R.string.delete_font, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the font file from disk; the row leaves the adapter only
                                // if the delete succeeded.
                                Boolean is_deleted = new File(fontitem.font_path).delete();
                                if (is_deleted) {
                                    Toast.makeText(getContext(), R.string.font_deleted, Toast.LENGTH_SHORT).show();
                                    remove(fontitem);
                                    notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getContext(), R.string.font_delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                });
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // need to add to last fonts list?
                    if (adapter_section == fontFragment.SECTION_FONTS || adapter_section == fontFragment.SECTION_USER_FONTS) {
                        TinyDB tinydb = new TinyDB(getContext());
                        ArrayList<String> list = tinydb.getList(adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT);
                        list.remove(fontitem.font_path);
                        list.add(0, fontitem.font_path);
                        while (list.size() > 10) {
                            list.remove(list.size() - 1);
                        }
                        tinydb.putList((adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT), list);
                    }
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onFontClicked(fontitem.font_path);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Removes only the folder's path from the stored import folder list, leaving the files in
     * place; for import headers, category_name holds that folder path.
     */
    public void removeSection(final fontItem fontitem) {
        new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.confirm_removal) + fontitem.category_name)
                .setTitle(R.string.confirm_operation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TinyDB tinyDB = new TinyDB(getContext());
                        ArrayList<String> font_dirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
                        font_dirs.remove(fontitem.category_name);
                        tinyDB.putList(fontFragment.USER_FONT_DIRS, font_dirs, true);
                        changeListener.contentInvalidated();
                    }
                }).show();
    }
    /**
     * Overwrites the stored import folder list with two entries: the public Downloads folder and
     * the main font folder.
     */
    static void putDefaultCustomFontDirs(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> font_dirs = new ArrayList<>();
        font_dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        font_dirs.add(Utils.getMainFontDir(context));

        tinyDB.putList(fontFragment.USER_FONT_DIRS, font_dirs, true);
    }

    /**
     * An empty stored list is reseeded with the defaults, so removing every folder brings the two
     * defaults back on the next read.
     */
    static ArrayList<String> getDirsImportFonts(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> import_dirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
        if (import_dirs.size() == 0) {
            putDefaultCustomFontDirs(context);
            import_dirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
        }
        return import_dirs;
    }

    /**
     * Items are appended to what the adapter already holds; nothing is cleared here. An unknown
     * section value adds nothing and leaves adapter_section unchanged.
     */
    public void generateContentFor(int section) {
        if (section == fontFragment.SECTION_USER_FONTS) {
            /**
             * Import section
             */
            adapter_section = fontFragment.SECTION_USER_FONTS;
            // populate content
            ArrayList<String> import_dirs = getDirsImportFonts(getContext());
            // Each stored folder is created if missing, then scanned non-recursively for font
            // files.
            for(String dir_path: import_dirs) {
                File dir = new File(dir_path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File[] rows = dir.listFiles();
                // The header uses the folder path as its title, which removeSection later looks up
                // in the stored list.
                fontItem dir_section = new fontItem(fontItem.SECTION, dir_path, null, null, true);
                dir_section.listPosition = 0;
                dir_section.sectionPosition = 0;
                int order = 1;

                // The header is added just before the first matching font, so a folder with no
                // fonts shows no header at all.
                boolean section_added = false;
                if (rows != null) {
                    for (File row : rows) {
                        String extension = commonFuncs.getFileExtension(row);
                        String fontName = commonFuncs.getFileNameNoExtension(row);
                        // Requires a non-empty name and an extension equal to exactly "ttf" or
                        // "otf".
                        if (fontName.length() > 0 && extension.length() > 0 && (extension.equals("ttf") || extension.equals("otf"))) {
                            fontItem new_font = new fontItem(fontItem.ITEM, null, fontName, row.getPath(), true);
                            new_font.sectionPosition = 0;
                            new_font.listPosition = order++;
                            if (!section_added) {
                                add(dir_section);
                                section_added = true;
                            }
                            add(new_font);
                            hasActualItems = true;
                        }
                    }
                }
            }
        } else if (section == fontFragment.SECTION_FONTS) {
            /**
             * Bundled fonts section
             */
            // show folders from assets as categories
            // inside, show files
            adapter_section = fontFragment.SECTION_FONTS;
            AssetManager am = getContext().getAssets();
            try {
                String[] dirs = null;
                // Each line read replaces dirs, so only the last line of fonts/list is used, split
                // on semicolons into asset folder names.
                BufferedReader br = new BufferedReader(new InputStreamReader(am.open("fonts/list")));
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    // split line by ; for array of assets folders
                    dirs = sCurrentLine.split(";");
                }
                br.close();

                if (dirs != null) {
                    // parse folders, populate section
                    int sectionIndex = 0;
                    // One position counter runs across headers and fonts of all folders, while
                    // sectionIndex counts folders.
                    int listIndex = 0;
                    for(String dir: dirs) {
                        String current_path = "fonts/" + dir;
                        // Lists the file names inside the asset folder; each one becomes a font
                        // row under that folder's header.
                        String[] list = am.list(current_path);
                        fontItem new_section = new fontItem(fontItem.SECTION, dir, null, null, false);
                        new_section.listPosition = listIndex++;
                        new_section.sectionPosition = sectionIndex;
                        add(new_section);

                        for(String row: list) {
                            // get name without extension
                            String fontName = row.substring(0, row.lastIndexOf("."));
                            // Names that start with "{" and contain one of the markers show the
                            // matching sample string resource instead of the file name; any other
                            // name is kept as is.
                            if (fontName.startsWith("{")) {
                                if (fontName.contains("{a}-")) {
                                    fontName = getContext().getString(R.string.sample_arabic);
                                } else if (fontName.contains("{t}-")) {
                                    fontName = getContext().getString(R.string.sample_tamil);
                                } else if (fontName.contains("{u}-")) {
                                    fontName = getContext().getString(R.string.sample_urdu);
                                }
                            }
                            // new list item
                            fontItem new_font = new fontItem(fontItem.ITEM, null, fontName, current_path + "/" + row, false);
                            new_font.sectionPosition = sectionIndex;
                            new_font.listPosition = listIndex++;
                            add(new_font);
                            hasActualItems = true;
                        }
                        // sectionIndex advances once per folder, so headers and fonts of the same
                        // folder share one section number.
                        sectionIndex++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (section == fontFragment.SECTION_RECENT) {
            /**
             * Last fonts section
             */
            // put font paths in list,
            // 0 is asset, 1 is import
            adapter_section = fontFragment.SECTION_RECENT;
            // One counter runs across the asset rows, the import header and the import rows, so
            // listPosition is continuous over the whole section.
            int current_pos = 0;
            TinyDB tinyDB = new TinyDB(getContext());
            ArrayList<String> list_assets = tinyDB.getList(fontFragment.LAST_USED_FONT);
            ArrayList<String> list_import = tinyDB.getList(fontFragment.LAST_USED_USER_FONT);

            // assets
            if (!list_assets.isEmpty()) {
                for(String row: list_assets) {
                    // font names are taken from the file names
                    String fontName = ""+row;
                    // Takes the text between the last slash and the last dot:
                    // "fonts/Script/Lobster.ttf" gives "Lobster".
                    fontName = fontName.substring(fontName.lastIndexOf("/")+1, fontName.lastIndexOf("."));
                    if (fontName.startsWith("{")) {
                        if (fontName.contains("{a}-")) {
                            fontName = getContext().getString(R.string.sample_arabic);
                        } else if (fontName.contains("{t}-")) {
                            fontName = getContext().getString(R.string.sample_tamil);
                        } else if (fontName.contains("{u}-")) {
                            fontName = getContext().getString(R.string.sample_urdu);
                        }
                    }
                    fontItem new_font = new fontItem(fontItem.ITEM, null, fontName, row, false);
                    new_font.sectionPosition = 0;
                    new_font.listPosition = current_pos++;
                    add(new_font);
                    hasActualItems = true;
                }
            }

            // import
            if (!list_import.isEmpty()) {
                fontItem new_section = new fontItem(fontItem.SECTION, getContext().getString(R.string.title_section3), null, null, false);
                new_section.listPosition = current_pos++;
                new_section.sectionPosition = 1;
                add(new_section);
            }
            // Imported recents go in section 1 and keep their file names without sample-name
            // substitution.
            for(String row: list_import) {
                // font names are taken from the file names
                String fontName = row.substring(row.lastIndexOf("/")+1, row.lastIndexOf("."));

                fontItem new_font = new fontItem(fontItem.ITEM, null, fontName, row, false);
                new_font.sectionPosition = 1;
                new_font.listPosition = current_pos++;
                add(new_font);
                hasActualItems = true;
            }
        }
    }


    /**
     * Adapter stuff for PinnedAdapters
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Headers stay pinned at the top while their section scrolls.
        return (viewType == fontItem.SECTION);
    }

    @Override
    public int getItemViewType(int position) {
        fontItem item = getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds of rows exist, headers and fonts, matching the two layouts inflated in
        // getView.
        return 2;
    }

    public interface OnContentChangeListener {
        void contentInvalidated();
    }

    interface AdapterCallback {
        /**
         * The path is either asset-relative for bundled fonts or a file path for imported fonts.
         */
        void onFontClicked(String fontPath);
    }

    public void onSectionAdded(fontItem section, int sectionPosition) {

    }

    public void prepareSections(int sectionsNumber) {
    }
}
