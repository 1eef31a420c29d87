/*
 * Shows one section of the font picker, bundled, user or recent fonts, as a searchable list chosen
 * by the section number in its arguments. A tapped font goes to the textSelector given at
 * creation. Only the user-fonts section shows buttons to import font files and to add folders to
 * scan. Both buttons rebuild the list through reloadFonts. reloadFonts asks fontListAdapter for
 * the section's content and shows a warning when nothing real is listed.
 */
package com.ixritec.imageartlab.font;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.TinyDB;
import com.ixritec.imageartlab.Utils;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.filePicker.FileChooserDialog;
import com.ixritec.imageartlab.controls.widgets.textSelector;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class fontFragment  extends Fragment implements fontListAdapter.AdapterCallback, Serializable{
    transient PinnedSectionListView listView;
    transient fontListAdapter listAdapter;
    public transient EditText searchBar;
    public transient View clearSearch;
    private transient View addFontsButton;
    private transient View changeDirsButton;
    transient View rootView;
    private transient textSelector referenceToText;

    /**
     * Section numbers stored under ARG_SECTION_NUMBER; FontDialogPagerAdapter also uses them as
     * page positions.
     */
    final public static transient int SECTION_FONTS = 0;
    final public static transient int SECTION_USER_FONTS = 1;
    final public static transient int SECTION_RECENT= 2;
    public static final transient String ARG_SECTION_NUMBER = "section_number";
	public static final transient String LAST_USED_FONT = "last_fonts";
	public static final transient String LAST_USED_USER_FONT = "last_userFonts";
	/**
	 * TinyDB key for the list of extra font folders, newest first.
	 */
	public static final transient String USER_FONT_DIRS = "userFontDirs";

    transient TextView warningUserFonts;
	transient TextView warningFonts;
    /**
     * Set at the end of onCreateView; copyFontsToStorage copies imported fonts into its fonts
     * subfolder.
     */
    File file_directory_project;

    //Returns new instance of font fragment with arguments
     public static fontFragment newInstance(int sectionNumber, textSelector textRef) {
        fontFragment fragment = new fontFragment();
        // The text reference is kept only in a field, and the Bundle holds only the section
        // number.
        fragment.setReferenceToText(textRef);
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public fontFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_font_select, container, false);
		listView = rootView.findViewById(R.id.font_listView);
		warningUserFonts = rootView.findViewById(R.id.textview_warning_no_user_fonts);
		warningFonts = rootView.findViewById(R.id.textview_warning_no_fonts);
		searchBar = rootView.findViewById(R.id.searchFontsText);
		changeDirsButton = rootView.findViewById(R.id.changeFontDirs);

		addFontsButton = rootView.findViewById(R.id.addFonts);
		addFontsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A multi-file picker limited to ttf and otf files; the chosen files are copied
				// into app storage.
				new FileChooserDialog(getActivity(),
					FileChooserDialog.ChooserType.FILES_CHOOSER,
						null,
						getString(R.string.add_selected),
						null,
						new String[]{"ttf", "otf"},
						R.drawable.file_picker_font,
						R.drawable.file_picker_folder,
						new FileChooserDialog.ChooserListener() {
							@Override
							public void onSelectFiles(String dir, ArrayList<File> chosenFiles) {
								copyFontsToStorage(chosenFiles);
							}
							@Override
							public void onFileSelected(File file) {
								// Do nothing
							}
						}).show();
			}
		});

		changeDirsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FileChooserDialog(getActivity(),
						FileChooserDialog.ChooserType.DIRECTORY_CHOOSER,
						null,
						getString(R.string.add_directory),
						null,
						new String[]{"ttf", "otf"},
						R.drawable.file_picker_font,
						R.drawable.file_picker_folder,
						new FileChooserDialog.ChooserListener() {
							@Override
							public void onSelectFiles(String newDir, ArrayList<File> chosenFiles) {
								// Picking the main font folder changes nothing. Any other folder
								// is removed and reinserted at the front so it appears once, e.g.
								// stored [A, B] plus B becomes [B, A], and then the list is
								// rescanned.
								if(!newDir.equals(Utils.getMainFontDir(getContext()))) {
									TinyDB tinyDB = new TinyDB(getContext());
									ArrayList<String> listOfUserFontDirs = tinyDB.getList(USER_FONT_DIRS);
									listOfUserFontDirs.remove(newDir);
									listOfUserFontDirs.add(0, newDir);
									tinyDB.putList(USER_FONT_DIRS, listOfUserFontDirs, true);
									reloadFonts();
								}
							}
							@Override
							public void onFileSelected(File file) {
								// Do nothing
							}
						}).show();
			}
		});

		clearSearch = rootView.findViewById(R.id.clearSearchFont);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the text fires the watcher below, which drops the filter and hides this
				// button.
				searchBar.getText().clear();
				hideKeyboardFrom(getActivity(), searchBar);
			}
		});

		// On change events text box
		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every change. listAdapter is created later in this method, but before
				// the user can type.
				listAdapter.getFilter().filter(s);
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					clearSearch.setVisibility(View.VISIBLE);
				}else{
					clearSearch.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,  int count, int after) {}
		});

		View list_fonts_options =  rootView.findViewById(R.id.custom_fonts_options);
		Bundle args = getArguments();
		// The import and folder buttons show only for the user-fonts section; a missing section
		// argument counts as the main one.
		list_fonts_options.setVisibility( args.getInt(ARG_SECTION_NUMBER, SECTION_FONTS) == fontFragment.SECTION_USER_FONTS ? View.VISIBLE : View.GONE);

        // When the adapter reports its content stale, the whole list is rebuilt.
        listAdapter = new fontListAdapter(getActivity(), 0, this, new fontListAdapter.OnContentChangeListener() {
			@Override
			public void contentInvalidated() {
				reloadFonts();
			}
		});
		listView.setAdapter( listAdapter );
        file_directory_project = Utils.getCacheFolderFile(getActivity());
		return rootView;
	}

	public void copyFontsToStorage(ArrayList<File> listOfFonts)
	{
		// Each file is copied by name into the fonts subfolder. A failed copy is logged and
		// skipped so the rest still go through, and the list is rebuilt once at the end.
		String dirScanPath =  file_directory_project.getAbsolutePath() + "/fonts";
		for (File font : listOfFonts){
			try {
				commonFuncs.copyDirectory(font, new File(dirScanPath,  font.getName()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		reloadFonts();
	}

	// hide keyboard util
	public static void hideKeyboardFrom(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// First fill of the list, now that the views from onCreateView exist.
		reloadFonts();
	}

	/**
	 * Refresh font list
	 */
    public void reloadFonts(){
		// Cleared first so the section's content is not added after the old entries.
		listAdapter.clear();
		Bundle args = getArguments();
		int sectionNumber = args.getInt(ARG_SECTION_NUMBER);

		switch (sectionNumber) {
			case SECTION_FONTS:
				listAdapter.generateContentFor(SECTION_FONTS);
				// The warning hides only when the adapter is non-empty and also reports actual
				// items.
				if(!listAdapter.isEmpty() && listAdapter.hasActualItems){
					warningFonts.setVisibility(View.GONE);
				}else{
					warningFonts.setVisibility(View.VISIBLE);
				}
				break;
			case SECTION_USER_FONTS:
				listAdapter.generateContentFor(SECTION_USER_FONTS);
				if(!listAdapter.isEmpty() && listAdapter.hasActualItems) {
					warningUserFonts.setVisibility(View.GONE);
				}
				else{
						// With no user fonts, the standard message is followed by each folder from
						// getDirsImportFonts on its own dash-prefixed line.
						ArrayList<String> listDirsImportFonts =  fontListAdapter.getDirsImportFonts(getActivity());
						warningUserFonts.setText(R.string.warning_no_user_fonts_text);
						for(String path: listDirsImportFonts){
							warningUserFonts.append("\n");
							warningUserFonts.append("-");
							warningUserFonts.append(path);
						}
						warningUserFonts.setVisibility(View.VISIBLE);
				}
				break;
			// The recent section shows no warning, whatever it contains.
			case SECTION_RECENT:
				listAdapter.generateContentFor(SECTION_RECENT);
				break;
		}
	}

	/**
	 * Saves no state and skips the superclass call.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private transient boolean fontListInvalidated;
	@Override
	public void onPause() {
		super.onPause();
		// Marks the list stale on every pause. Only the user-fonts section acts on the flag,
		// reloading once in onResume and clearing it.
		fontListInvalidated = true;
	}

	@Override
	public void onResume(){
		super.onResume();
		Bundle args = getArguments();
		int sectionNumber = args.getInt(ARG_SECTION_NUMBER);

		if (sectionNumber == SECTION_USER_FONTS && fontListInvalidated) {
			reloadFonts();
			fontListInvalidated = false;
		}

	}

	@Override
	public void onFontClicked(String font) {
		// Passes the tapped font string to the shared textSelector through setFontToSelected.
		referenceToText.setFontToSelected(font);
	}

	public void setReferenceToText(textSelector text) {
		referenceToText = text;
	}
}
