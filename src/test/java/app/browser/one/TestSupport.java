/*
 * Base class of the tests that start the app. JUnit runs its @Before before a subclass's own
 * @Before, so a test's setup, such as PageSourceTest.start, always finds a freshly reset app.
 * resetApp closes the database and clears the static state of the app and of the libraries;
 * stopMessageTimer runs after each test. The helpers start MainActivity past its login, start
 * BrowserActivity with its lists loaded, reopen the database, and collect snackbar texts.
 */
package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The base of the tests that start the app: each test starts as a new process on a fresh install,
 * and leaves no message timer running. Robolectric gives each test a new application, but the
 * statics below outlive it.
 */
public abstract class TestSupport {

    @Before
    public void resetApp() throws Exception {
        // This must come first, so that the next getInstance opens a database for this test's
        // application rather than returning the earlier one.
        closeDatabase();
        // Material's SnackbarManager: a stale current snackbar would queue the next one, which it holds
        // only weakly, so that a garbage collection could drop it
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // the receivers of an earlier test's activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ConnectionUtility.connectionCache.clear();
        ConnectionUtility.selection.clear();
        ChatTest.Page.scripts.clear();
        MainActivity.restoredUi = false;
        // The home URL goes back to the search URL, and the lines around it return the app's other
        // statics to the values a new process starts with.
        MainActivity.homeUrl = MainActivity.searchUrl;
        BrowserActivity.pageLoading = false;
        WebAppInterface.receiveEnabled = true;
        WebAppInterface.fileTransferInProgress = false;
    }

    @After
    public void stopMessageTimer() {
        ContentUtility.cancelMessageTimer();
    }

    /** Closes the database and drops the singleton, which would keep an earlier application's. */
    static void closeDatabase() {
        // The singleton is read and cleared through reflection on its private "instance" field.
        ConnectionDatabase open = ReflectionHelpers.getStaticField(ConnectionDatabase.class, "instance");
        if (open != null)
            open.close();
        ReflectionHelpers.setStaticField(ConnectionDatabase.class, "instance", null);
    }

    /** The database of this test's application, opened anew. */
    static ConnectionDatabase database() {
        closeDatabase();
        return ConnectionDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity past its login screen, as LoginActivity leaves it after a correct code. */
    static ActivityController<MainActivity> startPastLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // LocalBroadcastManager delivers this broadcast through the main looper, so the idle below
        // is what runs its receiver.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("app.cymevio.one.RESTORE_UI"));
        MainActivity.restoredUi = true;
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Starts BrowserActivity for the intent (null: as the app's menu does), its lists loaded. */
    static ActivityController<BrowserActivity> startBrowser(Intent intent) {
        // the list loaders run to the end at once, in the order they start, and post their results
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null intent starts the activity with no extras, as the menu of the app does.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** The texts of the snackbars shown in the view, one a line. */
    static String snacks(View v) {
        // Only Material's snackbar text view contributes a line. Every other view is searched
        // through its children, and an empty string means no snackbar is shown.
        if (v.getId() == com.google.android.material.R.id.snackbar_text)
            return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += snacks(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
