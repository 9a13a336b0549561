/*
 * Starts and stops an Android local-only Wi-Fi hotspot and reports each state change as a local
 * broadcast. startHotspot registers a callback whose onStarted stores the reservation and its
 * Wi-Fi configuration in the public fields. stopHotspot closes that reservation, clears both
 * fields, refreshes MainActivity's network status and sends the stop broadcast itself.
 */
package app.browser.one;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class HotspotController {
  /**
   * Held weakly so the controller does not keep its context alive. Start and stop use it without a
   * null check, so the context must still exist when either is called.
   */
  private final WeakReference<Context> contextRef;

  /**
   * Set by onStarted and cleared by stopHotspot, so it is null whenever no hotspot is held.
   */
  public WifiConfiguration config;

  public WifiManager.LocalOnlyHotspotReservation reservation;

  HotspotController(Context context) {
    contextRef = new WeakReference<>(context);
  }

  public void startHotspot() {
    final Context context = contextRef.get();
    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    @SuppressLint("MissingPermission")
    WifiManager.LocalOnlyHotspotCallback callback = new WifiManager.LocalOnlyHotspotCallback() {

      @Override
      public void onFailed(int reason) {
        super.onFailed(reason);
        Log.e("HotSpot", "onFailed - reason = " + reason);

        Intent infoIntent = new Intent("app.cymevio.one.HOTSPOT_FAILED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
      }

      @Override
      public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
        super.onStarted(reservation);
        HotspotController.this.reservation = reservation;

        config = HotspotController.this.reservation.getWifiConfiguration();
        Log.d("HotSpot", "Wifi hotspot is on - SSID = " + config.SSID);

        Intent infoIntent = new Intent("app.cymevio.one.HOTSPOT_STARTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
      }

      @Override
      public void onStopped() {
        super.onStopped();
        Log.e("HotSpot", "onStopped");

        Intent infoIntent = new Intent("app.cymevio.one.HOTSPOT_STOPPED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
      }
    };

    // A no-argument Handler binds to the calling thread's Looper. The callbacks therefore run on
    // that thread, which must have a Looper.
    manager.startLocalOnlyHotspot(callback, new Handler());
  }

  public void stopHotspot() {
    final Context context = contextRef.get();
    // With no reservation held the call does nothing, so a repeated stop sends no second
    // broadcast.
    if (reservation != null) {
      reservation.close();

      reservation = null;
      config = null;

      MainActivity.refreshNetworkStatus(context);
      Log.d("HotSpot", "Wifi hotspot is off");

      Intent infoIntent = new Intent("app.cymevio.one.HOTSPOT_STOPPED");
      LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
    }
  }
}
