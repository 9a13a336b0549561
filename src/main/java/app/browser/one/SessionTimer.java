/*
 * Countdown timer that ignores its ticks. When it runs out, it resets the user code and reloads
 * the server URL through MainActivity.
 */
package app.browser.one;

import android.os.CountDownTimer;

class SessionTimer extends CountDownTimer {

    final MainActivity mainActivity;

    SessionTimer(MainActivity mainActivity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onFinish() {
        MainActivity.InstanceFragment.setUserCode(mainActivity);
        MainActivity.loadServerUrl(mainActivity);
    }

    @Override
    public void onTick(long millis) {
    }

}
