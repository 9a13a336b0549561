/*
 * Runs the real chain of screens in Robolectric: MainActivity's setup starts LoginActivity, the
 * code is entered, and the browser is opened from MainActivity's menu. Each next activity is built
 * from the intent that the previous one started, taken with getNextStartedActivity. show runs the
 * main looper, then prints the screen's title and visible texts and writes its drawing as a PNG.
 */
package app.browser.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part: starts the app as Android does, enters a new login code twice as a user
 * would, opens the browser from the menu, and prints and saves (target/<screen>.png) each screen.
 * Run: mvn -B -ntp -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's setup starts LoginActivity. Its intent is given to a new controller so
        // that the login screen starts as Android would start it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        show("login", login);
        EditText code = login.findViewById(R.id.loginCode);
        code.setText("123456");
        code.setText("123456");
        show("main", main.get());
        shadowOf(main.get()).clickMenuItem(R.id.action_open_browser);
        show("browser", Robolectric.buildActivity(BrowserActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get());
    }

    private static void show(String screen, Activity activity) throws Exception {
        // One second of main-looper time lets posted and delayed work finish before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + "): " + activity.getTitle());
        print(window);
        // The decor view must already be laid out: createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // the texts and hints of the shown views, in layout order
    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so an empty field prints its hint in brackets instead of its
        // text.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
