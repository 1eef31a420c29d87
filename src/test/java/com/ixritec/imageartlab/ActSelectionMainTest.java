/*
 * Robolectric tests of the start menu. Each test clicks a card view and checks the Intent the
 * activity started, read from its shadow, or the latest toast. A null result from click shows that
 * nothing was started.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ixritec.imageartlab.models.ApiVersion;
import com.ixritec.imageartlab.utilities.PreferencesUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActSelectionMainTest {
    /**
     * Rebuilt before each test, so the started intents of one test do not carry into the next.
     */
    private ActSelectionMain menu;

    @Before
    public void openMenu() {
        // The ApiVersion is put in the preferences before the activity is built, so it is there
        // when setup creates the activity.
        PreferencesUtility.getInstance(RuntimeEnvironment.getApplication()).setApiVersion(new ApiVersion());
        menu = Robolectric.buildActivity(ActSelectionMain.class).setup().get();
    }

    /** Lets the package manager resolve intents like this one, as if an app handled them. */
    private static void handledBySomeApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Handler";
        // Only intents matching the one given resolve to this handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent click(int cardId) {
        menu.findViewById(cardId).performClick();
        // The next started intent is taken off the shadow's queue, so each click sees its own
        // intent; the result is null when nothing started.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void createSavedAndTemplateOpenTheEditorInTheirMode() {
        int[] cards = {R.id.card_create, R.id.card_saved, R.id.card_template};
        String[] modes = {ActSelectionMain.VALUE_FOR_CREATE, ActSelectionMain.VALUE_FOR_SAVED, ActSelectionMain.VALUE_FOR_TEMPLATE};
        for (int i = 0; i < cards.length; i++) {
            Intent started = click(cards[i]);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra(ActSelectionMain.KEY_FOR));
        }
        // The long click is handled but starts nothing.
        assertTrue(menu.findViewById(R.id.card_saved).performLongClick());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void rateUsOpensTheStoreAppOrElseTheStoreWebPage() {
        // With activity checks on, starting an intent that nothing resolves throws, so the started
        // Uri shows which one could be resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.ixritec.imageartlab");
        handledBySomeApp(new Intent(Intent.ACTION_VIEW, web));
        // Only the web page resolves, so it is started; once the market Uri resolves too, the
        // market Uri is chosen first.
        assertEquals(web, click(R.id.card_rate_us).getData());

        Uri market = Uri.parse("market://details?id=com.ixritec.imageartlab");
        handledBySomeApp(new Intent(Intent.ACTION_VIEW, market));
        assertEquals(market, click(R.id.card_rate_us).getData());
    }

    @Test
    public void shareSendsTheStoreLink() {
        Intent chooser = click(R.id.card_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the end is checked, so any text may come before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ixritec.imageartlab"));
    }

    @Test
    public void feedbackNeedsANetworkAndAnEmailApp() {
        click(R.id.card_feedback);
        // With no app for mailto, the menu shows this toast.
        assertEquals(menu.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());

        handledBySomeApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        Intent email = click(R.id.card_feedback);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The body ends with the device name.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Device info (don't remove) : " + Utils.getDeviceName()));

        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, nothing starts and the no-internet toast shows, even though an
        // email app is present.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(null, click(R.id.card_feedback));
        assertEquals(menu.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backExitsOnlyWhenPressedTwice() {
        // The first press does not finish the activity; the second does.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
