package app.browser.one;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@SuppressLint("StaticFieldLeak")
class IpAddressTask extends AsyncTask {
  private final String TAG = "IPAddressTask";

  final String ipifyUrl = "https://api.ipify.org/";
  final String ipApiUrl = "http://ip-api.com/line/";

  /**
   * Timeouts are in milliseconds, so each of the two requests can wait up to 5 s to connect and 6
   * s to read.
   */
  private final int connectTimeout = 5000;
  private final int readTimeout = 6000;
  private WeakReference<Context> contextRef;

  private String ipAddress;
  private boolean ipFetched;
  private String proxyAddress;
  private int proxyPort;
  private boolean locationFound;

  IpAddressTask(Context context, String proxyAddress, int proxyPort) {
    ipFetched = false;
    locationFound = false;
    contextRef = new WeakReference<>(context);

    this.proxyAddress = proxyAddress;
    this.proxyPort = proxyPort;
    Log.d(TAG, "mExternalIpAddress = " + this.proxyAddress + " / mProxyPort = " + this.proxyPort);
  }

  /**
   * Returns "<second line> | <fifth line>" of the location reply when a location is found.
   * Otherwise it returns the error text gathered so far, which is empty when an exception stopped
   * the request.
   */
  protected String resolveAddress(String... params) {
    int responseCode;
    StringBuilder response = new StringBuilder("");

    // proxyAddress must be non-null, because equals is called on it directly.
    if (proxyAddress.equals("")) {
      // Obtain the external ip address through the local proxy
      Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
      {
        HttpURLConnection connection = null;
        try {
          URL finalURL = new URL(ipifyUrl);
          connection = (HttpsURLConnection) finalURL.openConnection(proxy);
          connection.setConnectTimeout(connectTimeout);
          connection.setReadTimeout(readTimeout);
          responseCode = connection.getResponseCode();

          if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) {
              response.append(line);
            }
            in.close();

            ipAddress = response.toString();
            ipFetched = true;
          }
          else {
            response.append("IP address - response = ").append(connection.getResponseCode());
          }
        }
        catch (IOException exception) {
          // An I/O failure leaves ipFetched false, so the method returns whatever text was
          // gathered so far.
          exception.printStackTrace();
        }
        finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }

      // Error getting ip; return response and exit task
      if (!ipFetched) {
        return response.toString();
      }
    }
    else {
      ipAddress = proxyAddress;
      ipFetched = true;
    }

    // Get the location of the ip address from a different service
    response = new StringBuilder("");
    List<String> responseList = new ArrayList<>();

    {
      HttpURLConnection connection = null;

      try {
        URL finalURL = new URL(ipApiUrl + ipAddress);
        // No proxy is passed here, so this request goes out directly even when the first one used
        // the local proxy.
        connection = (HttpURLConnection) finalURL.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
          InputStream in = new BufferedInputStream(connection.getInputStream());
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));

          String line;
          while ((line = reader.readLine()) != null) {
            responseList.add(line);
          }
          in.close();
        }
        else {
          response.append("IP location - response = ").append(connection.getResponseCode());
        }
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }
      finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    // At least five lines are needed, and a first line of "fail" means no location. For reply
    // lines L0 to L4, the result is L1 + " | " + L4. An error status or an exception leaves the
    // list empty.
    if (responseList.size() >= 5 && !responseList.get(0).equals("fail")) {
      locationFound = true;
    }

    if (locationFound) {
      response.append(responseList.get(1)).append(" | ").append(responseList.get(4));
    }

    return response.toString();
  }

  protected void publishResult(String result) {
    Log.d(TAG, "response = " + result);

    Context context = contextRef.get();
    // Set before the context check, so MainActivity gets the address even when the caller is gone.
    // It stays null if no address was fetched.
    MainActivity.externalIpAddress = ipAddress;
    // A caller that is gone gets no result.
    if (context == null) {
      return;
    }
    if (!locationFound) {
      // Without a location, the stored and broadcast text falls back to MainActivity's country
      // name.
      result = "Country = " + MainActivity.countryName;
    }
    ConnectionDatabase.getInstance(context).insertIdentity(ipAddress, result);

    Intent infoIntent = new Intent("app.cymevio.one.IP_ADDRESS_UPDATE");
    // When the address lookup failed, a not-available message is sent in place of the address and
    // location.
    infoIntent.putExtra("location", ipFetched
                                    ? context.getString(R.string.message_ip_address_location,
                                                        ipAddress, result)
                                    : context.getString(R.string.message_ip_address_not_available));
    LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
  }

  // ------------------------ AsyncTask Methods ------------------------

  @Override
  protected Object doInBackground(Object[] params) {
    // AsyncTask passes an Object[]. Copying it into a String[] throws ArrayStoreException if any
    // argument is not a String.
    return resolveAddress(Arrays.copyOf(params, params.length, String[].class));
  }

  @Override
  protected void onPostExecute(Object result) {
    publishResult((String) result);
  }

  @Override
  protected void onPreExecute() {
    // Runs on the UI thread before doInBackground. The context is used without a null check, so it
    // must still exist when the task is executed.
    Context context = contextRef.get();

    super.onPreExecute();
    Intent infoIntent = new Intent("app.cymevio.one.IP_ADDRESS_UPDATE");
    infoIntent.putExtra("location", context.getString(R.string.message_getting_location));
    LocalBroadcastManager.getInstance(context).sendBroadcast(infoIntent);
  }
}
