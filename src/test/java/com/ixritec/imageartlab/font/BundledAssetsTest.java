package com.ixritec.imageartlab.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.quotes_browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {

    @Test
    public void bundledFontsListEveryFolderAndLoad() {
        fontListAdapter adapter = new fontListAdapter(RuntimeEnvironment.getApplication(), R.layout.font_item, null, null);
        adapter.generateContentFor(0);
        String[] expected = {"Sans", "DejaVu Sans", "Serif", "DejaVu Serif"};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            fontItem item = adapter.getItem(i);
            assertEquals(expected[i], item.type == fontItem.SECTION ? item.category_name : item.font_name);
        }
        assertTrue(adapter.hasActualItems);
        // the row view builds its typeface from the asset
        adapter.getView(3, null, new ListView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void quotesShowLanguagesSectionsAndCards() {
        quotes_browser browser = Robolectric.buildActivity(quotes_browser.class).setup().get();
        Spinner lang = browser.findViewById(R.id.quote_lang);
        Spinner section = browser.findViewById(R.id.quote_section);
        assertEquals(Arrays.asList("English", "Français"), Arrays.asList(lang.getAdapter().getItem(0), lang.getAdapter().getItem(1)));
        assertEquals(2, section.getAdapter().getCount());
        assertEquals("Wisdom", section.getAdapter().getItem(0));

        LinearLayout cards = browser.findViewById(R.id.quotesHolder);
        int quotes = 6; // in quotes/en/01.Wisdom
        for (int i = 0; i < 100 && cards.getChildCount() < quotes; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(quotes, cards.getChildCount());
    }
}
