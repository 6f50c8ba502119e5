/*
 * Hosts the game as a local web page inside a WebView and bridges it to native code in both
 * directions. The page talks to Java by writing console messages of the form command|argument,
 * which initWebConsole parses and dispatches. Java talks back by loading javascript: URLs that
 * call the page's functions. Billing and the saved game are set up only after the page sends
 * "ready", so the page's functions exist before Java calls them. The back button is also handed to
 * the page, which closes the app by sending "close".
 */
package ru.evvotra.honestmafia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class MainActivity extends Activity {
    private WebView webView;
    private SaveFile saveFile;
    private Billing billing;

    private String getLang() {
        // Keeps the language part of the default locale, e.g. "en_US" becomes "en"; it is passed
        // as the URL fragment below.
        return Locale.getDefault().toString().split("_")[0];
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        saveFile = new SaveFile(this);

        initWebView();
        initWebConsole();
        webView.loadUrl("file:///android_asset/index.html#"+getLang());
        setContentView(webView);
    }

    /**
     * Runs when the page sends "ready"; the saved data is script text executed as is, and an empty
     * save starts a new game through initNewData.
     */
    private void onJSReady() {
        billing = new Billing(this);

        String data = saveFile.load();
        // Relies on load returning a string, possibly empty, never null.
        if(data.length() > 0) {
            webView.loadUrl("javascript:"+data);
        } else {
            webView.loadUrl("javascript:initNewData();");
        }
    }

    private void initWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(getResources().getColor(R.color.asphalt));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
    }

    private void initWebConsole() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("out", cmsg.message() + " " + cmsg.lineNumber() + " " + cmsg.sourceId()   );

                // The pipe is escaped because split takes a regex; e.g. "purchase|normal" gives
                // command "purchase" and argument "normal". Unknown commands fall through and are
                // still consumed.
                String[] commands = cmsg.message().split("\\|");
                String command = commands[0];
                if (command.equals("close")) {
                    closeApp();
                } else if (command.equals("forceSave")){
                    String data = commands[1];
                    // A payload of "stop" is saved as an empty string, which onJSReady later
                    // treats as no saved game.
                    if (data.equals("stop")) {
                        data = "";
                    }

                    saveFile.save(data);
                } else if(command.equals("ready")) {
                    onJSReady();
                } else if(command.equals("purchase")) {
                    String id = commands[1];
                    // billing is created only in onJSReady, so this path needs the page to have
                    // sent "ready" first.
                    billing.launchBilling(id);
                } else if (command.equals("market")) {
                    // Opens the store app first; if no activity handles the market scheme, it
                    // falls back to the store web page.
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                        "market://details?id="
                                                + "ru.evvotra.honestmafia")));
                    } catch(ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                        "http://play.google.com/store/apps/details?id="
                                                + "ru.evvotra.honestmafia")));
                    }
                } else if (command.equals("goto")) {
                    final String appName = commands[1];
                        // An installed package is launched directly; otherwise its store page is
                        // opened, again falling back from the store app to the web page.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appName);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=" + appName));
                            try {
                                startActivity(intent);
                            } catch(ActivityNotFoundException anfe) {
                                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
                                startActivity(intent);
                            }
                        }
                }

                // Returning true marks every message as handled, including unknown ones.
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's own state in the bundle before the base class saves its part.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    public void closeApp(){
        // Calls the base back behaviour directly, bypassing the override below; by default this
        // finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to the page's onBack, which can answer with "close" to reach closeApp.
        webView.loadUrl("javascript:onBack();");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setPrice(String skuId, String price) {
        // E.g. skuId "big" and a price string produce setPrice("big", "<price>"); both values are
        // inserted between quotes without escaping.
        String s = "javascript:setPrice(\"" + skuId + "\", \"" + price + "\");";
        Log.d("Price", s);
        webView.loadUrl(s);
    }

    public void setFull(String id, Boolean showTY) {
        String s = "javascript:setFull(\"" + id + "\");";
        if (showTY) {
            // Appending to the same script makes both calls run in one load, with setFull first.
            s += "showThankYouView(\"" + id + "\");";
        }
        webView.loadUrl(s);
    }

    public void setFree() {
        // Called when billing is unavailable, so the page can switch to its free mode.
        webView.loadUrl("javascript:setFree();");
    }
}
