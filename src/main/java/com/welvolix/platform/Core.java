/*
 * Holds process-wide static configuration for the platform client: user ID, application ID, server
 * URL, authentication key and the init flag Claim checks before each request. init stores the
 * values, then derives a colon-separated uppercase MD5 fingerprint of the app's signing
 * certificate via PackageManager. shutdown only clears the flag, so stored values remain and
 * getUrl keeps returning the last server URL.
 */
package com.welvolix.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Core {

  private static final String TAG = "WelvoLix_" + Core.class.getSimpleName();

  private static String userUniqueID = "";
  private static String applicationID = "";
  private static boolean isInit = false;
  private static String signatureFingerprint = "https://platform.toyserver.example/api";
  private static String serverURL = "https://platform.toyserver.example/api";
  private static String authenticationKey = "";

  public static boolean init (String uid, String app, String server_url, String authKey, Context context) {
    shutdown(); // if we've already initialized, shut down first.

    userUniqueID = uid;
    applicationID = app;
    serverURL = server_url;
    authenticationKey = authKey;

    // The flag is set before the signature lookup, so a false return from a failed lookup still
    // leaves Core reporting initialized.
    isInit = true;

    Log.i(TAG, "init()");
    // get the signature of this app

    Signature[] signatures;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      signatures = packageInfo.signatures;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to get signatures");
      return false;
    }
    // With several signatures each one overwrites the fingerprint, so the last one wins.
    for (Signature sig: signatures)
    {
      if (signatureFingerprint.length() > 0) {
        Log.e(TAG, "Extra signature found!");
      }

      MessageDigest md;
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        break;
      }
      md.update(sig.toByteArray());
      byte[] digestByteArray = md.digest();

      // Each digest byte becomes two lowercase hex digits with a colon between bytes but not after
      // the last; e.g. bytes 0x0a, 0xff give 0a:ff, uppercased below to 0A:FF.
      StringBuilder sb = new StringBuilder();
      int n = 0;
      for (byte b : digestByteArray) {
        if (n == digestByteArray.length - 1) {
          // last one
          sb.append(String.format("%02x", b & 0xff));
        } else {
          sb.append(String.format("%02x:", b & 0xff));
        }
        n++;
      }
      signatureFingerprint = sb.toString();
      signatureFingerprint = signatureFingerprint.toUpperCase();
      Log.i(TAG, "As string = " + signatureFingerprint);

    }
    if (signatureFingerprint.length() == 0) {
      Log.e(TAG, "No signature found!");
    }

    return true;
  }

  /**
   * With useHashVersion the fingerprint and authentication key pass through Utils.genHmac;
   * otherwise the stored fingerprint is returned as is, even before init.
   */
  public static String getSignatureFingerprint(boolean useHashVersion) {
    String retSignature = signatureFingerprint;
    if (useHashVersion) {
      retSignature = Utils.genHmac(retSignature, authenticationKey);
      Log.i(TAG, "Reporting hashsig");
    }
    return (retSignature);
  }

  /**
   * Returns null instead of the stored value whenever the init flag is clear, e.g. after shutdown.
   */
  public static String getApplicationID() {
    if (!isInitialized()) {
      Log.e(TAG, "Core not initialized");
      return null;
    }
    return applicationID;
  }

  public static String getUserUniqueID() {
    if (!isInitialized()) {
      Log.e(TAG, "Core not initialized");
      return null;
    }
    return userUniqueID;
  }

  public static void shutdown() {
    isInit = false;
  }

  public static boolean isInitialized() { return isInit; }

  public static String getUrl() { return serverURL; }
}
