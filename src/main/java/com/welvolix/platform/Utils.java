/*
 * Holds static helpers shared by the request classes: reading a response stream into text,
 * splitting a URL at its query, hex-encoding bytes, computing an HMAC-SHA256 digest, rewriting
 * JSON text, and wrapping an HTTP status and body into one JSON result object.
 */
package com.welvolix.platform;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	/**
	 * Joins lines without their terminators, so "a\nb" becomes "ab"; decoding uses the platform
	 * default charset.
	 */
	public static String readInputStreamToString(InputStream inputStream) throws IOException
	{
	      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	      StringBuilder total = new StringBuilder();
	      String line;
	      while ((line = bufferedReader.readLine()) != null) 
	      {
	        total.append(line);
	      }

	      return total.toString();
	}	
	
	public static String getQueryFromURL(String fullURL)
	{
		int queryStart = fullURL.indexOf('?');
		if ( queryStart < 0 )
		{
			return null;
		}
		
		return fullURL.substring(queryStart + 1);	
	}

	
	public static String byteArrayToHexString(byte[] bytes)
	{
	  StringBuilder sb = new StringBuilder();
	  // Masking with 0xff turns a negative byte into 0 to 255 so that %02x always prints two
	  // digits; (byte)-1, for example, becomes "ff".
	  for(byte b : bytes)
		  sb.append(String.format("%02x", b & 0xff));

	  return sb.toString();
	}
	
	/**
	 * Keeps the part before the first '?', or the whole URL if there is none, so it pairs with
	 * getQueryFromURL.
	 */
	public static String stripQueryFromURL(String url)
	{
		int queryStart = url.indexOf('?');
		if ( queryStart < 0 )
		{
			return url;
		}
		
		return url.substring(0, queryStart);			
	}

	/**
	 * Returns the digest of strData keyed with strSecretKey as uppercase hex, 64 characters for
	 * the 32-byte SHA-256 MAC, or "" if the algorithm, encoding or key is rejected.
	 */
	public static String genHmac(String strData, String strSecretKey)
	{

	 try {

	  Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

	  SecretKeySpec keySpec = new SecretKeySpec(strSecretKey.getBytes("UTF-8"), "HmacSHA256");

	  sha256_HMAC.init(keySpec);

	  byte[] digest = sha256_HMAC.doFinal(strData.getBytes("UTF-8"));
	  
	  String result = byteArrayToHexString(digest).toUpperCase();
	
	  Log.i(TAG, "CHK = " + result);
	  return result;

	 } catch (NoSuchAlgorithmException e)
	 {
	  e.printStackTrace();
	 } catch (UnsupportedEncodingException e)
	 {
	  e.printStackTrace();
	 } catch (InvalidKeyException e)
	 {
	  e.printStackTrace();
	 }
	 return "";
	} 
	
	public static String prepareJSONObjectForWrite(JSONObject ob)
	{
		String obString = ob.toString();
		obString = obString.replace("\\", ""); //strip ALL escapes...
		// Together with the next replace, this unwraps an array that was held as a quoted string
		// value, so after the escapes are gone "list":"[1,2]" becomes "list":[1,2].
		obString = obString.replace("\"[", "[");
		obString = obString.replace("]\"", "]");
		
		return obString;		
	}
	
	/**
	 * Serializes body first, so the string overload's rules apply; body must be non-null here.
	 */
	public static JSONObject buildHttpResultOb(int resultCode, String message, JSONObject body)
	{
		return buildHttpResultOb(resultCode, message, body.toString());		
	}
	
	/**
	 * A body starting with "[" is stored as a JSONArray. Otherwise, a message starting with
	 * "HTTP/" keeps the body as raw text, and any other message makes the body parse as a JSON
	 * object that is stored back in its string form. A null body leaves the key out, and a failed
	 * parse returns null.
	 */
	public static JSONObject buildHttpResultOb(int resultCode, String message, String body)
	{
		
		JSONObject ret = new JSONObject();
		JSONObject obBody;

		try
		{
			ret.put("resultCode", resultCode);
			ret.put("message", message);
            if ( body != null)
            {
            	if ( body.startsWith("["))			              
            	{
            		
            		JSONArray arrayOb = new JSONArray(body);
            		ret.put("body", arrayOb );
            	}
            	else if ( message.startsWith("HTTP/"))
            	{
                    ret.put("body", body);            			
            	}
            	else
            	{
            		obBody = new JSONObject(body);
                    ret.put("body", obBody.toString());
            	}
            }

		} catch (JSONException e)
		{
			Log.e(TAG, "WTF?");
			return null;
		}
		return ret;
	}
	
	private static final String TAG = "WelvoLix_" + Utils.class.getSimpleName();

}
