/*
 * Covers the login code screen that MainActivity starts before it shows its content. Each test
 * builds MainActivity, takes the LoginActivity intent it queued, builds that activity and types
 * codes into loginCode. No button is pressed; setting the text and idling the looper is enough for
 * the screen to act. On a first run the code must be typed twice, and a match stores the hex of
 * its hash under "loginCode" in the default SharedPreferences, finishes the login and makes
 * main_content visible. A later run checks one entry against that hash. MainActivity.restoredUi is
 * static and is reset before each new MainActivity, so the new instance shows the login screen
 * again.
 */
package app.browser.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

    private MainActivity main;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the screen MainActivity starts before the list shows
    private LoginActivity login() {
        // The first queued activity must be LoginActivity; the class check makes anything else
        // fail plainly.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.loginCode)).setText(code);
        // Idling lets the screen handle the changed text before the test looks at it.
        ShadowLooper.idleMainLooper();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static boolean shown(LoginActivity login, int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // job 1: first run sets the code (asked twice, hash stored), a later run checks it
    @Test
    public void firstRunSetsCodeLaterRunChecksIt() {
        View content = main.findViewById(R.id.main_content);
        // Until login succeeds the content is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, content.getVisibility());
        LoginActivity login = login();
        assertTrue(shown(login, R.id.loginMessageInitial));
        type(login, "abc123");
        assertEquals("Enter the code again", text(login, R.id.loginTitle));
        // After the first entry the field is emptied and the title asks for confirmation.
        assertEquals("", text(login, R.id.loginCode));
        type(login, "abc123");
        String stored = PreferenceManager.getDefaultSharedPreferences(main).getString("loginCode", "");
        // The stored value is the hex of Crypto.generateHash of the code, never the code itself.
        assertEquals(Utility.bytesToHex(Crypto.generateHash("abc123")), stored);
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, content.getVisibility());

        // a new start: the stored hash is checked, with no second entry
        MainActivity.restoredUi = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = login();
        // A stored hash exists, so the first-run message stays hidden and one entry is checked
        // against it.
        assertFalse(shown(login, R.id.loginMessageInitial));
        type(login, "abc123");
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content).getVisibility());
    }

    // a mismatched second entry, or a wrong code later, shows loginMessage and starts over
    @Test
    public void mismatchAndWrongCodeStartOver() {
        LoginActivity login = login();
        type(login, "abc123");
        // abc124 does not match abc123, so the message shows, the title returns to the first
        // prompt, the screen stays open and MainActivity.loginCode remains empty.
        type(login, "abc124");
        assertTrue(shown(login, R.id.loginMessage));
        assertEquals("Enter your code", text(login, R.id.loginTitle));
        assertFalse(login.isFinishing());
        assertEquals("", MainActivity.loginCode);
        // The next entry hides the message and is the first of a new pair; entering xyz789 again
        // succeeds and stores its hash.
        type(login, "xyz789");
        assertFalse(shown(login, R.id.loginMessage));
        type(login, "xyz789");
        assertTrue(login.isFinishing());

        MainActivity.restoredUi = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = login();
        // abc123 is now wrong because the stored hash is for xyz789; restoredUi stays false and
        // the content stays invisible until xyz789 is typed.
        type(login, "abc123");
        assertTrue(shown(login, R.id.loginMessage));
        assertFalse(login.isFinishing());
        assertFalse(MainActivity.restoredUi);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_content).getVisibility());
        type(login, "xyz789");
        assertTrue(login.isFinishing());
    }
}
