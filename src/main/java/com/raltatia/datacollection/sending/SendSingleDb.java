/*
 * Uploads the unsent rows of one measurement table to a server in batches. Each pass opens the
 * table's cursor, may export the rows to a file, and streams a gzip-compressed JSON object holding
 * an installation block and the rows. It then POSTs that object with a client id and an
 * HMAC-SHA256 signature header, marks the rows as uploaded on any non-5xx reply, and records the
 * statistics of the pass. The loop makes at most ten passes, and stops early after two failures in
 * a row, when the table is empty, or when fewer than ten rows remain after the first pass.
 * SendTask runs the upload on an AsyncTask background thread.
 */
package com.raltatia.datacollection.sending;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.Connectivity;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.info.DeviceInfo;
import com.raltatia.datacollection.measurements.info.InstallReferrer;
import com.raltatia.datacollection.measurements.storage.MeasurementTable;
import com.raltatia.datacollection.measurements.storage.UploadSession;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DatabaseExporter;
import com.raltatia.datacollection.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSingleDb {

  // Native
  static {
    // This load has no catch, so if the library cannot be loaded, initialising the class fails.
    System.loadLibrary("native-lib");
  }

  static final String LOG_TAG = SendSingleDb.class.getSimpleName();
  /**
   * Static, so every upload shares this count. Any success resets it to 0.
   */
  private static int consecutiveFailures = 0;

  static {
    try {
      // A failure here is logged and class loading carries on.
      System.loadLibrary("openCollection");
    } catch (UnsatisfiedLinkError e) {
      Logger.error(LOG_TAG, "Should only happen in units tests");
    }
  }

  // Native methods that supply the HMAC key.
  private static native String invokeNativeFunction();
  private static native String invokeNativePack();
  private static native String invokeNativePackEx();

  public static void uploadDatabase(MeasurementType measurementType, MeasurementTable measurementTable, UploadSession measurementUploadSession, SendPolicy policy) {
    Logger.debug(LOG_TAG, "DB ", measurementTable.getName());

    // Nothing to do without a network connection.
    int networkType = DeviceInfo.getNetworkType();
    // Returns before the table is locked, so nothing is locked when there is no network.
    if (networkType == Connectivity.NetworkType.NONE.code) {
      return;
    }

    // Locks the table under this session; the session object also serves as the monitor.
    synchronized (measurementUploadSession) {
      // LOCK
      DataUtils.lockTable(measurementUploadSession, measurementTable.getName());
    }
    resetFailures();

    // Fetching unuploaded rows.
    int batch = -1;
    // Up to ten batches per upload; stop after two consecutive failures.
    while (batch++ < 9 && consecutiveFailures < 2) {
      SendStore.UploadStats stats = new SendStore.UploadStats();
      stats.setPolicy(policy);
      stats.setStartTime(System.currentTimeMillis());
      stats.setTable(measurementTable.getName());

      Cursor measurementCursor = measurementTable.getCursor();
      measurementCursor.moveToFirst();
      int totalRows = measurementCursor.getCount();
      // On the first pass, any row count is sent. On later passes, a remainder of 1 to 9 rows is
      // left for a future upload.
      if (totalRows == 0 || (batch > 0 && totalRows < 10)) {
        // Either I have NO rows to upload OR
        // I have already uploaded rows from this table and have few left.
        Logger.debug(LOG_TAG, "Either I have NO rows to upload OR", " I have already uploaded rows from this table and have few left");
        measurementCursor.close();
        // Breaking out here skips the try block, so no statistics are recorded for this pass.
        break;
      }
      Logger.debug(LOG_TAG, "Will attempt upload for ", measurementUploadSession);

      // Export the rows before upload.
      if (shouldUploadNow(measurementType)) {
        DatabaseExporter dbExporter = new DatabaseExporter(App.context, measurementTable.getName());
        try {
          dbExporter.export(measurementCursor);
        } catch (IOException e) {
          Logger.debug(LOG_TAG, e,  "DB exporter error");
        }
      }

      // The generator writes JSON into gzip, which writes into baos. So the body is the compressed
      // JSON.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        GZIPOutputStream gzip = new GZIPOutputStream(baos);
        com.fasterxml.jackson.core.JsonFactory jfactory = new com.fasterxml.jackson.core.JsonFactory();
        com.fasterxml.jackson.core.JsonGenerator unencryptedGenerator = jfactory.createGenerator(gzip);
        unencryptedGenerator.writeStartObject();
        // Send the installation object to the server.
        writeInstallationJson(unencryptedGenerator);
        // Write the JSON rows
        RowWriter.writeRows(unencryptedGenerator, measurementCursor, stats, measurementUploadSession);

        unencryptedGenerator.writeEndObject();
        // Closing the generator also closes the gzip stream, with Jackson's default auto-close.
        // That writes the gzip trailer, which must happen before baos is read.
        unencryptedGenerator.close();

        // data to send to the server
        byte[] body = baos.toByteArray();
        // Send the HTTP request.
        String url = SendScheduler.getUrl(measurementType);
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .header("Accept", "*/*")
                .addHeader("X-CLIENT-ID", Config.getClientId())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        // The HMAC is computed over the compressed bytes, exactly as they are sent.
        addHmacHeader(body, request);
        stats.setBytes(body.length);

        long requestStart = System.currentTimeMillis();
        // A blocking call, so this method must run off the main thread, as SendTask does.
        Response response = App.getHttpClient().newCall(request.build()).execute();
        stats.setRowCount(totalRows);
        stats.setResponseCode(response.code());
        Logger.debug(LOG_TAG, "response.code() " + response.code());
        // Only 5xx counts as a failure. Every other code, 4xx included, leads to the rows being
        // marked as uploaded.
        if (response.code() / 100 == 5 || measurementUploadSession == null || measurementTable == null) {
          // Five hundred errors.
          consecutiveFailures++;
          stats.setRowsUploaded(0);
        } else {
          // The id range comes from what RowWriter recorded in stats while writing the rows, cast
          // to int.
          measurementTable.markRowsUploaded((int) stats.getFirstId(), (int) stats.getLastId());
          resetFailures();
          stats.setRowsUploaded(totalRows);
        }

        stats.setDuration(System.currentTimeMillis() - requestStart);

      } catch (IOException e) {
        // Network and serialisation errors count toward the two-failure stop, and the rows stay
        // unmarked.
        consecutiveFailures++;
        e.printStackTrace();
        Logger.debug(LOG_TAG, e,  "IOException");
      } finally {
        // The statistics are recorded for every pass that reached the try, whether it succeeded or
        // failed.
        stats.record();
        if (!measurementCursor.isClosed()) {
          measurementCursor.close();
        }
      }
    }
    Logger.debug(LOG_TAG, "Finished!");
  }

  private static void resetFailures() {
    consecutiveFailures = 0;
  }

  /**
   * Decodes the key from hex and returns the HMAC-SHA256 of the body as 64 uppercase hex
   * characters, or "" if the algorithm or the key is rejected.
   */
  public static String computeHmac(byte[] body, String hmacKey) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      final byte[] data = okio.ByteString.decodeHex(hmacKey).toByteArray();
      mac.init(new SecretKeySpec(data, "HmacSHA256"));
      final char[] toHex = toHex(mac.doFinal(body));
      return new String(toHex);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      Logger.debug(LOG_TAG, e, "InvalidKeyException");
    }
    return "";
  }

  /**
   * Adds a version header of 2 and an X-hmac header, which is the body's HMAC with a key returned
   * by one of the native methods.
   */
  static void addHmacHeader(byte[] body, Request.Builder request) {
    request.addHeader("X-hmac-version", "2");
    if ("sdk".equals("sdk")) {
      if ("release".equals("release")) {
        request.addHeader("X-hmac", computeHmac(body, invokeNativePack()));
      } else {
        request.addHeader("X-hmac", computeHmac(body, invokeNativePackEx()));
      }
    } else {
      request.addHeader("X-hmac", computeHmac(body, invokeNativeFunction()));
    }
  }

  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Two hex characters per byte, high nibble first. For byte 0xA7 (-89), masking gives 167, 167
   * >>> 4 = 10 gives 'A', and 167 & 0xf = 7 gives '7'. Without the mask, a negative byte would
   * give an index outside the table.
   */
  public static char[] toHex(final byte[] bytes) {
    final char[] toReturn = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xff;
      toReturn[i * 2] = HEX_DIGITS[v >>> 4];
      toReturn[i * 2 + 1] = HEX_DIGITS[v & 0xf];
    }
    return toReturn;
  }

  /**
   * Writes an "installation" object with one string field per DeviceProperty, named after the enum
   * constant.
   */
  static void writeInstallationJson(com.fasterxml.jackson.core.JsonGenerator jsonGenerator) throws IOException {
    jsonGenerator.writeObjectFieldStart("installation");
    for (DeviceInfo.DeviceProperty key : DeviceInfo.DeviceProperty.values()) {
      jsonGenerator.writeStringField(key.name(), DeviceInfo.getProperty(key));
    }
    jsonGenerator.writeEndObject();
  }

  /**
   * Unlike the streamed version, this one also adds the install referrer UTM values. A failed put
   * is logged and the loop moves to the next key.
   */
  static JSONObject buildInstallationJson() {
    JSONObject installationJson = new JSONObject();
    for (DeviceInfo.DeviceProperty key : DeviceInfo.DeviceProperty.values()) {
      try {
        installationJson.put(key.name(), DeviceInfo.getProperty(key));
      } catch (JSONException e) {
        Logger.error(LOG_TAG, "Installation JSON exception", e);
      }
    }
    // Append the install referrer values.
    for (InstallReferrer.UtmParameter key : InstallReferrer.UtmParameter.values()) {
      try {
        installationJson.put(key.name(), InstallReferrer.getValue(key));
      } catch (JSONException e) {
        Logger.error(LOG_TAG, "InstallReferrer JSON exception", e);
      }
    }
    return installationJson;
  }

  /**
   * Decides whether the rows are also exported to a file before upload.
   */
  private static boolean shouldUploadNow(MeasurementType measurementType) {
    // Only core measurements, and only with storage permission.
    if (measurementType == MeasurementType.CORE || measurementType == MeasurementType.CORE_X_SPEED) {
      // Below API 23, storage permission is granted at install, and checkSelfPermission only
      // exists from API 23 on.
      if (Build.VERSION.SDK_INT < 23 || App.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        return Connectivity.isUploadAllowed();
      }
      else {
        // No storage permission granted
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Passed into the upload statistics and used as the key for send times in SendStore.
   */
  public enum SendPolicy {
    IMMEDIATE,
    STANDARD,
    DAILY,
    TEST
  }

  /**
   * Carries the upload arguments to a background thread, where doInBackground runs uploadDatabase
   * once.
   */
  public static class SendTask extends AsyncTask<Void, Void, Void> {
    UploadSession session;
    MeasurementTable table;
    SendPolicy policy;
    MeasurementType measurementType;

    public SendTask(MeasurementType measurementType, MeasurementTable table, UploadSession session, SendPolicy policy) {
      this.table = table;
      this.measurementType = measurementType;
      this.policy = policy;
      this.session = session;
    }

    @Override
    protected Void doInBackground(Void... params) {
      uploadDatabase(measurementType, table, session, policy);
      return null;
    }
  }

}
