package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class PageSourceTest extends TestSupport {
    /**
     * Both fields are set again before each test by start(), from a browser opened as the app's
     * own menu opens it (a null intent).
     */
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = startBrowser(null).get();
        webView = activity.findViewById(R.id.browserContent);
    }

    // asks for the source through the menu and answers as the page's script does
    private Dialog showSource(String html) throws Exception {
        // The click must come before the assertion, which only reads the last URL the shadow
        // WebView was asked to load.
        shadowOf(activity).clickMenuItem(R.id.action_browser_page_source);
        assertEquals("javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);",
                shadowOf(webView).getLastLoadedUrl());
        // encodeURI escapes spaces, quotes and angle brackets, and leaves + and / as they are
        String encoded = URLEncoder.encode(html, "UTF-8").replace("+", "%20").replace("%2B", "+").replace("%2F", "/");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "source://" + encoded));
        // The dialog is posted to the main looper, so without this idle getLatestDialog would not
        // yet return it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageSourceIsShownSearchedAndSaved() throws Exception {
        // The page URL given here is what the save names its file after: its host, example.org,
        // appears in "Browser One_example.org.html" below.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/page", null);
        Dialog dialog = showSource("<p>a+b = c</p>");
        TextView source = dialog.findViewById(R.id.pageSource);
        assertEquals("<p>a+b = c</p>", source.getText().toString());

        ((EditText) dialog.findViewById(R.id.search)).setText("P>");
        // The search ignores case: "P>" matches the end of both "<p>" and "</p>", giving 2.
        assertEquals("2 found", ((TextView) dialog.findViewById(R.id.found)).getText().toString());

        // Robolectric's MimeTypeMap starts with no extensions, so the html mapping is added before
        // the save asks for it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert into Downloads the id 1, so the bytes written
        // for the saved file land in this stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        dialog.findViewById(R.id.savePageSource).performClick();
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Browser One_example.org.html", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("<p>a+b = c</p>", saved.toString());
    }

    @Test
    public void searchHighlightsEachMatchOnceAndClears() throws Exception {
        // In "xAAaay aa" a search for "aa" could match at 1, 2, 3 and 7 if matches overlapped. The
        // expected starts 1, 3 and 7 show that, after each match, the search goes on past its end.
        Dialog dialog = showSource("xAAaay aa");
        EditText search = dialog.findViewById(R.id.search);
        TextView found = dialog.findViewById(R.id.found);
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.pageSource)).getText();

        search.setText("aa");
        assertEquals("3 found", found.getText().toString());
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(3, marks.length);
        // Each match carries one background and one foreground span, so both counts equal the
        // number of matches.
        assertEquals(3, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        int[] starts = {text.getSpanStart(marks[0]), text.getSpanStart(marks[1]), text.getSpanStart(marks[2])};
        // getSpans gives no fixed order, so the starts are sorted before they are compared.
        java.util.Arrays.sort(starts);
        assertEquals("[1, 3, 7]", java.util.Arrays.toString(starts));

        // A query with no match blanks the counter rather than showing "0 found", and removes the
        // spans of the previous query.
        search.setText("zz");
        assertEquals("", found.getText().toString());
        assertEquals(0, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);

        // "y" first leaves one match marked, so that the empty query has spans to remove and a
        // counter to blank.
        search.setText("y");
        search.setText("");
        assertEquals("", found.getText().toString());
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }
}
