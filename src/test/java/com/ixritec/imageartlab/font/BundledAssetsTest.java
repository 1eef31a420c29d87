/*
 * Robolectric tests that the bundled assets reach the screen: fonts listed by the font adapter and
 * picked into a preview, quotes loaded into the quote browser, and sticker, emoji and background
 * folders listed in the editor's panels. Where loading runs on a worker thread, the tests poll in
 * real time, sleeping and then draining the main looper until the expected count or toast appears.
 */
package com.ixritec.imageartlab.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.TinyDB;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.controls.widgets.textSelector;
import com.ixritec.imageartlab.quotes_browser;
import com.ixritec.imageartlab.undo.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {

    @Test
    public void bundledFontsListEveryFolderAndLoad() throws Exception {
        // No callbacks are given; list 0 holds the bundled fonts, each section followed by its
        // fonts.
        fontListAdapter adapter = new fontListAdapter(RuntimeEnvironment.getApplication(), R.layout.font_item, null, null);
        adapter.generateContentFor(0);
        String[] expected = {"Sans", "DejaVu Sans", "Serif", "DejaVu Serif"};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            fontItem item = adapter.getItem(i);
            // A section row shows its category name, a font row its font name.
            assertEquals(expected[i], item.type == fontItem.SECTION ? item.category_name : item.font_name);
        }
        assertTrue(adapter.hasActualItems);
        // the row view builds its typeface from the asset
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Building the row for DejaVu Serif loads its typeface from the asset; the test only needs
        // it to throw nothing.
        adapter.getView(3, null, list);

        // an imported font (a file) in the recents shows its row and is picked into the preview
        File ttf = File.createTempFile("Imported", ".ttf");
        // The imported font is a copy of a bundled one, so it is a real font file.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("fonts/Sans/DejaVu Sans.ttf"), ttf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        new TinyDB(RuntimeEnvironment.getApplication()).putList("last_userFonts", new ArrayList<>(Arrays.asList(ttf.getPath())));
        textSelector preview = new textSelector(RuntimeEnvironment.getApplication());
        preview.updateText("Text");
        adapter = new fontListAdapter(RuntimeEnvironment.getApplication(), R.layout.font_item, preview::setFontToSelected, null);
        adapter.generateContentFor(2);
        // Row 1 is the imported font; clicking it calls setFontToSelected, so the preview's last
        // font span points at the file.
        adapter.getView(1, null, list).performClick();
        assertEquals(ttf.getPath(), preview.getFontsIds().getLastAttr().getFont().getPath());
    }

    @Test
    public void quotesShowLanguagesSectionsAndCards() throws Exception {
        quotes_browser browser = Robolectric.buildActivity(quotes_browser.class).setup().get();
        Spinner lang = browser.findViewById(R.id.quote_lang);
        Spinner section = browser.findViewById(R.id.quote_section);
        // Two languages in this order, and two sections for the first.
        assertEquals(Arrays.asList("English", "Français"), Arrays.asList(lang.getAdapter().getItem(0), lang.getAdapter().getItem(1)));
        assertEquals(2, section.getAdapter().getCount());
        assertEquals("Wisdom", section.getAdapter().getItem(0));

        LinearLayout cards = browser.findViewById(R.id.quotesHolder);
        int quotes = 6; // in quotes/en/01.Wisdom
        // Up to 500 tries of 20 milliseconds, about 10 seconds, stopping as soon as all six cards
        // are there.
        for (int i = 0; i < 500 && cards.getChildCount() < quotes; i++) {
            Thread.sleep(20); // real time: the cards load on a worker thread (SystemClock.sleep only moves Robolectric's clock)
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(quotes, cards.getChildCount());

        // a section file that cannot be opened shows the error
        Field dir = quotes_browser.class.getDeclaredField("selectedLangDir");
        dir.setAccessible(true);
        dir.set(browser, "none");
        browser.LoadQuotes();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(browser.getString(R.string.error_quotes_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickerAndBackgroundPanelsListTheBundledFolders() throws Exception {
        // The sticker action with the shape type opens the panel that lists the stickers folder.
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        editor.doActionFor(TabActions.NEW_STICKER, History.ComponentType.shape);
        waitForEntries(editor, editor.getAssets().list("stickers").length);
        // Switching to emojis and back lists each folder anew, so each count follows its asset
        // folder.
        editor.findViewById(R.id.emoji_rButton).performClick();
        waitForEntries(editor, editor.getAssets().list("emojis").length);
        editor.findViewById(R.id.sticker_rButton).performClick();
        // Clicking the first sticker places it in the current shape, which is then no longer
        // empty.
        waitForEntries(editor, editor.getAssets().list("stickers").length).getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.textContain.getCurrentShape().isEmptySticker());
        editor.findViewById(R.id.option_edit_done).performClick();

        // Action 43 with the bg type opens a panel whose entries match the bg folder; picking the
        // first sets a bitmap background.
        editor.doActionFor(43, History.ComponentType.bg);
        waitForEntries(editor, editor.getAssets().list("bg").length).getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.hasBitmapBg());
    }

    /** The entries of the open panel's list, once the background job has added them all. */
    private static ViewGroup waitForEntries(MainActivity editor, int count) throws InterruptedException {
        // The loop gives up after 500 tries of 20 milliseconds, and the assert then fails with the
        // count reached.
        ViewGroup entries = editor.findViewById(R.id.option_container).findViewById(R.id.addingSpace);
        for (int i = 0; i < 500 && entries.getChildCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, entries.getChildCount());
        return entries;
    }
}
