/*
 * Asks the platform server for its status with an authenticated HTTP GET on a background
 * AsyncTask, passing the current user ID as callerId. getStatus checks that Core is initialized
 * and reports GetStatus_Event_Error through ev if it isn't; otherwise it builds a GetStatusTask,
 * whose constructor starts the request. The background step returns the response status line, or
 * null on an I/O or URI error, and the main-thread step only logs that value.
 */
package com.welvolix.platform;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class GetStatus 
{
	public interface EventHandler
	{
		  void GetStatus_Event_Failed(int errCode, String message);
		  void GetStatus_Event_Error(String message);
		  void GetStatus_Event_Succeeded(JSONObject status);
	};	
	
	public static void getStatus(EventHandler ev)
	{
		Log.i(TAG, "getStatus()");
		if ( !Core.isInitialized())
		{
			ev.GetStatus_Event_Error("Core not initialized");
			return;
		}		
		// The constructor starts the request.
		new GetStatusTask(Core.getUserUniqueID(), ev);
	}	
	
		static class GetStatusTask
	{
		String userUID;
		/**
		 * Returns the status line text, such as "HTTP/1.1 200 OK", and reads no response body; the
		 * client is shut down before returning.
		 */
		final String getStatus(String userUID)  throws ClientProtocolException, IOException
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,  requestTimeoutMS);
			HttpConnectionParams.setSoTimeout(httpParams,  requestTimeoutMS);
			HttpClient httpclient = new DefaultHttpClient(httpParams);			
			// userUID is appended without URL encoding, so characters illegal in a URI make
			// URI.create throw IllegalArgumentException, which doInBackground catches.
			String finalUrlString = Core.getUrl() + "/status?callerId=" + userUID;		    	
	            
	        HttpGet httpGetOb = new HttpGet(URI.create(finalUrlString));	            
			Log.i(TAG, "URL="+finalUrlString);
	            
	        httpGetOb.setHeader("Content-type", "application/json");
	        
	        String usernameAndPassword = Core.getApplicationID() + ":" + Core.getSignatureFingerprint(true);
		    String authorization = Base64.encodeToString(usernameAndPassword.getBytes(), Base64.NO_WRAP);
		    httpGetOb.addHeader("Authorization", "Basic " + authorization);
			Log.i(TAG, "URL="+finalUrlString);
	            
	        HttpResponse httpResponse = httpclient.execute(httpGetOb);
				
	        Log.i(TAG, "response=" + httpResponse.getStatusLine().toString());
			Log.i(TAG, "Status code = " + Integer.toString(httpResponse.getStatusLine().getStatusCode()));
			httpclient.getConnectionManager().shutdown();
			return httpResponse.getStatusLine().toString();
		}
		GetStatusTask(String _userUID, EventHandler ev)
		{
			userUID = _userUID;
			Log.i(TAG, "GetStatusTask task");
			new AsyncTask<Void, Void, String>() 
		    {   			  
			    
			    @Override
				protected String doInBackground(Void... ignored) 
			    {		           
			    	 String statusLine = null; 
		            try 
		            {
						// The call is qualified because AsyncTask declares its own no-argument
						// getStatus(), which would hide the outer method's name and fail to
						// compile with an argument.
						statusLine = GetStatusTask.this.getStatus(userUID);
					} catch (IOException | IllegalArgumentException e)
					{
						Log.e(TAG, "Unable to get status on " + userUID + " " + e.getMessage()) ;
					}
		            return statusLine;
			    }
		        
			    @Override
				protected void onPostExecute(String result) 
			    {
			    	  Log.i(TAG, "Get status result = " + result);			      
			    }
		    }.execute(); 		    
			}
	}

	/**
	 * Connect and socket read timeouts, in milliseconds.
	 */
	private static final int requestTimeoutMS = 8000;
	static final String TAG ="WelvoLix_" + GetStatus.class.getSimpleName();
}
