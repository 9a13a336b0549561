/*
 * Answers local HTTP requests through NanoHTTPD. A URI ending in /apk streams the file that
 * Utility.getPackageApkFile returns for this package, as a download. URIs containing /noint serve
 * fixed files from the bundled assets, and favicon.ico is served from assets on any other path.
 * All other requests go through header checks: X-Requested-With must equal the package name, and
 * both a content type and a client address must be present. The body and query parameters are then
 * parsed. Every failed check or error, and every request that passes all of them, gets the same
 * one-newline body.
 */
package app.browser.one;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ApkHttpServer extends NanoHTTPD {
  private final Context context;
  private final int port;
  private String hostname;

  ApkHttpServer(Context context, int port) {
    super(port);
    this.context = context;
    this.hostname = "localhost";
    this.port = port;

    // The returned map is not kept. The call only readies the shared MIME table, from which serve
    // later reads the "apk", "html", "png" and "js" entries.
    NanoHTTPD.mimeTypes();
  }

  @Override
  public Response serve(IHTTPSession session) {
    ConnectionDatabase.getInstance(context);

    String uri = session.getUri();
    Log.d("HttpServer", "URI = " + uri);

    Map<String, String> headers = null;

    try {
      // ----- Allow access to files from the assets directory -----
      if (uri.endsWith("/apk")) {
        String apkFileName = MainActivity.appName + ".apk";
        String packageName = context.getApplicationContext().getPackageName();

        InputStream inputStream;
        // When no file is returned, the client gets the one-newline reply rather than an error
        // status.
        File sourceFile = Utility.getPackageApkFile(context, packageName);
        if (sourceFile == null) {
          return newFixedLengthResponse("\n");
        }
        Log.e("HttpServer", "sourceFile.toPath() = " + sourceFile.toPath());
        inputStream = Files.newInputStream(sourceFile.toPath());

        Response response = newChunkedResponse(Response.Status.OK,
                mimeTypes().get("apk"), inputStream);
        // Makes browsers save the body under MainActivity.appName plus ".apk"; for example, an
        // appName of "X" gives X.apk.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + apkFileName + "\"");
        return response;
      }
      else if (uri.contains("/noint")) {
        // Only an exact trailing "/noint/" maps to index.html. A URI such as "/noint", or an
        // unlisted file under it, matches no branch and drops through to the header checks below.
        if (uri.endsWith("/noint/")) {
          InputStream inputStream = context.getAssets().open("noint" + "/index.html");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("html"),
                  inputStream);
        }
        else if (uri.endsWith("favicon.ico")) {
          InputStream inputStream = context.getAssets().open("favicon.ico");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("png"),
                  inputStream);
        }
        else if (uri.endsWith("zmdi-arrow-left.png")) {
          InputStream inputStream = context.getAssets().open("noint" + "/zmdi-arrow-left.png");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("png"),
                  inputStream);
        }
        else if (uri.endsWith("zmdi-attachment-alt.png")) {
          InputStream inputStream = context.getAssets().open("noint" + "/zmdi-attachment-alt.png");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("png"),
                  inputStream);
        }
        else if (uri.endsWith("zmdi-mail-send.png")) {
          InputStream inputStream = context.getAssets().open("noint" + "/zmdi-mail-send.png");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("png"),
                  inputStream);
        }
        else if (uri.endsWith("scripts.js")) {
          InputStream inputStream = context.getAssets().open("noint" + "/scripts.js");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("js"),
                  inputStream);
        }
      }
      else {
        if (uri.endsWith("favicon.ico")) {
          InputStream inputStream = context.getAssets().open("favicon.ico");
          return newChunkedResponse(Response.Status.OK, NanoHTTPD.mimeTypes().get("png"),
                  inputStream);
        }
      }
    }
    catch (IOException exception) {
      // substring(1) drops the leading slash from the logged path. Any asset or APK that cannot be
      // opened ends up here.
      Log.d("HttpServer", "Error opening file " + uri.substring(1));
      exception.printStackTrace();
      return newFixedLengthResponse("\n");
    }

    headers = session.getHeaders();
    Log.d("HttpServer", "headers = " + headers);

    // NanoHTTPD stores header names in lower case, so lookups must use lower-case keys. A request
    // without this header is refused.
    String value = headers.get("x-requested-with");
    if (value == null) {
      return newFixedLengthResponse("\n");
    }

    if (!value.equals(context.getPackageName())) {
      return newFixedLengthResponse("\n");
    }

    String contentType = headers.get("content-type");
    // remote-addr and http-client-ip are entries that NanoHTTPD puts into the header map itself;
    // the second is read only when the first is absent.
    String remoteAddr = headers.get("remote-addr");
    if (remoteAddr == null) {
      remoteAddr = headers.get("http-client-ip");
    }

    if (contentType == null || remoteAddr == null) {
      return newFixedLengthResponse("\n");
    }

    Map<String, List<String>> parameters;
    try {
      // parseBody must run first, because for a form-encoded POST it moves the body into the query
      // string that the next call reads. The empty map receives any uploaded files.
      session.parseBody(new HashMap<>());
      // Repeated names collect all their values, so "a=1&a=2" decodes to a -> [1, 2].
      parameters = decodeParameters(session.getQueryParameterString());

    }
    catch (IOException | ResponseException exception) {
      exception.printStackTrace();
      return newFixedLengthResponse("\n");
    }

    Log.d("HttpServer", "parameters = " + parameters);

    List<Friend> response = null;
    try {
      if (contentType.equals("application/x-www-form-urlencoded")) {
        response = new ArrayList<>();

      }
    }
    catch (Exception exception) {
      Log.d("HttpServer", "Error handling URI " + uri);
      exception.printStackTrace();
      return newFixedLengthResponse("\n");
    }

    return newFixedLengthResponse("\n");
  }
}
