package app.browser.one;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/*
 * Utility functions.
 */
@SuppressWarnings({"unused", "WeakerAccess", "unchecked"})
abstract class Utility {
    private static final String TAG = "Utility";

    // Shared by every caller rather than created per call. The trailing "z" reads a zone name such
    // as "UTC" or "GMT" after the time.
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    // Change the color of a menu item.
    static void setMenuItemColor(Menu menu, int menuItemId, int textColor, int backgroundColor, boolean spaces) {
        // menuItemId must name an item in menu that has a title. findItem returns null for an
        // unknown id, and building the title below would then throw.
        Log.d(TAG, "setMenuItemColor");

        // Get the menu item with the passed in id.
        MenuItem menuItem = menu.findItem(menuItemId);

        // In case we want to add some spaces to the this menu item title.
        String s = "";
        // With spaces set, one space pads each side so the background colour extends past the
        // text.
        if (spaces) {
            s = " ";
        }

        // Get the title of the menu item.
        SpannableString spanString = new SpannableString(s + menuItem.getTitle().toString() + s);

        // Set the color for the text.
        spanString.setSpan(new ForegroundColorSpan(textColor), 0, spanString.length(), 0);

        // Set the color for the background.
        spanString.setSpan(new BackgroundColorSpan(backgroundColor), 0, spanString.length(), 0);

        // Set the new title for the menu item.
        menuItem.setTitle(spanString);

        // Set the menu item icon tint to be the same as the text.
        menuItem.setIconTintList(ColorStateList.valueOf(textColor));
    }

    // Sleep thread for a period of milliSeconds.
    static void sleep(long milliSeconds) {
        Log.d(TAG, "sleep - delay = " + milliSeconds);

        try {
            // An interrupt ends the sleep early and is only logged, so callers may resume before
            // milliSeconds. The thread's interrupted flag stays cleared.
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Convert byte array to hex string.
    static String bytesToHex(byte[] bytes) {
        // Output is two uppercase digits per byte, high nibble first: {0x0A, (byte) 0xFF} gives
        // "0AFF". An empty array gives "".
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension. Without it, (byte) 0xFF becomes -1, and v >>> 4 would
            // index far past the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    // Convert UTC string to a local milliseconds.
    static long parseUtcTimestamp(String utcTimestamp) {
        long localTime;

        // UTC TimeZone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The setTimeZone call above changes the shared dateFormat, so its zone stays UTC for
        // every later user.
        try {
            // The result is epoch milliseconds, independent of the device zone. Text that does not
            // match the pattern gives -1.
            Date date = dateFormat.parse(utcTimestamp);

            localTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }

        return localTime;
    }

    // Convert a byte array into a file.
    @SuppressWarnings("SpellCheckingInspection")
    static Uri convertBytesToFile(Context context, byte[] data, String filename) {
        Log.d(TAG, "convertBytesToFile - filename = " + filename);

        try {
            // Get the URI for saving the file in the shared public media folder.
            Uri uri = createMediaUri(context, filename);

            // createMediaUri returns null for an unknown extension or a failed insert. The stream
            // below opens in "wt" mode, so existing data is truncated and fully replaced. Any
            // exception also returns null.
            if (uri == null) {
                return null;
            }

            // Open an output stream in write/truncate mode.
            OutputStream stream = context.getContentResolver().openOutputStream(uri, "wt");

            // Write the data to the stream.
            stream.write(data);
            stream.close();

            return uri;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Read the bytes of a file specified by the URI and return as a byte array.
    static byte[] readUriBytes(Context context, Uri uri) {
        try {
            // Open an input stream for this URI.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            // The whole content is buffered in memory; 8192 is only the chunk size per read. Any
            // failure, including a URI that cannot be opened, returns null.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];

            // Read the data from the buffer and write to the output stream.
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, length);
            }
            byte[] result = byteBuffer.toByteArray();
            inputStream.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Open the specified URI, compress it to JPEG format and return as a byte array.
    static byte[] compressUriToJpeg(Context context, Uri uri, @SuppressWarnings("SameParameterValue") int level) {
        try {
            // Decode URI string into bitmap.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode. The compress call then throws,
            // and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            inputStream.close();

            // Encode bitmap to JPEG compressed data array with the specified level (1-100).
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, level, byteBuffer);

            return byteBuffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Parse a duration and convert to seconds.
    static int parseDurationSeconds(String duration) {
        // Expects "<count> <unit>" with one space and a lowercase unit: "2 hours" gives 7200, "5
        // minute" gives 300. An unknown unit or a double space gives 0 through the switch. A
        // missing unit or a non-numeric count gives 0 through the catch. A null duration throws
        // before the try.
        String[] parts = duration.split(" ");
        int count;
        int seconds = 0;
        try {
            count = Integer.valueOf(parts[0]);

            switch (parts[1]) {
                case "hours":
                    // count * 3600 is int arithmetic and wraps for counts above 596523.
                    seconds = count * 3600;
                    break;
                case "hour":
                    seconds = count * 3600;
                    break;
                case "minutes":
                    seconds = count * 60;
                    break;
                case "minute":
                    seconds = count * 60;
                    break;
                case "seconds":
                    seconds = count;
                    break;
                case "second":
                    seconds = count;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return seconds;
    }

    // Convert a query string into a map (eg after a "?" in a URL).
    // Keys and values are URL decoded and a repeated key keeps its last value.
    // A "=" sign must be in the parameter, otherwise it is ignored.
    static Map parseQueryString(String queryString, Charset encoding) {
        // LinkedHashMap keeps keys in the order they first appear. An empty query string gives an
        // empty map, and a malformed escape such as "%G1" makes the whole result null.
        Map map = new LinkedHashMap();

        // Split query string by "&".
        String[] fields = queryString.split("&");

        try {
            for (String field : fields) {
                // Splitting at the first "=" keeps any later ones in the value: "a=b=c" maps "a"
                // to "b=c". A "+" decodes to a space, and empty fields from "&&" are skipped.
                int equals = field.indexOf("=");
                if (equals >= 0) {
                    String key = URLDecoder.decode(field.substring(0, equals), encoding);
                    String value = URLDecoder.decode(field.substring(equals + 1), encoding);
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }

    // Delete a file specified in the the public MediaStore content folder.
    static boolean deleteFile(String filename, String contentFolder) {
        Log.d(TAG, "deleteFile - filename = " + filename + " / contentFolder = " + contentFolder);

        // Only direct children of the public folder are searched, by exact case-sensitive name,
        // and only the first match is deleted.
        File publicDir = Environment.getExternalStoragePublicDirectory(contentFolder);
        File[] files = publicDir.listFiles();

        // listFiles returns null when the path is missing, is not a directory or cannot be read.
        if (files == null) {
            return false;
        }

        for (File file : files) {
            if (file.getName().equals(filename)) {
                Log.d(TAG, "deleteFile - file " + filename + " deleted");
                // This returns the delete result, so false can also mean the file was found but
                // not removed.
                return file.delete();
            }
        }

        Log.d(TAG, "deleteFile - file " + filename + " not found");
        return false;
    }

    // Show a snackbar message with an action.
    // text - HTML text.
    // textColor - color value.
    // actionTextColor - color value.
    // backgroundColor - color resource, eg R.color.
    // callback - callback added to the snackbar.
    // actionText - the text to display on the action button.
    // clickListener - click listener of the action button.
    @SuppressWarnings("SameParameterValue")
    static void showSnackbar(Context context, View view, String text,
                             int duration, int textColor, int actionTextColor, int backgroundColor,
                             Snackbar.Callback callback, String actionText, View.OnClickListener clickListener) {
        // Make the text bold.
        text = "<b><big>" + text + "</big></b>";

        // text goes into HTML unescaped, so "<", ">" and "&" in it are read as markup.
        Snackbar snackbar = Snackbar.make(view, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY),
                duration);

        // A zero colour argument skips its call, so 0 can never be applied as an actual colour
        // value. backgroundColor is a resource id, unlike the two raw colours.
        if (textColor != 0) snackbar.setTextColor(textColor);

        if (actionTextColor != 0) {
            snackbar.setActionTextColor(actionTextColor);
        }

        if (backgroundColor != 0)
            snackbar.setBackgroundTint(ContextCompat.getColor(context, backgroundColor));

        snackbar.addCallback(callback);

        snackbar.setAction(actionText, clickListener);

        snackbar.show();
    }

    static String displayFileSize(long fileSize) {
        Log.d(TAG, "displayFileSize - fileSize = " + fileSize);

        String result;

        // Units are decimal, 1000 rather than 1024: 999 gives "999 B", 1536 gives "1.54 KB",
        // 2500000 gives "2.50 MB". Negative sizes land in the byte branch. The decimal mark
        // follows the default locale.
        if (fileSize < 1000) {
            // Bytes.
            result = fileSize + " B";
        } else if (fileSize < 1000 * 1000) {
            // Kilobytes.
            float kiloBytes = fileSize / 1000.0F;
            // Rounding happens after the unit is chosen, so 999999 shows as "1000.00 KB".
            result = String.format(Locale.getDefault(), "%1.2f", kiloBytes) + " KB";
        } else if (fileSize < 1000 * 1000 * 1000) {
            // Megabytes.
            float megaBytes = fileSize / 1E06F;
            result = String.format(Locale.getDefault(), "%1.2f", megaBytes) + " MB";
        } else {
            // Gigabytes.
            float gigaBytes = fileSize / 1E09F;
            result = String.format(Locale.getDefault(), "%1.2f", gigaBytes) + " GB";
        }

        return result;
    }

    // Show a snackbar message using colors for text and background.
    @SuppressWarnings("SameParameterValue")
    static void showSimpleSnackbar(Context context, View view, String text, int duration, int textColor, int backgroundColor) {
        // Same HTML wrapping and zero-colour rule as showSnackbar, without an action or callback.
        text = "<b><big>" + text + "</big></b>";
        Snackbar snackbar = Snackbar.make(view, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY), duration);

        if (textColor != 0)
            snackbar.setTextColor(textColor);

        if (backgroundColor != 0)
            snackbar.setBackgroundTint(ContextCompat.getColor(context, backgroundColor));

        snackbar.show();
    }

    // Download a file with the specified filename using the sourceUrl.
    static long downloadFile(Context context, String sourceUrl, String filename, String contentFolder) {
        Log.d(TAG, "downloadFile - sourceUrl = " + sourceUrl + " / filename = " + filename + " / contentFolder = " + contentFolder);

        // Stays 0 when anything fails before or during enqueue.
        long downloadReference = 0;

        try {
            // Create directory if necessary.
            final File publicFolder = Environment.getExternalStoragePublicDirectory(contentFolder);

            if (!publicFolder.exists()) {
                // mkdir creates only the last path level, and its result is ignored.
                publicFolder.mkdir();
            }

            // Create empty file in the public content folder.
            File file = new File(publicFolder, filename);

            // An existing file of this name is left as it is, and a failed create is ignored.
            if (!file.exists()) {
                // noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }

            // Get instance of the DownloadManager.
            DownloadManager downloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // Convert URL string to URI and create a request.
            Uri uri = Uri.parse(sourceUrl);
            // Uri.parse does not validate. A URL that DownloadManager.Request rejects throws here,
            // and the method returns 0.
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Set the title and description of the notification.
            request.setTitle(filename);
            request.setDescription(context.getString(R.string.message_download_description, filename));

            // Keep the notification visible during and after the download.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Set the destination for the file.
            request.setDestinationInExternalPublicDir(contentFolder, filename);

            // Add the required User-Agent header to the request.
            request.addRequestHeader("User-Agent", MainActivity.userAgent);

            // Allow mobile data or Wi-fi.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // Allow a roaming connection.
            request.setAllowedOverRoaming(true);

            // Allow download over metered connections.
            request.setAllowedOverMetered(true);

            // Enqueue the download and return a reference id.
            downloadReference = downloadManager.enqueue(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadReference;
    }

    // Convert the date string from one format to another.
    @SuppressWarnings("SimpleDateFormatConstant")
    static String formatDate(String dateString, SimpleDateFormat formatFrom, SimpleDateFormat formatTo, boolean friendly) {
        String result;

        try {
            // Convert string to a date.
            Date date;
            // A null formatFrom means dateString holds epoch milliseconds as decimal text. A
            // non-numeric value throws NumberFormatException to the caller, because only
            // ParseException is caught.
            if (formatFrom != null) {
                date = formatFrom.parse(dateString);
            } else {
                // Read in a timestamp.
                date = new Date(Long.valueOf(dateString));
            }

            // With friendly set, formatTo is never read and may be null. Otherwise formatTo must
            // be non-null.
            if (friendly) {
                // Return a "friendly" format like "Today at 1:52:32 PM" or "Yesterday at 5:00:46 AM"
                // or "6 days ago at 7:14:36 PM" or "30 days from now at 5:22:02 PM".
                long lMs = date.getTime();
                String day;

                if (DateUtils.isToday(lMs)) {
                    day = "Today";
                } else {
                    // Formatting both instants as day strings and parsing them back moves them to
                    // local midnight. The difference therefore counts calendar days: 23:50 on the
                    // previous day already gives 1, "Yesterday".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    // Get the current date.
                    String currentDate = format.format(new Date());

                    // Get the target date.
                    String targetDate = format.format(date);

                    // Determine the number of days between the two dates.
                    Date date2 = format.parse(currentDate);
                    Date date1 = format.parse(targetDate);
                    long difference = date2.getTime() - date1.getTime();
                    // TimeUnit.DAYS.convert truncates toward zero.
                    long numDays = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

                    if (numDays >= 2) {
                        // more than 1 day ago.
                        day = numDays + " days ago";
                    } else if (numDays == 1) {
                        // 1 day ago
                        day = "Yesterday";
                    } else if (numDays == -1) {
                        // 1 day in the future.
                        day = "Tomorrow";
                    } else if (numDays <= -2) {
                        // more than 1 day in the future.
                        day = (-numDays) + " days from now";
                    } else {
                        // date is today.
                        day = "";
                    }
                }

                // Time. eg "9:24:15 PM".
                SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.getDefault());

                // The day words are fixed English, while the time pattern follows the default
                // locale.
                result = day + " at " + timeFormat.format(date);
            } else {
                result = formatTo.format(date);
            }
            return result;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // null means dateString did not match formatFrom.
        return null;
    }

    // Wrap the lines in multi-line text with curly braces, but exclude the empty lines.
    @SuppressWarnings("StringConcatenationInLoop")
    static String wrapLinesInBraces(String multiLineText) {
        // Blank input returns "" before splitting. Null input throws.
        if (multiLineText.trim().equals("")) {
            return "";
        }

        // Wrap each string in curly braces to make an array.
        String[] lines = multiLineText.split("\n");
        // Lines are trimmed, so "\r\n" endings work too: "a\r\n\n b \n" gives "{a},{b}". Braces
        // inside a line are not escaped.
        StringBuilder lineStr = new StringBuilder("");
        for (String line : lines) {
            if (line.trim().equals("")) {
                continue;
            }
            lineStr.append("{").append(line.trim()).append("},");
        }
        String result = lineStr.toString();
        // Drops the separator after the last non-empty line.
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    // Get the context referenced by this Context object.
    static Activity getActivity(Context context) {
        // Walks the ContextWrapper chain through getBaseContext until an Activity is found. An
        // application context, or any chain without an Activity, ends in null.
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    // Open the specified filename from the assets folder as Base64 encoded.
    @SuppressWarnings("CharsetObjectCanBeUsed")
    static String readAssetBase64(Context context, String filename) {
        try {
            InputStream inputStream = context.getAssets().open(filename);

            // Reads the whole asset into memory in 8192-byte chunks. A missing asset returns "",
            // the same as an empty one.
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, length);
            }

            byte[] result = byteBuffer.toByteArray();
            // The result is a single line without "=" padding, so 4 bytes encode to 6 characters
            // instead of 8.
            inputStream.close();

            // Return result as Base64 encoded without padding and line wraps.
            return Base64.encodeToString(result, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    // Take the content uri and extract the file name.
    static public String getDisplayName(Context context, Uri uri) {
        String uriDisplayName = null;

        // Try to get the display name for the uri.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};

        try {
            // Only the first row is read. An empty result, a missing column or any query failure
            // is logged and gives null.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                uriDisplayName = cursor.getString(column_index);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uriDisplayName;
    }

    // Take the content uri and extract the file size.
    @SuppressWarnings("unused")
    static long getFileSize(Context context, Uri uri) {
        long uriSize = 0;

        // Try to get the size for the uri.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};

        try {
            // Same pattern as getDisplayName. Any failure gives 0, which cannot be told apart from
            // an empty file.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                uriSize = cursor.getLong(column_index);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uriSize;
    }

    // Get the URI for saving the file in the shared public media folder.
    @SuppressWarnings("ConstantConditions")
    static Uri createMediaUri(Context context, String filename) {
        Log.d(TAG, "getFileUri - filename = " + filename);

        try {
            Uri uri = null;
            ContentValues contentValues = new ContentValues();

            // Add the file name (display name).
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);

            // Try to get MIME type of file extension.
            final String mimeType = getMimeTypeFromFilename(context, filename);
            Log.d(TAG, "getFileUri - mimeType = " + mimeType);

            // Without a MIME type no MediaStore collection is chosen, and uri is still null at the
            // insert below. The returned URI names a new, empty row that convertBytesToFile then
            // writes into.
            if (mimeType != null) {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

                // contains matches anywhere in the type string, and "image" is tested before
                // "video" and "audio".
                if (mimeType.contains("image")) {
                    // Save all images in the "DCIM" external public folder.
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // RELATIVE_PATH and MediaStore.Downloads exist only from API level 29. Images
                    // and videos both go to DCIM.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                } else if (mimeType.contains("video")) {
                    // Save all videos in the "DCIM" external public folder.
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                } else if (mimeType.contains("audio")) {
                    // Save all audio files in the external public "Music" folder.
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
                } else {
                    // Save all non-media files in the external public "Downloads" folder.
                    uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                }
            }

            // Return the content with the new file name.
            return context.getContentResolver().insert(uri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!id.equals("")) {
            return id;
        }

        return "";
    }

    // Get the MIME type of the file specified by the uri.
    static String getMimeType(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        return cr.getType(uri);
    }

    // Get the MIME type of the file specified by the uri by parsing the filename.
    static String getMimeTypeFromFilename(Context context, String filename) {
        // Get the file extension.
        String extension = null;
        // lastIndexOf takes the final suffix: "photo.tar.gz" gives "gz". A name with no dot, or
        // one whose only dot is at index 0 like ".hidden", has no extension and gives null.
        int dotPosition = filename.lastIndexOf('.');

        if (dotPosition > 0) {
            extension = filename.substring(dotPosition + 1);
        }

        // Try to get MIME type of file extension.
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    // Return the apk File of the passed package name.
    static File getPackageApkFile(Context context, String packageName) {
        File apkFile = null;

        try {
            // sourceDir is the base APK path. A package that is not installed gives null through
            // the catch.
            String sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            apkFile = new File(sourceDir);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return apkFile;
    }

    static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    static boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by fully qualified class name. From API level 26, getRunningServices reports
        // only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    // Display a dialog with the option text and timeout.
    @SuppressWarnings("WeakerAccess")
    static void showMessageDialog(final Context context, boolean full, String title, String htmlData, String okButtonText, long millis) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Call from the UI thread. Both the dialog and the CountDownTimer need the calling
        // thread's Looper.
        View dialogLayout = inflater.inflate(R.layout.dialog_message, null);

        // Display the HTML.
        final WebView messageView = dialogLayout.findViewById(R.id.message);
        messageView.loadData(htmlData, "text/html", "utf-8");

        // Build an alert dialog builder from this activity context.
        AlertDialog.Builder alertDialogBuilder;

        if (full) {
            alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }

        // Set view for message.
        alertDialogBuilder.setView(dialogLayout);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        // Does Dialog need an OK (positive) button?
        if (okButtonText != null) {
            // The empty listener adds no behaviour of its own.
            alertDialogBuilder.setNeutralButton(okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }

        final AlertDialog messageDialog = alertDialogBuilder.create();

        // Show the dialog.
        messageDialog.show();

        // A timeout of 0 or less keeps the dialog until the user closes it. The tick interval
        // equals the total, so onFinish dismisses once, millis after showing.
        if (millis > 0) {
            // Dismiss the dialog after the timeout.
            new CountDownTimer(millis, millis) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    messageDialog.dismiss();
                }
            }.start();
        }
    }

    // Convert hex string into a byte array.
    static byte[] hexToBytes(String s) {
        // Odd length gives null, and an empty string gives an empty array. Both letter cases are
        // accepted: "0aFF" gives {0x0A, (byte) 0xFF}.
        if (s.length() % 2 != 0) {
            return null;
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        char[] chars = s.toCharArray();

        for (int i = 0; i < len; i += 2) {
            // A non-hex character counts as -1 and is not rejected: "0G" yields (byte) 0xFF.
            data[i / 2] = (byte) ((Character.digit(chars[i], 16) << 4)
                    + Character.digit(chars[i + 1], 16));
        }

        return data;
    }

    // Convert the page content into HTML.
    @SuppressWarnings("StringConcatenationInLoop")
    static String buildHtmlPage(String data, String textColor, String bgColor, int fontSize) {
        // data, textColor and bgColor are inserted verbatim, so data may carry markup and the
        // colours may be any CSS colour value.
        String result = "<html><head><title>Message</title>";

        // Styles.
        result += "<style type='text/css'>";

        // Body.
        result += "body {";

        // Background and text colors.
        result += "background-color: " + bgColor
                + "; color: " + textColor
                + "; width: 100%; height: 100%; padding: 0; margin: 0;";

        // End body tag.
        result += "}";

        // Text is centered in the wrapper div.
        result += ".centered-wrapper {position: relative; text-align: center;}";

        // This is the hack to center this in the content div.
        result += ".centered-wrapper:before {content: ''; position: relative; display: inline-block; width: 0; "
                + "height: 100%; vertical-align: middle;}";

        // Centered HTML content.
        result += ".centered-content {";
        // Inline-block with vertical-align middle lines the content up with the wrapper's
        // zero-width, full-height :before element, which centres it vertically. html and body need
        // height 100% for that height to resolve. The list ends without a semicolon so the
        // optional font-size can start with "; ".
        result += "height: 100%; "
                + "display: inline-block; "
                + "vertical-align: middle";

        // A fontSize of 0 or less keeps the WebView's default size.
        if (fontSize > 0) {
            // Custom font size.
            result += "; font-size: " + fontSize + "px";
        }

        // End content tag.
        result += "}";

        // HTML.
        result += "html {width: 100%; height: 100%; padding: 0; margin: 0;}";

        // End styles tag.
        result += "</style>";

        // Viewport.
        result += "<meta name='viewport' "
                + "content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>";

        // End head tag.
        result += "</head>";

        // Body and wrapper div.
        result += "<body class='centered-wrapper'>";

        // Content div.
        result += "<div class='centered-content'>";

        // HTML data.
        result += data;

        // End content div.
        result += "</div>";

        // Finish closing tags.
        result += "</body></html>";


        return result;
    }
}
