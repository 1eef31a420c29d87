/*
 * Shows quotes kept as JSON files under the asset path quotes/<language>/<section>. Two spinners
 * pick the language and the section, and a tapped quote is returned to the caller. onCreate fills
 * the language spinner through LoadLangs, which picks a default and calls LoadSections;
 * LoadSections fills the section spinner and calls LoadQuotes, and later spinner picks re-enter
 * the same chain. LoadQuotes reads and parses the chosen file in a background job and adds one
 * card per quote on the main thread. The shared currJob field lets both threads drop work for a
 * selection the user has already left. A tap ends the activity with the quote as its result, and a
 * long press opens a share chooser.
 */
package com.ixritec.imageartlab;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arasthel.asyncjob.AsyncJob;
import com.ixritec.imageartlab.controls.widgets.quoteCard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class quotes_browser extends AppCompatActivity {

    ScrollView quotesHolderScroll;
    LinearLayout quotesHolder;
    Spinner quotesLang;
    Spinner quotesSection;
    /**
     * Layout params shared by every quote card; onCreate gives them 10dp margins on all sides.
     */
    LinearLayout.LayoutParams lpa;

    /**
     * Asset path of the quote file now shown or loading, and null before the first LoadQuotes.
     * Background and main-thread work compare their own path to this and stop once they differ.
     */
    String currJob = null;


    /**
     * Raw asset file names of the sections in the selected language. The section spinner shows
     * them by position, so a spinner position indexes this list.
     */
    ArrayList<String> sectionSpinnerArray = null;
    /**
     * Folder name of the selected language under quotes; it starts as English and LoadLangs may
     * replace it.
     */
    String selectedLangDir = LANG_ENG;
    int selectedLangId = 0;
    /**
     * Raw language folder names under quotes, indexed the same way as the language spinner.
     */
    ArrayList<String> spinnerArray = null;

    /**
     * Intent extra key under which sendQuoteToMain returns the picked quote.
     */
    public static final String QUOTE_EXPORTED = "quoteExported";
    private static final String LANG_FR = "fr";
    private static final String LANG_ENG = "en";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is removed and the fullscreen flags are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quotes_browser);

        LinearLayout banner = findViewById(R.id.banner_container);

        lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpa.bottomMargin = dpToPixels(10);
        lpa.topMargin = dpToPixels(10);
        lpa.leftMargin = dpToPixels(10);
        lpa.rightMargin = dpToPixels(10);

        quotesHolder = findViewById(R.id.quotesHolder);
        quotesHolderScroll = findViewById(R.id.quotesScroll);

        quotesLang = findViewById(R.id.quote_lang);
        quotesSection = findViewById(R.id.quote_section);

        // Runs before the listeners below are attached, so LoadLangs loads the first language and
        // section directly rather than through the listeners.
        LoadLangs();

        quotesLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen folder and index, then rebuilds the section list, which in
                // turn loads the quotes for the selected section.
                selectedLangDir = spinnerArray.get(position);
                selectedLangId = position;
                LoadSections();
                // The spinner's first child is its displayed item view, and its text is forced to
                // white. The child can be null before the spinner has laid one out.
                TextView spinnerTextChild = (TextView) parent.getChildAt(0);
                if (spinnerTextChild != null) {
                    spinnerTextChild.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        quotesSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // LoadQuotes compares the new path with currJob, so picking the section that is
                // already shown does nothing.
                LoadQuotes();
                TextView spinnerTextChild = (TextView) parent.getChildAt(0);
                if (spinnerTextChild != null) {
                    spinnerTextChild.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the quote to the starting activity under the QUOTE_EXPORTED extra with result code
     * 12, then closes this screen.
     */
    public void sendQuoteToMain(String quote){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(QUOTE_EXPORTED,quote);
        setResult(12,returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    /**
     * Converts density-independent pixels to pixels for the current display. The cast truncates,
     * so 5dp at density 1.5 gives 7 rather than 7.5.
     */
    public int dpToPixels(int dp) {
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Builds the asset path of the selected file. If that path differs from currJob, it clears the
     * list and loads the file in the background.
     */
    public void LoadQuotes(){
        // For an ArrayAdapter the selected item id equals its position, so it indexes
        // sectionSpinnerArray. For language en and a section file 01.Love the key is
        // quotes/en/01.Love.
        final String jobKey = "quotes/" + selectedLangDir + "/" + sectionSpinnerArray.get((int) quotesSection.getSelectedItemId());

        // If the key matches the one shown or loading, the current cards stay and nothing is
        // reloaded.
        if (!jobKey.equals(currJob)) {
            currJob = jobKey;

            quotesHolder.removeAllViews();
            // The scroll is posted so that it runs after the removed views have been laid out.
            quotesHolderScroll.post(new Runnable() {
                @Override
                public void run() {
                    quotesHolderScroll.scrollTo(0, 0);
                }
            });

            AsyncJob.OnBackgroundJob quotesJob = new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    // The currJob checks recur before each costly step and before each quote, so a
                    // job overtaken by a newer selection returns early. The context check stops
                    // the work once no context is available.
                    if (!currJob.equals(jobKey)) return;
                    if (getApplicationContext() == null) return;

                    AssetManager am = getAssets();
                    try {

                        if (!currJob.equals(jobKey)) return;
                        if (getApplicationContext() == null) return;

                        // The whole asset is read as text in 1024-character chunks; read returns
                        // -1 at the end of the stream, which ends the loop.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(am.open(jobKey)));

                        final StringBuffer out = new StringBuffer();
                        final char[] b = new char[1024];
                        int n;
                        while ((n = reader.read(b)) > 0) {
                            out.append(b, 0, n);
                        }
                        reader.close();

                        if (!currJob.equals(jobKey)) return;
                        if (getApplicationContext() == null) return;

                        // The file must be a JSON object whose quotes member is an array of
                        // strings.
                        JSONObject jsn = new JSONObject(out.toString());
                        JSONArray quotesArr = jsn.getJSONArray("quotes");

                        if (!currJob.equals(jobKey)) return;
                        if (getApplicationContext() == null) return;

                        // The array goes through commonFuncs.shuffleJsonArray before any card is
                        // made, so the cards follow the array as it stands after that call.
                        commonFuncs.shuffleJsonArray(quotesArr);


                        for (int i = 0; i < quotesArr.length(); i++) {
                            if (!currJob.equals(jobKey)) return;
                            if (getApplicationContext() == null) return;

                            final String string = quotesArr.getString(i);
                            // Each quote gets its own main-thread post, and that post checks
                            // currJob again because the user may switch sections between posting
                            // and running. Without the check, cards from an old file would land in
                            // the newly cleared list.
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if (!currJob.equals(jobKey)) return;
                                    quotesHolder.addView(new quoteCard(getApplicationContext(), string, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendQuoteToMain(string);
                                        }
                                    }, new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                            sendIntent.setType("text/*");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, string);
                                            startActivity(Intent.createChooser(sendIntent, "Share the quote : "));
                                            return true;
                                        }
                                    }), lpa);
                                }
                            });

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A missing or unreadable file shows a toast on the main thread. Malformed
                        // JSON is only logged, which can leave the list empty or partly filled.
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                Toast.makeText(getApplicationContext(),getString(R.string.error_quotes_load),Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };

            AsyncJob.doInBackground(quotesJob);
        }

    }


    /**
     * Lists the section files of the selected language, fills the section spinner with their
     * display names, then loads the quotes.
     */
    public void LoadSections() {
        AssetManager am = getAssets();

        try {
            sectionSpinnerArray = new ArrayList(Arrays.asList(am.list("quotes" + "/" + selectedLangDir)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<String> spinnerArrayTranslated = new ArrayList<String>();

        for (String word : sectionSpinnerArray) {
            // The display name is the part after the first dot, so 01.Love shows as Love. A name
            // without a dot gives indexOf -1 and is shown whole.
            int dot = word.indexOf(".");
            spinnerArrayTranslated.add(word.substring(dot + 1));
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayTranslated);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quotesSection.setAdapter(adapter);
        // Loads quotes right away. If the section listener also fires for the same selection, the
        // currJob check in LoadQuotes skips the repeat.
        LoadQuotes();
    }


    //Load all languages avaliable
    private void LoadLangs() {

        try {
            // Each entry under the quotes asset folder is treated as a language folder.
            spinnerArray = new ArrayList(Arrays.asList(getAssets().list("quotes")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<String> spinnerArrayTranslated = new ArrayList<String>();

        for (String word : spinnerArray) {
            // A string resource with the same name as the folder supplies its display label.
            // getIdentifier returns 0 when there is no such resource, and the raw folder name is
            // shown instead.
            int resId = getResources().getIdentifier(word, "string", getPackageName());
            if (resId != 0) {
                String value = getResources().getString(resId);
                spinnerArrayTranslated.add(value);
            } else {
                spinnerArrayTranslated.add(word);
            }
        }

        ArrayAdapter<String> langAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayTranslated);

        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        quotesLang.setAdapter(langAdapter);

        //Load Default language
        if (Locale.getDefault().getLanguage().equals(LANG_FR))
            selectedLangDir = LANG_FR;

        int selectId = spinnerArray.indexOf(selectedLangDir);
        // If the folder is not in the list, indexOf returns -1 and the first folder is selected
        // and loaded instead.
        selectedLangId = Math.max(0, selectId);
        // Reading the name back from the list keeps selectedLangDir equal to a folder that exists;
        // when neither fr nor en is present it becomes the first folder.
        selectedLangDir = spinnerArray.get(selectedLangId);
        quotesLang.setSelection(selectedLangId);

        LoadSections();

    }

}
