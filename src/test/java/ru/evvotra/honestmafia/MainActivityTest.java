/*
 * Drives MainActivity under Robolectric by handing console messages to the WebView's chrome
 * client, which is how these tests speak as the page. The tests then check the javascript: URL the
 * activity loads in reply, or the intent it starts. Each test builds a fresh activity after
 * clearing the stub BillingClient's static state. A test therefore sets its own prices, owned
 * items, setup failure or paid flow, and can call start() again to get a new activity that sees
 * only what was saved.
 */
package ru.evvotra.honestmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The stub's fields are static, so without this a previous test's prices, owned items or
        // setup failure would leak into this one.
        BillingClient.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the WebView as the first child of the content view, so the activity must have set
        // it as its content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Posts the message as a LOG console line, then runs the main looper's queued tasks, such as
     * billing callbacks posted by the stub. Only then does it read the activity's reply.
     */
    private String send(String message) {
        shadowOf(webView).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idle();
        // If the message made the activity load nothing, this still returns the previous URL; the
        // cancelled purchase check depends on that.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "ru")
    public void startShowsThePageInItsLanguage() {
        assertEquals("file:///android_asset/index.html#ru", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0xff34495e, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void readyStartsANewGameOrRestoresTheSavedOne() {
        assertEquals("javascript:initNewData();", send("ready"));
        // The text after the bar is written out at once, and a later ready replays it as
        // javascript.
        send("forceSave|restore([\"Anna\"]);");
        // A second start() builds a new activity, so the restore below must come from the saved
        // file rather than from the old activity.
        start();
        assertEquals("javascript:restore([\"Anna\"]);", send("ready"));
        // Saving "stop" means the next ready starts a new game instead of restoring.
        send("forceSave|stop");
        start();
        assertEquals("javascript:initNewData();", send("ready"));
    }

    @Test
    public void backAsksThePageAndCloseFinishes() {
        activity.onBackPressed();
        assertEquals("javascript:onBack();", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        send("close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void billingTellsThePagePricesOwnedItemsOrThatItIsFree() {
        BillingClient.onSale.put("auto", "75 RUB");
        assertEquals("javascript:setPrice(\"auto\", \"75 RUB\");", send("ready"));
        BillingClient.owned.add("big");
        // An owned SKU makes setFull the last thing loaded, after any price.
        assertEquals("javascript:setFull(\"big\");", send("ready"));
        // A failed billing setup gives setFree even though a price and an owned item are still
        // set.
        BillingClient.setupResponse = BillingClient.BillingResponse.BILLING_UNAVAILABLE;
        assertEquals("javascript:setFree();", send("ready"));
    }

    @Test
    public void purchaseThanksWhenPaidAndChangesNothingWhenCancelled() {
        BillingClient.onSale.put("normal", "149 RUB");
        String price = send("ready");
        // Without payNextFlow the stub reports USER_CANCELED; the activity then loads nothing, so
        // the last URL is still the price from ready.
        assertEquals(price, send("purchase|normal"));
        // The stub's next flow succeeds once and records "normal" as owned.
        BillingClient.payNextFlow = true;
        assertEquals("javascript:setFull(\"normal\");showThankYouView(\"normal\");", send("purchase|normal"));
    }

    private void assertOpensTheStoreOrElseTheWebPage(String message, String id) {
        send(message);
        assertEquals(Uri.parse("market://details?id=" + id), shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + id);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        send(message);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void marketOpensTheStoreOrElseTheWebPage() {
        assertOpensTheStoreOrElseTheWebPage("market", "ru.evvotra.honestmafia");
    }

    @Test
    public void gotoStartsAnInstalledAppOrOpensItsStorePage() {
        // A launcher activity is registered for this package, so goto finds the installed app and
        // starts it instead of a store page.
        ComponentName game = new ComponentName("org.example.game", "org.example.game.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        send("goto|org.example.game");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());

        // No activity is registered for this package, so goto takes the same store-then-web path
        // as market.
        assertOpensTheStoreOrElseTheWebPage("goto|org.example.missing", "org.example.missing");
    }
}
