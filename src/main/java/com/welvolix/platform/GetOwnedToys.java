/*
 * Fetches the toys owned by a given owner from the platform server and keeps a static cache of the
 * current user's toys. getOwnedToys checks that Core is initialized, then builds a
 * GetOwnedToysTask whose AsyncTask does an authenticated HTTP GET on a background thread, wraps
 * the status and body into a result object via Utils.buildHttpResultOb, and parses it back on the
 * main thread. The outcome reaches the caller through one of the three EventHandler methods. Only
 * a successful fetch for Core's current user ID replaces localOwnedToys, which the cache accessors
 * read.
 */
package com.welvolix.platform;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOwnedToys
{
	public interface EventHandler
	{
		  /**
		   * Receives the raw toys array from the response body, not the parsed Toy list.
		   */
		  void GetOwnedToys_Event_Succeeded(String ownerID, JSONArray toys);
		  /**
		   * Called synchronously when Core isn't initialized, or later when the result or body
		   * can't be parsed as JSON.
		   */
		  void GetOwnedToys_Event_Error(String message);
		  /**
		   * responseCode is 0 when no response was obtained or no result object could be built;
		   * otherwise it is the HTTP status, and message is the status line or the body's error
		   * field.
		   */
		  void GetOwnedToys_Event_Failed(String ownerID, int responseCode, String message);
	};
	
	public static int getCachedToyCount()
	{
		return localOwnedToys.size();
    }	
    
    /**
     * Returns null with a log entry when index is at or past the cache size; with 3 cached toys,
     * for example, index 3 yields null.
     */
    public static Toy getCachedToy(int index)
    {
    	if ( index >= getCachedToyCount() )
    	{
    		Log.e(TAG, "Index out of range");
    		return null;    		
    	}
    	return localOwnedToys.get(index);
    }

    /**
     * Returns the cache list itself; a later fetch for the current user assigns a new list to
     * localOwnedToys, so a reference obtained earlier keeps the older contents.
     */
    public static List<Toy> getLocalOwnedToyList()
    {
    	return localOwnedToys;
    }
	
	public static void fetchLocalOwnedToys(EventHandler ev)
	{
		getOwnedToys(Core.getUserUniqueID(), ev);
	}
	
	/**
	 * The uninitialized case is reported through ev before returning, so ev must be non-null;
	 * otherwise every result arrives later on the main thread through the AsyncTask.
	 */
	public static void getOwnedToys(String ownerID, EventHandler ev)
	{
		Log.i(TAG, "getOwnedToys()");
		if ( !Core.isInitialized())
		{
			ev.GetOwnedToys_Event_Error("Core not initialized");
			return;
		}		
		// The constructor starts the request itself.
		new GetOwnedToysTask(ownerID, ev);
	}
	
	
	/**
	 * Written only in onPostExecute, which AsyncTask runs on the main thread; it starts empty, so
	 * getCachedToyCount is 0 until a fetch for the current user succeeds.
	 */
	static List<Toy> localOwnedToys = new ArrayList<Toy>();	
	
	public static class Toy
	{
				public String welvoLixId;
				public String styleId;
				public String skuId;
				public String customData;
				public String ownerId;
		        public String asJSONString()
		        {
		        		JSONObject ob = new JSONObject();
		        		
		        		// Stays empty if any put throws, so callers get "" rather than partial
		        		// JSON.
		        		String result = "";
		        		
		        		try {
		        			ob.put("welvoLixId", welvoLixId);
		        			ob.put("styleId", styleId);	
		        			ob.put("skuId", skuId);	
		        			ob.put("customData", customData);	
		        			ob.put("ownerId", ownerId);	
							result = ob.toString();
						} catch (JSONException e) {
						}
		        		
		        		return result;
		        }
		        
		        /**
		         * Returns false as soon as a getString call throws, for example on a missing key;
		         * fields assigned before that key keep their new values, so a false result can
		         * leave the toy partly filled.
		         */
		        public boolean readFromJSON(JSONObject ob)
		        {
		        		try {
							welvoLixId = ob.getString("welvoLixId");
							styleId = ob.getString("styleId");	
							skuId = ob.getString("skuId");	
							customData = ob.getString("customData");	
							ownerId = ob.getString("ownerId");	
							return true;
						} catch (JSONException e) {
						}
						return false;
		        }
	}
	
	
	static class GetOwnedToysTask
	{
		String userUID;
		/**
		 * Runs on the background thread: it GETs Core.getUrl() + "/owners/<userUID>/toys", reads
		 * the body if there is one, shuts the client down and returns the serialized result
		 * object, or null when buildHttpResultOb returns null. URI.create throws
		 * IllegalArgumentException for an ID with characters illegal in a URI, which
		 * doInBackground catches.
		 */
		final String getOwnedToys(String userUID)  throws IOException
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,  requestTimeoutMS);
			HttpConnectionParams.setSoTimeout(httpParams,  requestTimeoutMS);
			HttpClient httpclient = new DefaultHttpClient(httpParams);			
			String finalUrlString = Core.getUrl() + "/owners/" + userUID + "/toys";		    	
	            
	        HttpGet httpGetOb = new HttpGet(URI.create(finalUrlString));	            
			Log.i(TAG, "URL="+finalUrlString);
	        
	        String usernameAndPassword = Core.getApplicationID() + ":" + Core.getSignatureFingerprint(true);
		    // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise split the
		    // header value.
		    String authorization = Base64.encodeToString(usernameAndPassword.getBytes(), Base64.NO_WRAP);
		    httpGetOb.addHeader("Authorization", "Basic " + authorization);
			Log.i(TAG, "URL="+finalUrlString);
	            
	        HttpResponse httpResponse = httpclient.execute(httpGetOb);
				
	        Log.i(TAG, "response=" + httpResponse.getStatusLine().toString());
			Log.i(TAG, "Status code = " + Integer.toString(httpResponse.getStatusLine().getStatusCode()));
            String content = "";
						
			if ( httpResponse.getEntity() != null)
			{
				content = Utils.readInputStreamToString(httpResponse.getEntity().getContent());
				Log.i(TAG, "Content string = " + content);					
			}	
			// Shutdown comes after the entity has been read into content, since closing the
			// connection manager releases the connection the stream reads from.
			httpclient.getConnectionManager().shutdown();
			
		    // The status line, such as "HTTP/1.1 200 OK", is passed as message, so
		    // buildHttpResultOb keeps a body that doesn't start with "[" as raw text, which
		    // onPostExecute parses again.
		    JSONObject httpResultOb = Utils.buildHttpResultOb(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().toString(), content);
		    Log.i(TAG, "HTTP result = " + httpResultOb);			
		    return (httpResultOb == null) ? null : httpResultOb.toString();		
		}
		GetOwnedToysTask(String _userUID, EventHandler ev)
		{
			userUID = _userUID;
			Log.i(TAG, "GetOwnedToysTask task");
			// AsyncTask.execute must be called on the main thread, so the constructor, and with it
			// getOwnedToys, must be too.
			new AsyncTask<Void, Void, String>() 
		    {   			  
			    
			    @Override
				protected String doInBackground(Void... ignored) 
			    {		           
			    	 String jsonString = null; 
		            try 
		            {
						jsonString = getOwnedToys(userUID);
					} catch (IOException | IllegalArgumentException e)
					{
						Log.e(TAG, "Unable to get toys for owner " + userUID + " " + e.getMessage()) ;
					}
		            return jsonString;
			    }
		        
			    @Override
				protected void onPostExecute(String jsonString) 
			    {
			      if ( jsonString == null)
			      {
			    	  // Covers an I/O error, an owner ID that is not legal in a URI and a result object
			    	  // that could not be built.
			    	  ev.GetOwnedToys_Event_Failed(userUID, 0, "Unknown error");
			    	  return;
			      }
			      try
			      {
			    	  Log.i(TAG, "JSON=" + jsonString);
			    	  JSONObject resultOb = new JSONObject(jsonString);
			    		
			    	  // getInt throws JSONException when resultCode is absent, which the catch
			    	  // below reports through GetOwnedToys_Event_Error.
			    	  int resultCode = resultOb.getInt("resultCode");
			    		
			    	  if ( resultCode == 200)
			    	  {
				    	  Log.i(TAG, "Pre get body");
				    	  if ( resultOb.has("body"))
				    	  {
				    		  Log.i(TAG, "HAS ob");
				    	  }
				    	  else
				    	  {
				    		  Log.i(TAG, "doesn't HAS ob");
				    	  }
				    	  // Throws JSONException if the result has no body, which ends in
				    	  // GetOwnedToys_Event_Error even with a 200 status.
				    	  String body = resultOb.getString("body");
				            	
				    	  JSONObject bodyOb = new JSONObject(body);
				    	  Log.i(TAG, "Pre get toys array");
				    	  JSONArray toysArray = bodyOb.getJSONArray("toys");
				    		
				    	  Log.i(TAG, "Body array=" + toysArray.toString());
				            	
				    	  List<Toy> toys = new ArrayList<Toy>();
					        	
					        	
				    	  // Each array element adds one Toy in array order, whatever readFromJSON
				    	  // returns.
				    	  for (int i = 0; i < toysArray.length(); i++) 
				    	  {
				    		  JSONObject toyOb = toysArray.getJSONObject(i);
				    		  Toy newToy = new Toy();
				    		  newToy.readFromJSON(toyOb);
				    		  toys.add(newToy);				    		  
				    	  }
	
				    	  // Only the current user's toys are cached, and fetching another owner's
				    	  // toys leaves the cache untouched. The new list replaces the old one
				    	  // wholesale, so toys absent from the response drop out.
				    	  if ( userUID.equals(Core.getUserUniqueID()))
				    	  {
				    		  Log.i(TAG, "** REPLACING CACHE! *** ");
				    		  localOwnedToys = toys; //caching
				    	  }
				
							ev.GetOwnedToys_Event_Succeeded(userUID, toysArray);  
							return;				    		 
			    	  }
			    	  
			    	  // For a code other than 200, the message starts as the status line and is
			    	  // replaced by the body's error field when present: status "HTTP/1.1 404 Not
			    	  // Found" with body {"error":"no owner"} gives Failed(id, 404, "no owner"). A
			    	  // body that isn't a JSON object throws here and goes to
			    	  // GetOwnedToys_Event_Error instead.
			    	  JSONObject bodyOb = new JSONObject(resultOb.getString("body"));		            	
				    	String message = resultOb.getString("message");
			    	  if ( bodyOb != null && bodyOb.has("error"))
			    	  {
			    		  message = bodyOb.getString("error");
			    	  }
			    	  ev.GetOwnedToys_Event_Failed(userUID, resultCode, message );
					    		
				
				} catch (JSONException e) 
				{
					Log.e(TAG, "Exception getting result: " + e.toString()); 
					ev.GetOwnedToys_Event_Error("Unknown error");						
				}				  
			}
	    }.execute(); 		    
	}
	}
	
	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds.
	 */
	private static final int requestTimeoutMS = 8000;
	static final String TAG ="WelvoLix_" + GetOwnedToys.class.getSimpleName();
}
