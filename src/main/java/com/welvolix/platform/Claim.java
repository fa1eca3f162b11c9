/*
 * Claims a toy code for the current user on the platform server and reports the outcome through an
 * EventHandler. claimToy checks Core's shared static state, then builds a ClaimToyTask whose
 * constructor starts an AsyncTask at once. Its background step POSTs a JSON body with Basic
 * credentials and returns the response as a JSON string; onPostExecute parses that string and
 * calls exactly one handler callback. Core must be initialized first, since the URL, user ID,
 * application ID and key all come from it.
 */
package com.welvolix.platform;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Claim {
  static final String TAG = "WelvoLix_" + Claim.class.getSimpleName();

  public static interface EventHandler {
    public void Claim_Event_Succeeded(String toyCode, JSONObject body);
    public void Claim_Event_Failed(String toyCode, int resultCode, String message);
    public void Claim_Event_Error(String message);
  };

  /**
   * When Core is not initialized the error callback fires synchronously on the caller's thread and
   * no request is made; otherwise callbacks arrive later from onPostExecute.
   */
  public static void claimToy(String toyCode, EventHandler eventHandler) {
    Log.i(TAG, "claimToy()");

    if (! Core.isInitialized()) {
      eventHandler.Claim_Event_Error("Core not initialized");
    } else {
      new ClaimToyTask(toyCode, Core.getUserUniqueID(), eventHandler);
    }
  }

  static class ClaimToyTask {

    private static final int requestTimeoutMS = 8000;

    String toyCode;
    String userUID;

    /**
     * Runs on the AsyncTask worker thread and returns the result of Utils.buildHttpResultOb as a
     * string, or null if the response body could not be read or parsed; network failures propagate
     * as IOException.
     */
    final String claimToy(String toyCodeOrURL, String userUID) throws IOException {

      Log.i(TAG, "ID=" + toyCodeOrURL);
      String httpPrefix = "";
      String toyCode = toyCodeOrURL;
      // A value containing '?' is treated as a URL: the Utils helpers split it into the prefix,
      // sent as toyMetadata.httpPrefix, and the code used in the path; a plain code keeps an empty
      // prefix.
      if (toyCodeOrURL.contains("?")) {
        httpPrefix = Utils.stripQueryFromURL(toyCodeOrURL);
        toyCode = Utils.getQueryFromURL(toyCodeOrURL);
      }

      Log.i(TAG, "toyCode = " + toyCode + "  prefix = " + httpPrefix);

      HttpParams httpParameters = new BasicHttpParams();
      // Connecting and each wait for response data are limited to 8000 ms.
      HttpConnectionParams.setConnectionTimeout(httpParameters, requestTimeoutMS);
      HttpConnectionParams.setSoTimeout(httpParameters, requestTimeoutMS);

      HttpClient client = new DefaultHttpClient(httpParameters);
      // For user U1 and code ABC this gives the server base followed by
      // /owners/U1/toys/toy_code=ABC; URI.create rejects characters invalid in a URI with
      // IllegalArgumentException, which doInBackground catches.
      String finalUrlString = Core.getUrl() + "/owners/" + userUID + "/toys/toy_code=" + toyCode;
      HttpPost httpPostOb = new HttpPost(URI.create(finalUrlString));

      Log.i(TAG, "URL=" + finalUrlString);

      httpPostOb.setHeader("Content-type", "application/json");

      // The password part is the fingerprint after Core's keyed hashing, not the raw fingerprint;
      // the pair goes out Base64-encoded without line breaks as HTTP Basic auth.
      String credentials = Core.getApplicationID() + ":" + Core.getSignatureFingerprint(true);
      String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
      httpPostOb.addHeader("Authorization", "Basic " + base64EncodedCredentials);

      JSONObject postDataOb = new JSONObject();
      JSONObject metaDataOb = new JSONObject();
      try {
        metaDataOb.put("httpPrefix", httpPrefix);
        postDataOb.put("toyMetadata", metaDataOb);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String writableJson = Utils.prepareJSONObjectForWrite(postDataOb);
      Log.i(TAG, "URL=" + finalUrlString);
      Log.i(TAG, "Data=" + writableJson);
      StringEntity dataEntity = new StringEntity(writableJson);
      httpPostOb.setEntity(dataEntity);

      JSONObject resultOb = null;

      HttpResponse response = client.execute(httpPostOb);

      Log.i(TAG, "response=" + response.getStatusLine().toString());
      Log.i(TAG, "Status code = " + Integer.toString(response.getStatusLine().getStatusCode()));

      // we have SOME sort of data back.
      JSONObject contentOb = new JSONObject();  // default to empty, can get override below.
      // An absent or empty body yields an empty JSON object, so a status code alone still produces
      // a result; a non-JSON body or unreadable stream leaves resultOb null.
      try {
        if (response.getEntity() != null) {
          InputStream inputStream = response.getEntity().getContent();
          String contentString = Utils.readInputStreamToString(inputStream);
          Log.i(TAG, "content string = " + contentString);
          if (contentString.length() > 0) {
            contentOb = new JSONObject(contentString);
          }
        }
        resultOb = Utils.buildHttpResultOb(response.getStatusLine().getStatusCode(), response.getStatusLine().toString(), contentOb);
      } catch (IllegalStateException e) {
        Log.e(TAG, "IllegalStateException ");
      } catch (JSONException e) {
        Log.e(TAG, "JSonException: " + e.toString());
      }
      client.getConnectionManager().shutdown();

      if (resultOb == null) {
        return null;
      } else {
        Log.i(TAG, "C");
        return resultOb.toString();
      }
    } // claimToy


    ClaimToyTask(String toyCode, String userUID, final EventHandler handler) {
      this.toyCode = toyCode;
      this.userUID = userUID;
      Log.i(TAG, "ClaimToy task");
      new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
          try {
            return claimToy(toyCode, userUID);
          } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Unable to claim toy " + toyCode + " " + e.getMessage());
          }

          return null;
        }

        @Override
        protected void onPostExecute(String jsonString) {
          // A null result, from a thrown exception or an unparseable response, is reported as
          // failure code 0 rather than as an error.
          if (jsonString == null) {
            handler.Claim_Event_Failed(toyCode, 0, "Unknown error");
          } else {
            try {
              // Expects resultCode, body (itself a JSON string) and, on non-200, message; a
              // missing key or non-JSON body lands in the JSONException branch and fires
              // Claim_Event_Error instead.
              JSONObject contentOb = new JSONObject(jsonString);
              int resultCode = contentOb.getInt("resultCode");
              String bodyString = contentOb.getString("body");
              JSONObject bodyOb = new JSONObject(bodyString);
              // Only the success callback receives this body, tagged with the original toy code.
              bodyOb.put("toyCode", toyCode);

              if (resultCode == 200) {
                handler.Claim_Event_Succeeded(toyCode, bodyOb);
              } else {
                // Message precedence rises from the result's message to the body's error field to,
                // on 403 only, appRedirectUrl; e.g. a 403 body with both error and appRedirectUrl
                // reports the redirect URL.
                String errorString = contentOb.getString("message");
                if (bodyOb != null && bodyOb.has("error")) {
                  errorString = bodyOb.getString("error");
                }
                if (resultCode == 403) {
                  Log.i(TAG, "GOT A 403");
                  // add redirect url, if present.
                  if (bodyOb.has("appRedirectUrl")) {
                    errorString = bodyOb.getString("appRedirectUrl");
                    Log.i(TAG, "appRedirectURL = " + errorString);
                  } else {
                    Log.i(TAG, "No appRedirectUrl");
                  }
                }
                Log.i(TAG, "ERROR STRING = " + errorString);
                handler.Claim_Event_Failed(toyCode, resultCode, errorString);
              }
            } catch (JSONException e) {
              handler.Claim_Event_Error("Unknown error");
            }
          }
        }
      }.execute();

    }
  };

}
