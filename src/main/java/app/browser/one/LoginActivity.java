/*
 * Lock screen that accepts a six-character code, then closes itself and sends a local broadcast to
 * restore the UI. If MainActivity.loginCode is empty, the user must type a new code twice. The
 * matching code is hashed, hex-encoded and saved under "loginCode" in the default shared
 * preferences. If a code is already stored, the entry is hashed the same way and compared with it.
 * The static fields carry the state from one keystroke to the next, and onResume resets them.
 */
package app.browser.one;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set once an entry is accepted; it triggers the broadcast and finish at the end of
     * afterTextChanged.
     */
    static private boolean loggedIn;
    /**
     * Holds the first entry of a new code until it is typed again; an empty value means the first
     * entry is still expected.
     */
    static private String enteredCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LoginActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        TextView loginMessageInitial = findViewById(R.id.loginMessageInitial);
        // An empty stored code means no code has been set yet, so the first-time hint is shown.
        if (MainActivity.loginCode.equals("")) {
            loginMessageInitial.setVisibility(View.VISIBLE);
        }
        EditText loginCode = findViewById(R.id.loginCode);
        loginCode.addTextChangedListener(new LoginTextWatcher(this));
        loginCode.requestFocus();
        // show the soft keyboard for the code field
        WindowCompat.getInsetsController(getWindow(), loginCode).show(WindowInsetsCompat.Type.ime());
    }

    /**
     * Runs the whole login flow from text changes in the code field. It looks up the views and the
     * default code once, in its constructor, so it must be created after setContentView.
     */
    static class LoginTextWatcher implements TextWatcher {

        LoginActivity activity;
        SharedPreferences prefs;
        String defaultCode;
        EditText codeInput;
        TextView messageView;
        TextView titleView;

        public LoginTextWatcher(LoginActivity activity) {
            this.activity = activity;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
            messageView = this.activity.findViewById(R.id.loginMessage);
            titleView = this.activity.findViewById(R.id.loginTitle);
            codeInput = this.activity.findViewById(R.id.loginCode);
            defaultCode = this.activity.getString(R.string.login_code_default);
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Any typing hides the mismatch message left by the previous failed attempt.
            messageView.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Acts only when the text reaches six characters. The field's reset text never counts
            // as an entry.
            if ((editable.length() == 6) && (!editable.toString().equals(defaultCode))) {
                Log.d("LoginActivity", "loginCode set = " + !MainActivity.loginCode.equals(""));
                if (MainActivity.loginCode.equals("")) {
                    // no code stored yet: the new code has to be entered twice
                    if (enteredCode.equals("")) {
                        enteredCode = codeInput.getText().toString();
                        titleView.setText(R.string.login_title_reenter);
                        // The watcher is detached while the field is refilled, so setText does not
                        // call afterTextChanged again. selectAll lets the next typing replace the
                        // reset text.
                        codeInput.removeTextChangedListener(this);
                        codeInput.setText(defaultCode);
                        codeInput.selectAll();
                        codeInput.addTextChangedListener(this);
                        Log.d("LoginActivity", "enteredCode received");
                    } else {
                        String reenteredCode = codeInput.getText().toString();
                        Log.d("LoginActivity", "reenteredCode received");
                        // A mismatch clears the first entry, so the two-step entry starts over.
                        if (!reenteredCode.equals(enteredCode)) {
                            messageView.setVisibility(View.VISIBLE);
                            enteredCode = "";
                            titleView.setText(R.string.login_title_enter);
                            codeInput.removeTextChangedListener(this);
                            codeInput.setText(defaultCode);
                            codeInput.selectAll();
                            codeInput.addTextChangedListener(this);
                        } else {
                            SharedPreferences.Editor edit = prefs.edit();
                            // Only the hex-encoded hash is stored. commit writes synchronously
                            // before loginCode is read back, so the static field and the stored
                            // preference hold the same string.
                            edit.putString("loginCode", Utility.bytesToHex(Crypto.generateHash(reenteredCode)));
                            edit.commit();
                            MainActivity.loginCode = prefs.getString("loginCode", "");
                            loggedIn = true;
                        }
                    }
                } else {
                    enteredCode = codeInput.getText().toString();
                    // Hashed and encoded exactly as the stored code was, so equal codes give equal
                    // hex strings.
                    String compareEnteredCode = Utility.bytesToHex(Crypto.generateHash(enteredCode));
                    Log.d("LoginActivity", "comparing entered code with loginCode");
                    if (!compareEnteredCode.equals(MainActivity.loginCode)) {
                        messageView.setVisibility(View.VISIBLE);
                        enteredCode = "";
                        titleView.setText(R.string.login_title_enter);
                        codeInput.removeTextChangedListener(this);
                        codeInput.setText(defaultCode);
                        codeInput.selectAll();
                        codeInput.addTextChangedListener(this);
                    } else {
                        loggedIn = true;
                    }
                }
                if (loggedIn) {
                    messageView.setVisibility(View.GONE);
                    Intent restoreUiIntent = new Intent("app.cymevio.one.RESTORE_UI");
                    // LocalBroadcastManager delivers this intent only to receivers registered
                    // inside this app's process.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(restoreUiIntent);
                    MainActivity.restoredUi = true;
                    activity.finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("LoginActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("LoginActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d("LoginActivity", "onResume");
        // Every return to this screen starts a fresh attempt and drops any half-finished two-step
        // entry.
        loggedIn = false;
        enteredCode = "";
        super.onResume();
    }

}
