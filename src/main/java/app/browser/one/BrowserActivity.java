/*
 * Runs a WebView browser that filters page loads and resource requests against in-memory domain
 * maps (blacklist, ad list, greenlist, TLD list), which background tasks started in onCreate fill
 * from the database and raw resource files. Each load path funnels through isBlocked, which also
 * sets the shared statics urlDomain and domainListType; callers then read these right away for
 * history rows, address bar colour and ad handling, so a check must come just before those reads.
 * loadAddress turns typed text into a URL or a search, and the WebViewClient callbacks keep
 * currentUrl, currentDomain and greenMode in step as pages start and finish. Toolbar buttons and
 * menu items open dialogs for bookmarks, history, greenlist, cache clearing, page source and
 * sharing, mostly backed by ConnectionDatabase. On launch, processIntent runs once the blacklist
 * task finishes; later intents come in through onNewIntent.
 */
package app.browser.one;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BrowserActivity extends AppCompatActivity
{
    // Basic info
    static String appName = "";
    /**
     * appName and versionName are filled in onCreate from the package info and keep their empty
     * defaults if the lookup fails; appName also forms the names of exported history and page
     * source files.
     */
    static String versionName = "";
    private int versionCode = 0;

    // Settings
    static char csvSeparator = ',';
    /**
     * csvQuote and the separator above are passed to exportQuery when history is written to CSV.
     */
    static char csvQuote = '"';

    // General variables
    static HashMap blacklistMap = new HashMap();
    /**
     * Each map is keyed by a trimmed domain (or TLD) with its row id as value; lookups only test
     * for a non-null result, so the value itself is never used. The maps are filled on AsyncTask
     * background threads and read from the UI and WebView threads.
     */
    static HashMap adlistMap = new HashMap();
    /**
     * Consulted by isBlocked: a host whose last label is a key here is reduced to its last three
     * labels instead of two.
     */
    static HashMap tldMap = new HashMap();
    /**
     * Rebuilt from the greenlist table by prepareGreenlist after each add or delete; a hit gives
     * list type "+".
     */
    static HashMap greenlistMap = new HashMap();
    /**
     * True from onPageStarted until onPageFinished; addBookmark refuses to bookmark while it is
     * set.
     */
    static boolean pageLoading;
    static String currentUrl;                // URL of page requested or loaded in browser
    static URI currentUri;                   // URI of page currently loaded in browser
    static String currentDomain;             // Domain of page currently loaded in browser
    /**
     * Overwritten by every isBlocked call, first with the full host and then with the reduced form
     * used for list lookups; null when the URL has no host.
     */
    static String urlDomain;                 // Domain of a URL
    /**
     * Null until onCreate sets it. After that it changes only when isBlocked reaches its host
     * check, so a data: URL, a host-less URL or an empty blacklist leaves the previous value in
     * place.
     */
    static String domainListType;            // Domain list type for URL, "G" if not in any list
    /**
     * While greenOnlyMode is true, isBlocked blocks every host whose list type is not "+".
     */
    static boolean greenOnlyMode;

    /**
     * Set by processIntent from the intent's action; onBackPressed compares it with ACTION_VIEW.
     */
    static String intentAction = "";
    static String launchUrl = "";            // URL received in the launching Intent
    /**
     * Set by processIntent after it loads an intent URL; the next onPageFinished then requests the
     * body HTML, reloads currentUrl and clears the flag, so this happens once per intent.
     */
    static boolean launchedFromIntent = false;

    // File chooser request code
    static int fileChooserRequestCode = 100;
    /**
     * At most one pending WebView file chooser callback; onActivityResult answers it with the
     * chosen Uri or null and then clears it.
     */
    private static ValueCallback fileCallback;

    // Green mode (domain of current URL is in the greenlist)
    static boolean greenMode = false;

    // Bookmark flag (true = current URL is bookmarked or is the home page)
    static boolean bookmarkActive = false;
    static boolean sessionFlag = false;
    static boolean pageFinished = false;

    /**
     * Last URL read from the database on start. onPageFinished skips the history insert when a
     * finished URL equals it, so restoring the last page does not record it twice.
     */
    static String savedUrl = "";

    /****************************************************
     * Override default onCreate method
     ****************************************************/

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("BrowserActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_browser);
        final View contentView = findViewById(R.id.content_main);
        final View fullscreenContentLayout = findViewById(R.id.fullscreen_layout);
        getSupportActionBar();

        final WebView webView = findViewById(R.id.browserContent);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final View addressBar = findViewById(R.id.addressBar);

        // Init basic info
        try
        {
            // A failed package lookup is only logged; the names and version keep their defaults.
            appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Instantiate database helper
        final ConnectionDatabase db = ConnectionDatabase.getInstance(this);

        // Set visibility of TOR button
        ImageButton buttonTor = findViewById(R.id.tor);
        // Visibility follows MainActivity.torEnabled; no click listener is attached to this button
        // here.
        if (MainActivity.torEnabled)
            buttonTor.setVisibility(View.VISIBLE);
        else
            buttonTor.setVisibility(View.GONE);

        // Set up Back button
        ImageButton buttonBack = findViewById(R.id.goBack);
        // Goes back in WebView history when possible, otherwise falls through to onBackPressed.
        // That override also acts only when the WebView has focus and can go back, so at the start
        // of history the press does nothing.
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    onBackPressed();
            }
        });
        // Hide Back button if option not set
        if (MainActivity.showBackButton)
            buttonBack.setVisibility(View.VISIBLE);
        else
            buttonBack.setVisibility(View.GONE);

        // Set up Forward button
        ImageButton buttonForward = findViewById(R.id.goForward);
        // At the end of forward history the press does nothing.
        buttonForward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });
        // Hide Forward button if option not set
        if (MainActivity.showForwardButton)
            buttonForward.setVisibility(View.VISIBLE);
        else
            buttonForward.setVisibility(View.GONE);

        // Set up Security button
        ImageButton buttonSecurity = findViewById(R.id.security);
        // The Security button finishes this activity rather than opening a screen.
        buttonSecurity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Set up Bookmark Manager button
        ImageButton buttonBookmarks = findViewById(R.id.bookmark);
        buttonBookmarks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showBookmarks(BrowserActivity.this, webView);
            }
        });
        // Hide Bookmarks button if option not set
        if (MainActivity.showBookmarkButton)
            buttonBookmarks.setVisibility(View.VISIBLE);
        else
            buttonBookmarks.setVisibility(View.GONE);

        // Set up Share button
        ImageButton buttonShare = findViewById(R.id.share);
        buttonShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sharePage(BrowserActivity.this, webView);
            }
        });

        // Hide Share button if option not set
        if (MainActivity.showShareButton)
            buttonShare.setVisibility(View.VISIBLE);
        else
            buttonShare.setVisibility(View.GONE);

        // Set up Home button
        ImageButton buttonHome = findViewById(R.id.home);
        // Home writes into currentUrl first because loadAddress takes its input only from that
        // field.
        buttonHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                currentUrl = MainActivity.homeUrl;
                loadAddress(BrowserActivity.this, webView);
            }
        });

        // Hide Home button if option not set
        if (MainActivity.showHomeButton)
            buttonHome.setVisibility(View.VISIBLE);
        else
            buttonHome.setVisibility(View.GONE);

        // Set up Menu button
        ImageButton buttonMenu = findViewById(R.id.menu);
        buttonMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openOptionsMenu();
            }
        });

        // Hide Menu button if option not set
        if (MainActivity.showMenuButton)
            buttonMenu.setVisibility(View.VISIBLE);
        else
            buttonMenu.setVisibility(View.GONE);

        // Set up address bar to prompt for a new address
        EditText currentDomain = addressBar.findViewById(R.id.currentDomain);

        // The local currentDomain is this EditText and hides the static field of the same name
        // within onCreate; the callbacks below reach the static through
        // BrowserActivity.currentDomain. Tapping the field opens the address dialog instead of
        // editing in place.
        currentDomain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                promptAddress(BrowserActivity.this, webView);
            }
        });

        // AsyncTask.execute runs tasks one at a time on a single background thread, so these four
        // loaders run in this order and the maps can still be empty during the first load. While
        // the blacklist map is empty, isBlocked lets every URL through.
        prepareBlacklist(this);
        prepareAdList(this);
        prepareTldList(this);
        prepareGreenlist(this);

        // Set up WebChromeClient to control overall display
        webView.setWebChromeClient(new WebChromeClient()
        {
            // Asks the user before granting a page's resource request. Allow grants exactly the
            // resources that were requested; Deny and cancelling the dialog both deny, so every
            // path answers the request.
            @Override
            public void onPermissionRequest(final PermissionRequest request)
            {
                // One requested resource per line, shown under the requesting origin.
                StringBuilder resources = new StringBuilder();
                for (String resource : request.getResources())
                    resources.append("\n").append(resource);

                AlertDialog.Builder builder =  new AlertDialog.Builder(BrowserActivity.this);
                builder.setTitle(appName)
                        .setMessage(request.getOrigin() + " requests access to:\n" + resources + "\n\nAllow?")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                request.deny();
                            }
                        });

                Dialog dialog = builder.create();
                // Covers closing the dialog with back or a tap outside, which fires neither
                // button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        request.deny();
                    }
                });
                dialog.show();
            }

            // Handles a page's file input by starting the system picker; the selection comes back
            // through onActivityResult under fileChooserRequestCode.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams)
            {
                // A callback still pending from an earlier chooser is answered with null before it
                // is replaced, so that request is released.
                if (fileCallback != null)
                    fileCallback.onReceiveValue(null);

                fileCallback = filePathCallback;
                // createIntent builds a picker intent from the page's file input parameters, such
                // as accepted types.
                Intent intent = fileChooserParams.createIntent();

                try
                {
                    startActivityForResult(intent, fileChooserRequestCode);
                    // Returning true tells WebView this handler will call fileCallback later.
                    return true;
                }
                catch (ActivityNotFoundException e)
                {
                    // With no picker app available the callback is dropped and false returned,
                    // telling WebView this handler will not call it.
                    fileCallback = null;
                    Utility.showSimpleSnackbar(BrowserActivity.this, contentView, getString(R.string.message_file_chooser_error), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                    return false;
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // WebView reports 0 to 100, which the progress bar shows directly.
                progressBar.setProgress(newProgress);
            }
        });

        // Set up WebViewClient to control page display
        webView.setWebViewClient(new WebViewClient()
        {
            // Builds a message from the primary certificate error. With showSslSnackbar on, the
            // user gets a snackbar whose action calls proceed and whose dismissal calls cancel;
            // with it off, only a notice is shown.
            @SuppressLint("SourceLockedOrientationActivity")
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error)
            {
                String message = "";
                // Error kinds not listed, such as SSL_DATE_INVALID or SSL_INVALID, leave the
                // message empty.
                switch (error.getPrimaryError())
                {
                    case SslError.SSL_UNTRUSTED:
                        message = webView.getContext().getString(R.string.message_certificate_authority_untrusted);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = webView.getContext().getString(R.string.message_certificate_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = webView.getContext().getString(R.string.message_certificate_hostname_mismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = webView.getContext().getString(R.string.message_certificate_not_yet_valid);
                        break;
                }

                Log.d("BrowserActivity", "onReceivedSslError:  " + message);
                if (MainActivity.showSslSnackbar)
                {
                    Utility.showSnackbar(webView.getContext(), webView, message, 8000, Color.WHITE, Color.WHITE,
                            R.color.colorError, new Snackbar.Callback()
                            {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event)
                                {
                                    handler.cancel();
                                }
                            }, webView.getContext().getString(R.string.message_allow_untrusted_certificate), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    handler.proceed();
                                }
                            });
                }
                else
                {
                    Utility.showSimpleSnackbar(webView.getContext(), webView, message, Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public synchronized boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                final ConnectionDatabase db = ConnectionDatabase.getInstance(BrowserActivity.this);

                if (url.startsWith("source://"))
                {
                    try
                    {
                        // encodeURI leaves "+" as it is, so it must not turn into a space here
                        String pageSource = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
                        pageSource = pageSource.substring(9);
                        showPageSource(webView.getContext(), webView, pageSource);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    return true;
                }

                if (url.startsWith("element://"))
                {
                    try
                    {
                        String pageSource = URLDecoder.decode(url, "UTF-8");
                        pageSource = pageSource.substring(10);
                        // With a non-null html argument requestElementHtml returns it unchanged,
                        // so this passes the decoded body through.
                        pageSource = requestElementHtml(webView, "body", "inner", pageSource);
                        // A blank body shows the tracking-detected message and loads currentUrl
                        // again through loadAddress.
                        if (pageSource.trim().equals(""))
                        {
                            Utility.showSimpleSnackbar(BrowserActivity.this, contentView, getString(R.string.message_tracking_detected), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                            loadAddress(BrowserActivity.this, webView);
                        }
                        else
                        {
                            // Math.min keeps substring in range, logging at most the first 100
                            // characters.
                            Log.d("BrowserActivity", "shouldOverrideUrlLoading - pageSource begins " + pageSource.substring(0, Math.min(100, pageSource.length())));
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    return true;
                }

                // isBlocked also refreshes urlDomain and domainListType, which the history insert
                // below and the ad checks further down read.
                if (isBlocked(url))
                {
                    Log.d("BrowserActivity", "shouldOverrideUrlLoading:  URL blocked - " + url);
                    db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);
                    Utility.showSimpleSnackbar(BrowserActivity.this, contentView, getString(R.string.message_blocked, url), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                    return true;
                }

                // If URL is for a different app, handle it
                boolean handleUrl = false;
                // tel:, mailto: and geo: links, and intent: links that mention google.com/maps,
                // are handed to another app with ACTION_VIEW and the WebView load is cancelled.
                if (url.startsWith("tel:"))
                    handleUrl = true;
                else if (url.startsWith("mailto:"))
                    handleUrl = true;
                else if (url.startsWith("geo:"))
                    handleUrl = true;
                else if (url.startsWith("intent:") && url.contains("google.com/maps"))
                    handleUrl = true;

                if (handleUrl)
                {
                    Log.d("BrowserActivity", "shouldOverrideUrlLoading - handling external scheme for URL " + url);
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Maps links name the Maps activity explicitly. If it cannot be started,
                        // the exception is only logged and the navigation is still cancelled.
                        if (url.contains("google.com/maps"))
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        webView.getContext().startActivity(intent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                }

                // PDF URLs are offered to a viewer app. There is no return here, so the rules
                // below still decide whether the WebView loads the URL as well.
                if (url.endsWith(".pdf"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    try
                    {
                        webView.getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Ad-list hits are recorded in history before the decision below, so they are
                // logged whether or not they load.
                if (domainListType.equals("A"))
                    db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);

                // greenMode belongs to the page being shown, set from its list type when it
                // loaded, not to this URL; so from a greenlisted page, links to ad-list domains
                // still load.
                if (greenMode)
                {
                    Log.d("BrowserActivity", "shouldOverrideUrlLoading - isGreen, URL = " + url);
                    return false;
                }

                // Outside green mode, ad-list domains are cancelled; blacklisted ones were stopped
                // above, and everything else ("G" or "+") loads.
                if (domainListType.equals("A"))
                {
                    Log.d("BrowserActivity", "shouldOverrideUrlLoading - not isGreen, URL = " + url);
                    return true;
                }

                return false;
            }

            // Acts as a second block check for main-frame loads that reach the WebView, for
            // example through loadUrl, which does not go through shouldOverrideUrlLoading. A
            // blocked URL is stopped before currentUrl changes.
            @Override
            public synchronized void onPageStarted(WebView webView, String url, Bitmap favicon)
            {
                if (MainActivity.hideUi)
                    hideSystemUi();

                if (isBlocked(url))
                {
                    Log.d("BrowserActivity", "onPageStarted:  URL blocked - " + url);
                    db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);
                    webView.stopLoading();
                    Utility.showSimpleSnackbar(BrowserActivity.this, contentView, getString(R.string.message_blocked, url), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                    return;
                }

                // Only unblocked URLs become currentUrl, so the address dialog and sharing use the
                // last allowed page.
                currentUrl = url;
                super.onPageStarted(webView, url, favicon);

                // Update green/orange address bar
                if (domainListType.equals("+"))
                    toggleGreenMode(BrowserActivity.this, true);
                else
                    toggleGreenMode(BrowserActivity.this, false);

                // Retints the bookmark and home buttons for the new URL; this runs a database
                // count on the UI thread.
                updateBookmarkIcons(BrowserActivity.this, url);
                progressBar.setVisibility(View.VISIBLE);
                pageLoading = true;
            }

            // Records history, updates currentUri and the address bar, and ends the loading state;
            // it also finishes the intent-launch sequence.
            @Override
            public synchronized void onPageFinished(WebView webView, String url)
            {
                // A finished data: page empties currentUrl, so a later processIntent without
                // intent data treats the browser as empty and loads the saved or home URL.
                if (url.startsWith("data:"))
                    currentUrl = "";
                else
                {
                    // Unblocked pages are written to history unless they equal savedUrl; blocked
                    // ones are always written but leave currentUri and the address bar alone.
                    if (!isBlocked(url))
                    {
                        // Update history
                        if (!url.equals(savedUrl))
                            db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);

                        try
                        {
                            // On a parse failure the exception is only logged and currentUri keeps
                            // the previous load's URI, which then supplies the host below.
                            currentUri = new URI(url);
                        }
                        catch (URISyntaxException e)
                        {
                            e.printStackTrace();
                        }

                        if (currentUri != null)
                        {
                            // Update variables listing current page domain, URI, and URL
                            BrowserActivity.currentDomain = currentUri.getHost();

                            // Update domain in address bar
                            EditText currentDomainField = addressBar.findViewById(R.id.currentDomain);
                            currentDomainField.setText(BrowserActivity.currentDomain);
                        }
                    }
                    else
                    {
                        Log.d("BrowserActivity", "onPageFinished:  URL blocked - " + url);
                        db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);
                    }
                }

                progressBar.setVisibility(View.GONE);
                pageLoading = false;
                pageFinished = true;

                if (launchedFromIntent)
                {
                    requestElementHtml(webView, "body", "inner", null);
                    loadAddress(BrowserActivity.this, webView);
                    launchedFromIntent = false;
                }
            }

            // Block resource requests, or log those from ad domains
            @Override
            public synchronized WebResourceResponse shouldInterceptRequest(WebView webView, String url)
            {
                // This is called for every resource, not just top-level pages, and on a WebView
                // background thread rather than the UI thread.
                // These four methods are synchronized, so that urlDomain and domainListType set
                // by isBlocked here are not overwritten while a navigation check reads them.
                URI uri = null;
                String requestHost = null;

                // data: URLs are not parsed, so uri stays null and they skip the strict-domain
                // check below.
                if (!url.startsWith("data:"))
                {
                    try
                    {
                        uri = new URI(url);
                        requestHost = uri.getHost();
                    }
                    catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                    }
                }

                // A blocked resource gets an empty HTML response with a null stream in place of
                // its network content.
                if (isBlocked(url))
                {
                    Log.d("BrowserActivity", "shouldInterceptRequest:  URL blocked - " + url);
                    db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);
                    return new WebResourceResponse("text/html", "UTF-8", null);
                }

                if (domainListType.equals("A"))
                    db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);

                // With strictDomains on, any resource whose host is not exactly the page's host
                // gets an empty response. For a page on example.com, a request to cdn.example.com
                // fails the equals test and is emptied. The check is skipped until currentDomain
                // is set and when the URL could not be parsed.
                if (MainActivity.strictDomains && BrowserActivity.currentDomain != null && uri != null && !BrowserActivity.currentDomain.equals(requestHost))
                {
                    Log.d("BrowserActivity", "shouldInterceptRequest:  strict mode, URL not in page domain - " + url);
                    return new WebResourceResponse("text/html", "UTF-8", null);
                }

                // Green mode lets every remaining request through, ad-list domains included; these
                // were already logged above.
                if (greenMode)
                {
                    Log.d("BrowserActivity", "shouldInterceptRequest - isGreen, URL = " + url);
                    return super.shouldInterceptRequest(webView, url);
                }

                // Outside green mode, ad-list resources get an empty response; other hosts load
                // normally.
                if (domainListType.equals("A"))
                    return new WebResourceResponse("text/html", "UTF-8", null);

                return super.shouldInterceptRequest(webView, url);
            }
        });

        // Set up WebSettings for Browser
        WebSettings webSettings = webView.getSettings();
        // User agent and minimum font size come from MainActivity's settings. JavaScript must stay
        // on, because page source and element capture work by loading javascript: URLs.
        webSettings.setUserAgentString(MainActivity.userAgent);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMinimumFontSize(MainActivity.minFontSize);

        // The forced variants of clearHistory and clearCache run without a confirmation dialog.
        if (MainActivity.clearHistoryOnStart)
            clearHistory(this, true);

        if (MainActivity.clearCacheOnStart)
            clearCache(this, webView, true);

        // Restore URL that was current on last close
        if (MainActivity.restoreLastUrl)
        {
            // getLastUrl supplies the page to restore; a null, empty or blocked value falls back
            // to the home URL. Calling isBlocked here also sets urlDomain for the lookup below.
            savedUrl = db.getLastUrl();
            if (savedUrl == null || savedUrl.equals("") || isBlocked(savedUrl))
                currentUrl = MainActivity.homeUrl;
            else
                currentUrl = savedUrl;
        }
        else
            currentUrl = MainActivity.homeUrl;
        // urlDomain is set only if isBlocked ran above; otherwise it is still null, and
        // getDomainListType(null) finds no map entry and returns "G".
        domainListType = getDomainListType(urlDomain);
        Log.d("BrowserActivity", "domainList = " + domainListType);

        // This first load can run before the list loaders finish. processIntent later loads again
        // only for an intent URL or an empty currentUrl.
        loadAddress(this, webView);
    }

    /****************************************************
     * Override other default methods
     ****************************************************/

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("BrowserActivity", "onNewIntent:  intent = " + intent.getAction());
        super.onNewIntent(intent);
        // setIntent must come first, because processIntent reads the intent through getIntent().
        setIntent(intent);
        processIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only the file chooser request code is handled here; results for any other code are
        // ignored.
        if (requestCode == fileChooserRequestCode)
        {
            // No pending callback means there is nothing of this WebView's waiting, so the result
            // goes to super.
            if (fileCallback == null)
            {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // A cancelled picker, or a result without a data string, sends null, which WebView
            // takes as no selection. Only the single URI in the data string is passed on.
            if (resultCode == Activity.RESULT_OK)
            {
                String dataString = intent.getDataString();
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }

            fileCallback.onReceiveValue(results);
            // Cleared so that onShowFileChooser does not answer this callback a second time.
            fileCallback = null;
        }
    }

    /**
     * Replaces the default back handling, so back never closes the activity. It goes back in
     * WebView history only when the WebView has focus. After a launch with a URL, it does so only
     * for a VIEW intent and once the page has moved on from the launch URL; for example, while
     * currentUrl still equals launchUrl, back does nothing.
     */
    @Override
    public void onBackPressed()
    {
        WebView browserContent = findViewById(R.id.browserContent);
        if (browserContent.isFocused())
        {
            if (browserContent.canGoBack())
            {
                if (launchUrl.equals("") || (intentAction.equals(Intent.ACTION_VIEW) && !currentUrl.equals(launchUrl)))
                    browserContent.goBack();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("BrowserActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.d("BrowserActivity", "onPause");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    /**
     * Dispatches menu ids to the same helpers the toolbar buttons use; unrecognised ids go to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (MainActivity.hideUi)
            hideSystemUi();

        WebView webView = findViewById(R.id.browserContent);
        int id = item.getItemId();

        if (id == R.id.action_browser_share_page)
        {
            sharePage(this, webView);
            return true;
        }

        if (id == R.id.action_browser_home)
        {
            // Like the toolbar Home button, this sets currentUrl before loading, because
            // loadAddress reads only that field.
            currentUrl = MainActivity.homeUrl;
            loadAddress(this, webView);
            return true;
        }

        if (id == R.id.action_browser_set_home)
        {
            setHomePage(this);
            return true;
        }

        if (id == R.id.action_browser_bookmarks)
        {
            showBookmarks(this, webView);
            return true;
        }

        if (id == R.id.action_browser_greenlist)
        {
            showGreenlist(this);
            return true;
        }

        if (id == R.id.action_browser_history)
        {
            showHistory(this, webView);
            return true;
        }

        if (id == R.id.action_browser_export_history)
        {
            exportHistory(this);
            return true;
        }

        if (id == R.id.action_browser_clear_history)
        {
            clearHistory(this, false);
            return true;
        }

        if (id == R.id.action_browser_clear_bookmarks)
        {
            clearBookmarks(this);
            return true;
        }

        if (id == R.id.action_browser_clear_cache)
        {
            clearCache(this, webView, false);
            return true;
        }

        if (id == R.id.action_browser_page_source)
        {
            showPageSource(this, webView, null);
            return true;
        }

        if (id == R.id.action_browser_list_counts)
        {
            showDomainListCounts(this);
            return true;
        }

        if (id == R.id.action_browser_security)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the security button tint from MainActivity.securityLevel each time the activity
     * returns to the foreground, and reapplies immersive mode when hideUi is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume()
    {
        Log.d("BrowserActivity", "onResume");
        super.onResume();

        final WebView webView = findViewById(R.id.browserContent);
        final View toolbar = findViewById(R.id.toolbar);

        if (MainActivity.hideUi)
            hideSystemUi();

        updateSecurityTint(this);
    }

    /****************************************************
     * Local methods
     ****************************************************/

    public void addBookmark(Context context, View contentView, boolean doGreenlist, WebView webView)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);

        // While a page is loading the request is refused with a message, so the stored URL and the
        // WebView title come from the same page.
        if (pageLoading)
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_wait_for_bookmark), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);

        else
        {
            String url = currentUrl.toLowerCase();
            if (!url.endsWith("/"))
                url = url + "/";

            // The home page is never stored as a bookmark; updateBookmarkIcons tints the Home
            // button for it instead.
            if (url.equals(MainActivity.homeUrl))
                Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_home_page), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);

            else
            {
                // Make sure URL not already in bookmarks
                int bookmarkCount = db.countRows("bookmark_url", "bookmark", "bookmark_url = '" + url.replace("'", "''") + "'");
                // The count above doubles single quotes inside the SQL literal, so a URL
                // containing "it's" is compared as 'it''s'.
                if (bookmarkCount > 0)
                    Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_already_bookmarked), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);

                else
                {
                    // URL is not blocked - add to bookmark table
                    if (!isBlocked(url))
                    {
                        // The title is read from the WebView at the moment of the tap and is also
                        // used as the greenlist title.
                        String title = webView.getTitle();
                        db.insertBookmark(url, title);
                        Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_bookmark_added), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);

                        // If caller asked to add domain to greenlist, make sure not there already
                        if (doGreenlist)
                        {
                            int greenlistCount = db.countRows("greenlist_url", "greenlist", "greenlist_url = '" + urlDomain + "'");
                            if (greenlistCount == 0)
                            {
                                db.insertGreenlist(urlDomain, title);
                                // The map reloads in the background, so isBlocked can miss the new
                                // entry for a short time.
                                prepareGreenlist(context);
                                Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_greenlist_added, urlDomain), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                            }
                        }

                        // Uses the normalised URL, so for a page loaded without a trailing slash
                        // the bookmark tint reflects the stored form.
                        updateBookmarkIcons(context, url);
                    }

                    // URL is blocked - show message
                    else
                        Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_blocked, url), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
                }
            }
        }
    }

    // Clear bookmarks
    public void clearBookmarks(Context context)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();

        // A null where clause counts every bookmark row.
        int itemCount = db.countRows("bookmark_url", "bookmark", null);

        // If there are bookmarks, confirm deletion
        if (itemCount > 0)
        {
            // Builds "There are 3 bookmarks." or "There is 1 bookmark.", then a blank line before
            // the confirmation question.
            String message = "There " + (itemCount > 1 ? "are " + itemCount + " bookmarks" : "is 1 bookmark") + ".\n\n";
            AlertDialog.Builder builder =  new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.title_dialog_clear_bookmarks))
                    .setMessage(message + context.getString(R.string.message_are_you_sure))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Delete all records in bookmark table and report result
                            ArrayList list = new ArrayList();
                            list.add("DELETE FROM bookmark");
                            // executeInTransaction returns "OK" on success; any other string is
                            // shown in the toast as the SQL error text.
                            String rc = db.executeInTransaction(list);
                            if (rc.equals("OK"))
                                Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_bookmarks_deleted), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                            else
                                Toast.makeText(context, "A SQL exception occurred:\n\n" + rc, Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            // Create and show dialog
            Dialog dialog = builder.create();
            dialog.show();
        }
        else
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_bookmarks), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
    }

    // Clear cookies and cached files from local storage
    public void clearCache(Context context, WebView webView, boolean force)
    {
        final CookieManager cookieManager = CookieManager.getInstance();
        final View contentView = findViewById(R.id.content_main);

        // The forced path runs at start with no dialog or message; the menu path asks first.
        if (force)
        {
            Log.d("BrowserActivity", "clearCache - forced");
            // Cookie removal is asynchronous, and this callback ignores the result.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>()
            {
                @Override
                public void onReceiveValue(Boolean value)
                {
                }
            });
            // true also deletes the disk cache files.
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
        }
        else
        {
            if (MainActivity.hideUi)
                hideSystemUi();

            // Create builder for dialog
            AlertDialog.Builder builder =  new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.title_dialog_clear_cache))
                    .setMessage(context.getString(R.string.message_are_you_sure))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cookieManager.removeAllCookies(new ValueCallback<Boolean>()
                            {
                                @Override
                                public void onReceiveValue(Boolean value)
                                {
                                    Log.d("BrowserActivity", "clearCache - removeAllCookies received " + value);
                                }
                            });
                            // Passing false clears only the in-memory cache, unlike the forced
                            // path, which also deletes disk cache files.
                            webView.clearCache(false);
                            webView.clearFormData();
                            // This clears the WebView's back/forward list, not the
                            // browsing_history table.
                            webView.clearHistory();
                            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_cache_cleared), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            // Create and show dialog
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    // Clear browsing history
    public void clearHistory(Context context, boolean force)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);

        if (force)
        {
            // Delete all records in history table
            ArrayList list = new ArrayList();
            list.add("DELETE FROM browsing_history");
            // The forced delete ignores the returned status.
            db.executeInTransaction(list);
        }
        else
        {
            if (MainActivity.hideUi)
                hideSystemUi();
            int itemCount = db.countRows("history_id", "browsing_history", null);

            // If there are records in history table, confirm deletion
            if (itemCount > 0)
            {
                // Gives "There are 12 records in history." or "There is 1 record in history."
                // followed by a blank line.
                String message = "There " + (itemCount > 1 ? "are " + itemCount + " records" : "is 1 record") + " in history.\n\n";
                AlertDialog.Builder builder =  new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.title_dialog_clear_history))
                        .setMessage(message + context.getString(R.string.message_are_you_sure))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Delete all records in history table and report result
                                ArrayList list = new ArrayList();
                                list.add("DELETE FROM browsing_history");
                                String rc = db.executeInTransaction(list);
                                if (rc.equals("OK"))
                                    Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_history_deleted), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                                else
                                    Toast.makeText(context, "A SQL exception occurred:\n\n" + rc, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                // Create and show dialog
                Dialog dialog = builder.create();
                dialog.show();
            }

            // No records in history table - display message
            else
                Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_history), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
        }
    }

    @Override
    public void closeOptionsMenu()
    {
        // Replaces the default behaviour: it only re-hides the system bars when hideUi is set.
        if (MainActivity.hideUi)
            hideSystemUi();
    }

    // Export browsing history records to a CSV file
    public void exportHistory(Context context)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();
        int count = db.countRows("history_id", "browsing_history", null);

        // If there are records in history table, confirm export
        if (count > 0)
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.title_dialog_export_history))
                    .setMessage("This will export " + count + (count == 1 ? " record" : " records") + " to a CSV file.  Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Exports the list type, domain and URL columns, newest first, into a
                            // file named from appName.
                            String filename = appName + "_history.csv";
                            int rowCount = db.exportQuery(filename, csvQuote, csvSeparator, true,
                                    "history_domain_list, history_domain AS Domain, history_url AS URL",
                                    "browsing_history", null, null, "history_id DESC");
                            // The format takes the row count, a plural suffix ("" for 1, "s"
                            // otherwise) and the file name; a count of 0 is reported as an error.
                            if (rowCount > 0)
                                Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_history_exported, rowCount, rowCount == 1 ? "" : "s", filename),
                                        Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                            else
                                Toast.makeText(context, "An error occurred during the export", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        else
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_history), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
    }

    // Prompt for new address
    void promptAddress(final Context context, final WebView webView)
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_dialog_prompt_address));

        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogLayout = inflater.inflate(R.layout.dialog_prompt_address, null);
        final EditText input = dialogLayout.findViewById(R.id.response);
        // The visible-password variation turns off suggestions and autocorrect for a multiline
        // address; otherwise autocomplete is allowed.
        if (MainActivity.multilineAddress)
            input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // setRawInputType changes only the type reported to the keyboard, to plain text; the
        // display effects of setInputType above stay in force.
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        input.setHorizontallyScrolling(false);
        input.setVerticalScrollBarEnabled(true);
        // Puts a send key on the keyboard, which the editor-action listener below handles.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setMinLines(4);
        input.setMaxLines(10);

        // Prefilled with the full current URL rather than the domain shown in the address bar.
        input.setText(currentUrl);
        input.requestFocus();

        builder.setView(dialogLayout);

        // Set up the buttons

        builder.setPositiveButton("Go", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The text goes to loadAddress unchanged, and that method decides between loading
                // it as a URL and running a search.
                currentUrl = input.getText().toString();
                loadAddress(context, webView);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Done, Send and Go from the keyboard all hide the keyboard, load the text and
                // close the dialog; returning false still lets the default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO)
                {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    currentUrl = input.getText().toString();
                    loadAddress(context, webView);
                    dialog.cancel();
                }
                return false;
            }
        });

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    // Load the page for the address in currentUrl, or search for it if it is not a URL
    void loadAddress(Context context, WebView webView)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        View contentView = findViewById(R.id.content_main);
        View addressBar = findViewById(R.id.addressBar);
        // Only this copy is trimmed; currentUrl keeps any surrounding spaces.
        String url = currentUrl.trim();

        Log.d("BrowserActivity", "loadNewPageFromAddress - url = " + url);

        // Treat the address as a search if it doesn't look like a URL
        if (!url.contains(".") || url.contains(". ") || url.contains(" ."))
        {
            // Text with no dot, or with a dot next to a space, counts as a search: "cats and dogs"
            // and "end. next" become searches, while "example.com" does not.
            loadSearch(context, webView);
            return;
        }

        // URL is not a search - make sure it has the correct protocol
        if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") ||
                url.startsWith("mailto:") || url.startsWith("file://") || url.startsWith("data:") || url.startsWith("urn:")))
            url = "https://" + url;

        // URL entered, check it against black/greenlists
        if (isBlocked(url))
        {
            // isBlocked set urlDomain, so the snackbar below names the blocked domain rather than
            // the full URL.
            Log.d("BrowserActivity", "loadNewPageFromAddress:  URL blocked - " + url);
            db.insertBrowsingHistory(url.toLowerCase(), urlDomain, domainListType, greenMode);
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_blocked, urlDomain), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
            return;
        }

        Log.d("BrowserActivity", "loadNewPageFromAddress:  URL OK - " + url);

        // URL is not blocked - attempt to load page
        try
        {
            // isBlocked has already parsed this same string and counts a syntax error as blocked,
            // so this parse does not fail on the path that reaches here.
            currentUri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        if (currentUri != null)
        {
            // Update variables listing current page domain, URI, and URL
            currentDomain = currentUri.getHost();

            // Update domain in address bar
            EditText currentDomainField = addressBar.findViewById(R.id.currentDomain);
            currentDomainField.setText(currentDomain);

            // domainListType is whatever the isBlocked call above left; while the blacklist is
            // still empty, that is the previous page's value.
            Log.d("BrowserActivity", "loadNewPageFromAddress - domainList = " + domainListType);

            // Display green/orange address bar
            if (domainListType.equals("+"))
                toggleGreenMode(context, true);
            else
                toggleGreenMode(context, false);

            // Update page status icons
            updateBookmarkIcons(context, url);

            // Clear SSL preferences and load URL in WebView
            webView.clearSslPreferences();
            // The clearSslPreferences call just above drops any earlier choice to proceed past a
            // certificate error, so such errors are raised again. Focusing the WebView afterwards
            // matters because onBackPressed acts only when the WebView has focus.
            webView.loadUrl(url);
            webView.requestFocus();
        }
    }

    // Turn the address into a search query and load it
    void loadSearch(Context context, WebView webView)
    {
        // currentUrl becomes the search URL. For "red fox" that is searchUrl + "?q=red+fox", since
        // spaces become "+" and no other character is encoded.
        String searchString = MainActivity.searchUrl + "?";
        currentUrl = searchString + "q=" + currentUrl.replaceAll(" ", "+");
        // The second pass through loadAddress treats the result as a URL only if searchUrl
        // contains a dot with no space next to it.
        loadAddress(context, webView);
    }

    // Hide the system bar
    void hideSystemUi()
    {
        final View fullscreenContentLayout = findViewById(R.id.fullscreen_layout);
        // Sticky immersive full screen: a swipe shows the bars for a while and they hide again by
        // themselves, and the layout flags stop the content from resizing when they appear.
        fullscreenContentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Prepare ad list
    static void prepareAdList(final Context context)
    {
        @SuppressLint("StaticFieldLeak")
        class AdListLoader extends AsyncTask <Void, Void, Void>
        {
            final ConnectionDatabase db = ConnectionDatabase.getInstance(context);
            final Context appContext;

            public AdListLoader(Context c)
            {
                appContext = c;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // If less than 40000 records in the table, delete indexes and records and load from raw resource file
                int recordCount = db.countRows("adlist_domain", "adlist", null);
                // A table with 40000 rows or more is reused as it stands; with fewer, it is
                // rebuilt from the raw file.
                if (recordCount < 40000)
                {
                    InputStream inputStream = null;
                    try
                    {
                        inputStream = appContext.getResources().openRawResource(R.raw.adlist);
                    }
                    catch (Resources.NotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    // Open the raw file for ad list
                    if (inputStream != null)
                    {
                        BufferedReader reader;
                        try
                        {
                            reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            ArrayList list = new ArrayList();

                            // Drop index
                            list.add("DROP INDEX IF EXISTS adlist_2;");

                            // Delete existing rows
                            list.add("DELETE FROM adlist;");
                            // Dropping the index and deleting every row run in one transaction
                            // before the inserts; without the index, the inserts skip index
                            // upkeep, and it is rebuilt once after the last batch.
                            db.executeInTransaction(list);
                            list.clear();

                            // Read each line and add to table
                            int records = 0;
                            while ((line = reader.readLine()) != null)
                            {
                                // Build INSERT with current line from file
                                list.add("INSERT INTO adlist (adlist_domain) VALUES ('" + line + "');");
                                // Inserts are flushed every 2000 lines. For example, 45100 lines
                                // give 22 full batches here and a last batch of 1100 in the block
                                // below.
                                records++;

                                // If 2000 records read, execute transaction
                                if ((records % 2000) == 0)
                                {
                                    db.executeInTransaction(list);
                                    list.clear();
                                }
                            }

                            // Insert any remaining records
                            if (list.size() > 0)
                            {
                                db.executeInTransaction(list);
                                list.clear();
                            }

                            // Create index
                            list.add("CREATE UNIQUE INDEX adlist_2 ON adlist (adlist_domain);");
                            // The unique index on adlist_domain is recreated only after all rows
                            // are in.
                            db.executeInTransaction(list);
                            reader.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Query table and fill the map
                ArrayList results = db.query("adlist_domain, adlist_id", "adlist", null, null, "adlist_id");
                // The map is filled from the table rather than the file, so it is also filled when
                // the import was skipped; this loader adds entries without clearing the map first.
                for (Object aResult : results)
                {
                    // Get row
                    ArrayList row = (ArrayList) aResult;
                    // Keys are trimmed, so whitespace stored from the file does not stop a host
                    // lookup from matching.
                    adlistMap.put(((String) row.get(0)).trim(), (String) row.get(1));
                }

                return null;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // onPostExecute runs on the UI thread once doInBackground returns.
                Log.d("BrowserActivity", "prepareAdList - adlist size = " + adlistMap.size());
            }
        }

        // Create and run the task
        AdListLoader adListLoader = new AdListLoader(context);
        adListLoader.execute();
    }

    // Prepare greenlist
    static void prepareGreenlist(final Context context)
    {
        class GreenlistLoader extends AsyncTask <Void, Void, Void>
        {
            final ConnectionDatabase db = ConnectionDatabase.getInstance(context);
            final Context appContext;

            public GreenlistLoader(Context c)
            {
                appContext = c;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // Read list and store in HashMap
                greenlistMap.clear();
                // The map was cleared just before, so during the rebuild lookups can miss domains
                // that are still greenlisted.
                ArrayList results = db.query("greenlist_url, greenlist_id", "greenlist", null, null, "greenlist_id");
                for (Object aResult : results)
                {
                    // Get row
                    ArrayList row = (ArrayList) aResult;
                    greenlistMap.put(((String) row.get(0)).trim(), (String) row.get(1));
                }

                return null;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                Log.d("BrowserActivity", "prepareGreenlist - greenlist size = " + greenlistMap.size());
            }
        }

        // Create and run the task
        GreenlistLoader greenlistLoader = new GreenlistLoader(context);
        greenlistLoader.execute();
    }

    // Prepare list of TLDs in background
    static void prepareTldList(final Context context)
    {
        class TldListLoader extends AsyncTask <Void, Void, Void>
        {
            final ConnectionDatabase db = ConnectionDatabase.getInstance(context);
            final Context appContext;

            public TldListLoader(Context c)
            {
                appContext = c;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // Unlike the ad and black lists, the TLD table and map are rebuilt from the raw
                // file on every start, with the delete and all inserts in one transaction.
                tldMap.clear();

                // Always delete existing records and load from raw resource file
                InputStream inputStream = null;
                try
                {
                    inputStream = appContext.getResources().openRawResource(R.raw.tld);
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }

                // Open the raw file for TLD list
                if (inputStream != null)
                {
                    BufferedReader reader;
                    try
                    {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        ArrayList list = new ArrayList();

                        // Delete existing rows
                        list.add("DELETE FROM tldlist;");

                        // Read each line and add to table
                        while ((line = reader.readLine()) != null)
                            // Build INSERT with current line from file
                            list.add("INSERT INTO tldlist (tldlist_domain) VALUES ('" + line + "');");

                        // Execute INSERTs
                        db.executeInTransaction(list);
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Query table and fill the map
                ArrayList results = db.query("tldlist_domain, tldlist_id", "tldlist", null, null, "tldlist_id");
                for (Object aResult : results)
                {
                    // Get row
                    ArrayList row = (ArrayList) aResult;
                    // Keys are the trimmed lines as stored; isBlocked looks up a host's last label
                    // here.
                    tldMap.put(((String) row.get(0)).trim(), (String) row.get(1));
                }

                return null;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                Log.d("BrowserActivity", "prepareTldList - tldlist size = " + tldMap.size());
            }
        }

        // Create and run the task
        TldListLoader tldListLoader = new TldListLoader(context);
        tldListLoader.execute();
    }

    // Display all domain list counts
    static void showDomainListCounts(Context context)
    {
        // The counts go in the order ad list, blacklist, TLD list, greenlist, using current map
        // sizes, so lists still loading show partial counts.
        String message = context.getString(R.string.message_list_counts, adlistMap.size(), blacklistMap.size(), tldMap.size(), greenlistMap.size());
        // Newlines become <br> because the dialog body is HTML, centred in a div.
        Utility.showMessageDialog(context, false, "Domain Lists", "<div style=text-align:center;><br>" + message.replaceAll("\n", "<br>") + "<br><br></div>", "OK", 0L);
    }

    // Display bookmarks and bookmark actions
    public void showBookmarks(Context context, WebView webView)
    {
        final ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();
        // This one list backs the adapter and is shared with the long-press listener and the
        // button handlers, so it is always refilled in place rather than replaced.
        final ArrayList bookmarks = new ArrayList();

        ArrayList results = db.query("bookmark_id, bookmark_url, bookmark_title", "bookmark", null, null, "bookmark_id DESC");
        // With no bookmarks a snackbar says so, but the dialog still opens so the current page can
        // be added.
        if (results.size() > 0)
            for (Object result : results)
            {
                ArrayList row = (ArrayList) result;
                bookmarks.add(new Bookmark((String) row.get(0), ((String) row.get(1)), ((String) row.get(2))));
            }
        else
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_bookmarks), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);

        // Get dialog prompt
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogLayout = inflater.inflate(R.layout.dialog_bookmark, null);
        final ListView list = dialogLayout.findViewById(R.id.bookmarkList);
        final Button buttonAdd = dialogLayout.findViewById(R.id.add);
        final Button buttonAddBookmarkOnly = dialogLayout.findViewById(R.id.addBookmarkOnly);
        final Button buttonSetHome = dialogLayout.findViewById(R.id.setHome);
        final Button buttonShareBookmarks = dialogLayout.findViewById(R.id.shareBookmarks);
        final EditText search = dialogLayout.findViewById(R.id.search);

        // Set up custom theme for dialog and alert builder
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // The second argument gives the dialog window a full-screen light Material theme.
        AlertDialog.Builder builder =  new AlertDialog.Builder(themeWrapper, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        builder.setTitle(context.getString(R.string.title_dialog_select_bookmark))
                .setView(dialogLayout)
                .setNeutralButton("Done", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
        final AlertDialog dialog = builder.create();

        final BookmarkAdapter adapter = new BookmarkAdapter(context, R.layout.bookmark_row, bookmarks);
        list.setAdapter(adapter);

        // Load the selected bookmark
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Reads from the list the adapter shows, so a row's position maps to the right
                // bookmark even while a search filter is active.
                currentUrl = ((Bookmark) bookmarks.get(position)).url;
                loadAddress(context, webView);
                dialog.dismiss();
            }
        });
        // A long press deletes with undo; the listener holds this same list and adapter, so its
        // removal shows here straight away.
        list.setOnItemLongClickListener(new BookmarkLongClickListener(this, dialogLayout, context, db, bookmarks, adapter));

        // Add bookmark and its domain to the greenlist
        buttonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button is passed as the snackbar anchor. Afterwards the list is reloaded
                // from the table with no where clause, which also drops any search filter.
                addBookmark(context, view, true, webView);
                bookmarks.clear();
                ArrayList rows = db.query("bookmark_id, bookmark_url, bookmark_title", "bookmark", null, null, "bookmark_id DESC");
                if (rows.size() > 0)
                    for (Object result : rows)
                    {
                        ArrayList row = (ArrayList) result;
                        bookmarks.add(new Bookmark((String) row.get(0), ((String) row.get(1)), ((String) row.get(2))));
                    }
                adapter.notifyDataSetChanged();
            }
        });

        // Add bookmark only
        buttonAddBookmarkOnly.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same reload as the button above, but addBookmark is told not to touch the
                // greenlist.
                addBookmark(context, view, false, webView);
                bookmarks.clear();
                ArrayList rows = db.query("bookmark_id, bookmark_url, bookmark_title", "bookmark", null, null, "bookmark_id DESC");
                if (rows.size() > 0)
                    for (Object result : rows)
                    {
                        ArrayList row = (ArrayList) result;
                        bookmarks.add(new Bookmark((String) row.get(0), ((String) row.get(1)), ((String) row.get(2))));
                    }
                adapter.notifyDataSetChanged();
            }
        });

        // Set current page as home page
        buttonSetHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Compares the lowercased current URL with homeUrl, the same test setHomePage
                // uses.
                if (!currentUrl.toLowerCase().equals(MainActivity.homeUrl))
                    setHomePage(context);
                else
                    Utility.showSimpleSnackbar(context, dialogLayout, context.getString(R.string.message_home_page), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
            }
        });

        // Share all bookmarks as text
        buttonShareBookmarks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each listed bookmark adds its title, a blank line, its URL and a "----"
                // separator. Only entries currently shown are shared, so an active search narrows
                // what is sent.
                if (bookmarks.size() > 0)
                {
                    StringBuilder text = new StringBuilder("");
                    for (Object item : bookmarks)
                    {
                        Bookmark bookmark = (Bookmark) item;
                        text.append(bookmark.title);
                        text.append("\n\n");
                        text.append(bookmark.url);
                        text.append("\n\n----\n\n");
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.message_bookmarks_shared, bookmarks.size()));
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.message_bookmarks_shared, bookmarks.size()));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.message_bookmarks_shared, bookmarks.size())));
                }
                else
                    Utility.showSimpleSnackbar(context, dialogLayout, context.getString(R.string.message_no_bookmarks), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
            }
        });

        // Filter bookmarks by title as search text changes
        search.addTextChangedListener(new TextWatcher()
        {
            String where = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Matches titles containing the text through LIKE, case-insensitive for ASCII in
                // SQLite, with single quotes doubled: typing "it's" gives bookmark_title like
                // '%it''s%'. An empty field lists everything.
                if (s.length() > 0)
                    where = "bookmark_title like '%" + search.getText().toString().toLowerCase(Locale.getDefault()).replace("'", "''") + "%'";
                else
                    where = null;

                bookmarks.clear();
                ArrayList rows = db.query("bookmark_id, bookmark_url, bookmark_title", "bookmark", where, null, "bookmark_id DESC");
                if (rows.size() > 0)
                    for (Object result : rows)
                    {
                        ArrayList row = (ArrayList) result;
                        bookmarks.add(new Bookmark((String) row.get(0), ((String) row.get(1)), ((String) row.get(2))));
                    }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Show dialog
        dialog.show();
    }

    // Display browsing history records
    public void showHistory(Context context, WebView webView)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();
        final ArrayList historyRecords = new ArrayList();

        // Newest first; history_is_green holds "1" for true, which the row mapping below turns
        // into a boolean.
        ArrayList results = db.query("history_id, history_url, history_domain, history_domain_list, history_is_green", "browsing_history", null, null, "history_id DESC");
        if (results.size() > 0)
            for (Object result : results)
            {
                ArrayList row = (ArrayList) result;
                historyRecords.add(new HistoryItem((String) row.get(0), ((String) row.get(1)), ((String) row.get(2)),
                        ((String) row.get(3)), ((String) row.get(4)).equals("1")));
            }

        // Unlike the bookmark dialog, an empty history shows only a snackbar and opens no dialog.
        if (historyRecords.size() > 0)
        {
            // Get dialog prompt
            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogLayout = inflater.inflate(R.layout.dialog_history, null);
            final ListView list = dialogLayout.findViewById(R.id.historyList);

            // Set up custom theme for dialog and alert builder
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder =  new AlertDialog.Builder(themeWrapper, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            builder.setTitle(context.getString(R.string.title_dialog_select_history))
                    .setView(dialogLayout)
                    .setNeutralButton("Done", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            final AlertDialog dialog = builder.create();

            final HistoryAdapter adapter = new HistoryAdapter(context, R.layout.history_row, historyRecords);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Entries with list type "B" only close the dialog and are not loaded.
                    if (!((HistoryItem) historyRecords.get(position)).domainList.equals("B"))
                    {
                        currentUrl = ((HistoryItem) historyRecords.get(position)).url;
                        loadAddress(context, webView);
                    }
                    dialog.dismiss();
                }
            });

            // Create and show dialog
            dialog.show();
        }
        else
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_history), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
    }

    // Set current page as home page
    public void setHomePage(Context context)
    {
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();
        // The whole URL is lowercased before it is compared and stored, so the saved home URL is
        // always lowercase.
        String url = currentUrl.toLowerCase();

        // If URL is already Home, display message
        if (url.equals(MainActivity.homeUrl))
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_home_page), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);

        // URL not already Home - prompt to set it
        else
        {
            final String fUrl = url;
            AlertDialog.Builder builder =  new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.title_dialog_set_home_page))
                    .setMessage(context.getString(R.string.message_question_set_home_page, url))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Set homeUrl for MainActivity
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("home_url", fUrl);
                            // commit writes synchronously, so the value can be read back on the
                            // next line.
                            editor.commit();
                            MainActivity.homeUrl = preferences.getString("home_url", "");

                            // Update button/icon color
                            updateBookmarkIcons(context, fUrl);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            // Create and show dialog
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    // Manage green list
    public void showGreenlist(Context context)
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        final View contentView = findViewById(R.id.content_main);
        if (MainActivity.hideUi)
            hideSystemUi();
        final ArrayList greenlistItems = new ArrayList();

        ArrayList results = db.query("greenlist_id, greenlist_url, greenlist_title", "greenlist", null, null, "greenlist_id DESC");
        if (results.size() > 0)
            for (Object result : results)
            {
                ArrayList row = (ArrayList) result;
                greenlistItems.add(new GreenListItem((String) row.get(0), ((String) row.get(1)), ((String) row.get(2))));
            }

        if (greenlistItems.size() > 0)
        {
            // Get dialog prompt
            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogLayout = inflater.inflate(R.layout.dialog_greenlist, null);
            final ListView list = dialogLayout.findViewById(R.id.greenList);

            // Set up custom theme for dialog and alert builder
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder =  new AlertDialog.Builder(themeWrapper, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            builder.setTitle(context.getString(R.string.title_dialog_maintain_greenlist))
                    .setView(dialogLayout)
                    .setNeutralButton("Done", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            final Dialog dialog = builder.create();

            final GreenListAdapter adapter = new GreenListAdapter(context, R.layout.greenlist_row, greenlistItems);
            list.setAdapter(adapter);
            // A long press deletes an entry with undo; on deletion the greenlist map is reloaded.
            list.setOnItemLongClickListener(new GreenlistLongClickListener(this, dialogLayout, context, db, greenlistItems, adapter));

            // Create and show dialog
            dialog.show();
        }
        else
            Utility.showSimpleSnackbar(context, contentView, context.getString(R.string.message_no_greenlist), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorInformation);
    }

    // Prepare blacklist
    void prepareBlacklist(final Context context)
    {
        // Unlike the other loaders this is an instance method, because its task calls
        // processIntent when it finishes.
        class BlacklistLoader extends AsyncTask <Void, Void, Void>
        {
            final ConnectionDatabase db = ConnectionDatabase.getInstance(context);
            final Context appContext;

            public BlacklistLoader(Context c)
            {
                appContext = c;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // Clearing first means isBlocked lets every URL through until the map is filled
                // again.
                blacklistMap.clear();

                // If less than 14000 records in the table, delete indexes and records and load from raw resource file
                int recordCount = db.countRows("blacklist_url", "blacklist", null);
                // A table with 14000 rows or more is reused as it stands; with fewer, it is
                // rebuilt from the raw file in batches of 2000, as in the ad list loader.
                if (recordCount < 14000)
                {
                    InputStream inputStream = null;
                    try
                    {
                        inputStream = appContext.getResources().openRawResource(R.raw.blacklist);
                    }
                    catch (Resources.NotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    // Open the raw file for blacklist
                    if (inputStream != null)
                    {
                        BufferedReader reader;
                        try
                        {
                            reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            ArrayList list = new ArrayList();

                            // Drop index
                            list.add("DROP INDEX IF EXISTS idx_blacklist;");

                            // Delete existing rows
                            list.add("DELETE FROM blacklist;");
                            db.executeInTransaction(list);
                            list.clear();

                            // Read each line and add to table
                            int records = 0;
                            while ((line = reader.readLine()) != null)
                            {
                                // Build INSERT with current line from file
                                list.add("INSERT INTO blacklist (blacklist_url) VALUES ('" + line + "');");
                                records++;

                                // If 2000 records read, execute transaction
                                if ((records % 2000) == 0)
                                {
                                    db.executeInTransaction(list);
                                    list.clear();
                                }
                            }

                            // Insert any remaining records
                            if (list.size() > 0)
                            {
                                db.executeInTransaction(list);
                                list.clear();
                            }

                            // Create index
                            list.add("CREATE UNIQUE INDEX idx_blacklist ON blacklist (blacklist_url);");
                            // The returned status of creating the unique index is logged but not
                            // acted on.
                            String result = db.executeInTransaction(list);
                            Log.d("BrowserActivity", "Create unique index on blacklist - " + result);
                            reader.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Query table and fill the map
                ArrayList results = db.query("blacklist_url, blacklist_id", "blacklist", null, null, "blacklist_url");
                for (Object aResult : results)
                {
                    // Get row
                    ArrayList row = (ArrayList) aResult;
                    blacklistMap.put(((String) row.get(0)).trim(), (String) row.get(1));
                }

                return null;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                Log.d("BrowserActivity", "prepareBlackList - blacklist size = " + blacklistMap.size());
                // Runs on the UI thread after the blacklist is loaded, so an intent URL is checked
                // against the full list.
                processIntent();
            }
        }

        // Create and run the task
        BlacklistLoader blacklistLoader = new BlacklistLoader(context);
        blacklistLoader.execute();
    }

    // Update bookmark icon and button tints
    void updateBookmarkIcons(Context context, String url)
    {
        Log.d("BrowserActivity", "setBookmarkMode - url = " + url);
        ConnectionDatabase db = ConnectionDatabase.getInstance(context);
        View addressBar = findViewById(R.id.addressBar);

        if (MainActivity.showBookmarkButton)
        {
            ImageButton buttonBookmark = addressBar.findViewById(R.id.bookmark);
            int count = db.countRows("bookmark_url", "bookmark", "bookmark_url = '" + url.replace("'", "''") + "'");
            if (count > 0)
            {
                Log.d("BrowserActivity", "setBookmarkMode - bookmark");
                buttonBookmark.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorAccent)));
                bookmarkActive = true;
            }
            else
            {
                buttonBookmark.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorButton)));
                bookmarkActive = false;
            }
        }

        if (MainActivity.showHomeButton)
        {
            ImageButton buttonHome = addressBar.findViewById(R.id.home);
            // An exact, case-sensitive match against the stored home URL, which setHomePage keeps
            // in lower case.
            if (MainActivity.homeUrl.equals(url))
            {
                Log.d("BrowserActivity", "setBookmarkMode - home");
                buttonHome.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorAccent)));
                bookmarkActive = true;
            }
            else
            {
                buttonHome.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorButton)));
                bookmarkActive = false;
            }
        }
    }

    // Display/update security tint for Security button based on setting on MainActivity
    void updateSecurityTint(Context context)
    {
        ImageButton buttonSecurity = findViewById(R.id.addressBar).findViewById(R.id.security);
        // Levels 0, 1 and 2 pick the three tints; any other value leaves the current tint
        // unchanged.
        switch (MainActivity.securityLevel)
        {
            case 0:
                buttonSecurity.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorUnsafe)));
                break;

            case 1:
                buttonSecurity.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorSafePartial)));
                break;

            case 2:
                buttonSecurity.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorSafe)));
                break;
        }
    }

    // Share current page
    public void sharePage(Context context, WebView webView)
    {
        if (MainActivity.hideUi)
            hideSystemUi();

        // Create an intent to share the page
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.message_page_shared, webView.getTitle()));
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.message_page_shared, webView.getTitle()));
        // Shares currentUrl, which is empty after a data: page has finished.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.action_share_page)));
    }

    // Switch address bar colors between green and normal mode
    void toggleGreenMode(Context context, boolean enable)
    {
        // greenMode is set together with the colours; shouldOverrideUrlLoading and
        // shouldInterceptRequest read it to let ad-list domains through.
        Log.d("BrowserActivity", "toggleGreenMode - " + (enable ? "enabled" : "disabled"));
        View addressBar = findViewById(R.id.addressBar);
        EditText currentDomainField = addressBar.findViewById(R.id.currentDomain);

        if (enable)
        {
            addressBar.setBackgroundColor(context.getColor(R.color.colorSafe));
            currentDomainField.setBackgroundColor(context.getColor(R.color.colorSafe));
            currentDomainField.setTextColor(context.getColor(R.color.colorTextSafe));
            currentDomainField.setHighlightColor(context.getColor(R.color.colorHighlightSafe));
            greenMode = true;
        }
        else
        {
            addressBar.setBackgroundColor(context.getColor(R.color.colorPrimaryBrowser));
            currentDomainField.setBackgroundColor(context.getColor(R.color.colorPrimaryBrowser));
            currentDomainField.setTextColor(context.getColor(R.color.colorTextPrimary));
            currentDomainField.setHighlightColor(context.getColor(R.color.colorHighlightPrimary));
            greenMode = false;
        }
    }

    // Process Intent received on Activity launch or use of onNewIntent
    private void processIntent()
    {
        ConnectionDatabase db = ConnectionDatabase.getInstance(this);
        final WebView webView = findViewById(R.id.browserContent);

        // Reset first, so an intent without data leaves no launch URL behind from an earlier one.
        launchedFromIntent = false;
        launchUrl = "";
        Intent receivedIntent = getIntent();
        if (receivedIntent == null)
            Log.d("BrowserActivity", "processIntent:  Intent is null");
        else
        {
            // getAction can be null for an intent without an action.
            intentAction = receivedIntent.getAction();
            Log.d("BrowserActivity", "processIntent:  Intent = " + intentAction);
            Uri data = receivedIntent.getData();
            if (data != null)
            {
                try
                {
                    // java.net.URL accepts only schemes it has handlers for, such as http, https,
                    // ftp and file. Anything else throws and is only logged, which leaves
                    // launchedFromIntent false, so the fallback below runs.
                    URL url = new URL(data.toString());
                    Log.d("BrowserActivity", "processIntent:  Requested URL = " + url.toString());
                    launchUrl = url.toString();
                    currentUrl = url.toString();
                    loadAddress(this, webView);
                    // Set after loadAddress, so the next onPageFinished carries out the
                    // intent-launch sequence.
                    launchedFromIntent = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!launchedFromIntent)
        {
            // If there is no current URL, load the last URL or the home page
            if (currentUrl.trim().equals(""))
            {
                // Restore URL that was current on last close
                if (MainActivity.restoreLastUrl)
                {
                    savedUrl = db.getLastUrl();
                    if (savedUrl == null || savedUrl.equals("") || isBlocked(savedUrl))
                        currentUrl = MainActivity.homeUrl;
                    else
                        currentUrl = savedUrl;
                }
                else
                    currentUrl = MainActivity.homeUrl;

                loadAddress(this, webView);
            }
            else
                // Set the focus to the browser
                webView.requestFocus();
        }
    }

    // Request page source
    static String requestElementHtml(WebView webView, String id, String location, String html)
    {
        // Determine element to and location to return
        if (id == null)
            id = "documentElement";

        // Any location other than "inner" or "outer", null included, falls back to "outer".
        if (location == null || !(location.equals("outer") || location.equals("inner")))
            location = "outer";

        // If value not present, request page source and exit
        if (html == null)
        {
            webView.loadUrl("javascript:this.document.location.href = 'element://' + encodeURI" +
                    "(document." + id + "." + location + "HTML);");
            // Null means the result arrives later through that navigation.
            return null;
        }

        // Element returned, return it to caller
        return html;
    }

    // Display the page source dialog
    static void showPageSource(final Context context, final WebView webView, final String pageSource)
    {
        // If page source not supplied, request it
        if (pageSource == null)
            webView.loadUrl("javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);");

        else
        {
            // Get dialog prompt
            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogLayout = inflater.inflate(R.layout.dialog_page_source, null);
            final Button savePageSource = dialogLayout.findViewById(R.id.savePageSource);
            final EditText search = dialogLayout.findViewById(R.id.search);
            final TextView findCount = dialogLayout.findViewById(R.id.found);
            final TextView source = dialogLayout.findViewById(R.id.pageSource);
            final ScrollView scrollView = dialogLayout.findViewById(R.id.scroller);

            // SPANNABLE lets the search below add and remove highlight spans on the shown text in
            // place.
            source.setText(pageSource, TextView.BufferType.SPANNABLE);
            final Spannable spannedSource = (Spannable) source.getText();
            // Searches run on this lowercased copy, so matching ignores case; the offsets found in
            // it are used directly as span positions in the shown text.
            final String originalSource = pageSource.toLowerCase(Locale.getDefault());

            savePageSource.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Extract domain from webView URL
                    String domain = "";
                    URI currentUri = null;
                    try
                    {
                        // The host of currentUrl goes into the file name; the local currentUri
                        // hides the static field inside this listener.
                        currentUri = new URI(currentUrl);
                    } catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                    }

                    if (currentUri != null)
                        domain = currentUri.getHost();

                    // Store page source as HTML file
                    byte[] bytesToWrite = source.getText().toString().getBytes();
                    String filename = context.getString(R.string.page_source_filename, appName, domain);
                    Utility.convertBytesToFile(context, bytesToWrite, filename);
                    Utility.showSimpleSnackbar(context, dialogLayout, context.getString(R.string.message_page_source_saved, filename),
                            Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorSuccess);
                }
            });

            search.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Remove all highlight spans
                    ForegroundColorSpan[] foregroundSpans = spannedSource.getSpans(0, spannedSource.length(), ForegroundColorSpan.class);
                    BackgroundColorSpan[] backgroundSpans = spannedSource.getSpans(0, spannedSource.length(), BackgroundColorSpan.class);
                    for (ForegroundColorSpan span : foregroundSpans)
                        spannedSource.removeSpan(span);
                    for (BackgroundColorSpan span : backgroundSpans)
                        spannedSource.removeSpan(span);
                    source.invalidate();
                    findCount.setText("");

                    if (s.length() > 0)
                    {
                        String searchString = search.getText().toString().toLowerCase(Locale.getDefault());
                        // The first match is scrolled to the top of the view.
                        int searchIndex = originalSource.indexOf(searchString);
                        if (searchIndex >= 0)
                        {
                            int line = source.getLayout().getLineForOffset(searchIndex);
                            int lineTop = source.getLayout().getLineTop(line);
                            scrollView.scrollTo(0, lineTop);

                            boolean stop = false;
                            int startIndex = 0;
                            int matches = 0;
                            while (!stop)
                            {
                                // Matches never overlap, because each search resumes at the end of
                                // the previous match: "aa" in "aaaa" gives 2 matches, not 3.
                                startIndex = originalSource.indexOf(searchString, startIndex);
                                if (startIndex == -1)
                                    stop = true;
                                else
                                {
                                    int endIndex = startIndex + searchString.length();
                                    spannedSource.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    spannedSource.setSpan(new BackgroundColorSpan(context.getColor(R.color.colorAccent)), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    matches++;
                                    startIndex = endIndex;
                                }
                            }
                            findCount.setText(context.getString(R.string.message_search_found, matches));
                        }
                    }
                    else
                        scrollView.scrollTo(0, 0);
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });

            // Set up custom theme for dialog and alert builder
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder =  new AlertDialog.Builder(themeWrapper, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            builder.setTitle(context.getString(R.string.title_dialog_page_source))
                    .setView(dialogLayout)
                    .setNeutralButton("Done", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            final Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /****************************************************
     * Override other methods
     ****************************************************/

    @Override
    public void openOptionsMenu()
    {
        // The action bar is looked up by id in the decor view; if it is a Toolbar its overflow
        // menu opens, otherwise nothing opens.
        final View toolbar = getWindow().getDecorView().findViewById(R.id.action_bar);
        if (toolbar instanceof Toolbar)
        {
            Toolbar t = (Toolbar) toolbar;
            t.showOverflowMenu();
        }

        if (MainActivity.hideUi)
            hideSystemUi();
    }

    /**
     * Reports whether a URL must not load. As a side effect it sets urlDomain and, when the host
     * check runs, domainListType; callers read both right afterwards. An unparsable URL counts as
     * blocked, and a URL without a host is allowed.
     */
    public static boolean isBlocked(String url)
    {
        // Parse URL into the host (domain)
        URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            // For example, a URL containing a space fails to parse and is treated as blocked.
            return true;
        }
        String host = uri.getHost();
        // The full host is stored before the early returns, so for data: URLs or an empty
        // blacklist, urlDomain holds the host (or null) and domainListType keeps its earlier
        // value.
        urlDomain = host;

        // Data URLs are allowed
        if (url.startsWith("data:"))
            return false;

        // If no blacklist loaded, allow all pages
        if (blacklistMap.size() == 0)
            return false;

        // Check the domain against the lists
        if (host != null)
        {
            // Prepare host string - many country code TLDs have common second-level domain names (e.g., .co and .com),
            // so we need to account for this
            String[] labels = host.split("\\.");
            if (labels.length > 2)
            { // abc.def.sec_level_domain.top_level_domain
                if (tldMap.get(labels[labels.length - 1]) != null)
                    host = labels[labels.length - 3] + "." + labels[labels.length - 2] + "." + labels[labels.length - 1];
                else
                    host = labels[labels.length - 2] + "." + labels[labels.length - 1];
            }
            urlDomain = host;
            // Lookups use the reduced host, so a list entry matches only when it is stored in that
            // same form.
            domainListType = getDomainListType(host);

            if (greenOnlyMode)
            {
                if (domainListType.equals("+"))
                    return false;
                else
                    return true;
            }
            else
            {
                // Outside greenOnlyMode, only "B" blocks here; ad-list hosts pass and are handled
                // by the WebView callbacks.
                if (domainListType.equals("B"))
                    return true;
            }
        }

        // Also reached when the URL has no host, as with "mailto:x", which is then allowed.
        return false;
    }

    /**
     * Precedence is blacklist, ad list, greenlist, then "G": a domain on both the blacklist and
     * the greenlist counts as "B".
     */
    static String getDomainListType(String domain)
    {
        if (blacklistMap.get(domain) != null)
            return "B";

        if (adlistMap.get(domain) != null)
            return "A";

        if (greenlistMap.get(domain) != null)
            return "+";

        return "G";
    }
}
