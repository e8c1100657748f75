/*
 * Runs one HTTP request on its own thread and streams the result to native code under a request
 * handle. Init opens the connection with method, no caching and timeouts, and allocates a
 * 4096-byte buffer; SetRequestHeader adds headers; BeginRequest starts run on a new thread. run
 * reports the status code, the first value of each header, each chunk read and finally completion,
 * or a failed state if an error occurs before cancellation. Cancel sets a volatile flag checked
 * after connecting and after each chunk.
 */
package com.eldelia.UtopiaGL;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class utNativeHTTPRequest implements Runnable
{
	private HttpURLConnection _connection; 
	/**
	 * One buffer is reused for every chunk; each callback gets the same array with only readBytes
	 * valid.
	 */
	private byte[] _byteDataBuffer; 
	private int _byteDataBufferSize;
	private int _requestHandle = 0;
	/**
	 * Volatile because Cancel writes it from the caller's thread while run reads it on the request
	 * thread.
	 */
	private volatile Boolean _requestWasCancelled = false;
	
	/**
	 * Timeouts are in milliseconds: 60 s to connect, 30 s for each blocking read.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 60000;
	private static final int CONNECTION_READ_TIMEOUT_MS = 30000;

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public utNativeHTTPRequest()
	{
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean Init( int requestHandle, String url, String requestType)
    {
        try {
        	_requestHandle = requestHandle;
            // A malformed URL or an unsupported method throws, and Init returns false.
            URL jurl = new URL(url);
            _connection = (HttpURLConnection) jurl.openConnection();
        	_connection.setRequestMethod(requestType);
            _connection.setDefaultUseCaches(false);
        	_connection.setUseCaches(false);
        	_connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        	_connection.setReadTimeout(CONNECTION_READ_TIMEOUT_MS);
        	
        	_byteDataBufferSize = 4096;        	
            _byteDataBuffer = new byte[_byteDataBufferSize];
            		        			
			return true;
        } catch (Exception e) {
        	if( UtopiaActivity.isDebugBuild() )
        	{
        		e.printStackTrace();
        	}
        	return false;
        }
   }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean SetRequestHeader( String header, String value )
    {
        try {
        		// Must follow Init and precede BeginRequest; setRequestProperty throws once the
        		// connection is open, which gives false.
        		_connection.setRequestProperty(header, value);
			return true;
        } catch (Exception e) {
        	if( UtopiaActivity.isDebugBuild() )
        	{
        		e.printStackTrace();
        	}
        	return false;
        }
   }
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean BeginRequest()
    {
    	try{
	    	// True once the thread starts; results arrive only through the native callbacks.
	    	Thread	requestThread = new Thread(this);
		    requestThread.start();
		    return true; 
		}
		catch (Exception e)
		{
			return false;
		}
    }
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void Cancel()
	{
		// Doesn't interrupt a blocked connect or read; it takes effect at the next check in run.
		_requestWasCancelled = true;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void run()
    {
		try {             
			// GET and HEAD connect here; other methods only set flags and turn off redirects, and
			// getResponseCode opens their connection.
			if( _connection.getRequestMethod().compareToIgnoreCase( "GET" ) == 0 || _connection.getRequestMethod().compareToIgnoreCase( "HEAD" ) == 0 )
			{	    
		        _connection.connect();
			}
			else
			{	    
				_connection.setDoOutput(true);
				_connection.setDoInput(true);
				_connection.setInstanceFollowRedirects(false);			 
	        }
			
			if ( _requestWasCancelled )
			{
                throw new CancelRequestException( "utHTTP Request Cancel" );		           
			}

			// getResponseCode connects if needed and blocks until the status arrives.
			JNILib.utopiaSetHTTPResponseCode( _requestHandle, _connection.getResponseCode() );

	        Map<String, List<String>> map = _connection.getHeaderFields();
	                
	        for ( String headerKey : map.keySet() ) {                  
	                // Only the first value of each header is passed on.
	                if ( map.get( headerKey ).size() > 0 ){
	                		JNILib.utopiaSetResponseHTTPHeader( _requestHandle, headerKey, map.get(headerKey).get(0));
	                }
	        }	              
	        
	        // A declared empty body skips reading, so such responses complete with no data; an
	        // unknown length (-1) is read like any other.
	        if( _connection.getContentLength() != 0 )
	        {
	        	InputStream in = _connection.getInputStream();
	        	BufferedInputStream iStream = new BufferedInputStream( in );
	    
	        	int readBytes = 0;
	
	        	// Reads until the stream ends, whatever length was declared.
	        	while( ( readBytes = iStream.read( _byteDataBuffer, 0, _byteDataBufferSize) ) != -1 )
	        	{                    	   
	        		// Each chunk is handed over before the cancel check, so a cancel takes effect
	        		// only after the current chunk has been delivered.
	        		JNILib.utopiaHTTPRequestDidReceiveData( _requestHandle, _byteDataBuffer, readBytes );       
	        	   
	        		if ( _requestWasCancelled ){
	        			throw new CancelRequestException( "utHTTP Request Cancel" );		           
	        		}
	        	}
	        }
	        
			// Reached only when every chunk has been read without error or cancellation.
			JNILib.utopiaCompleteHTTPRequest( _requestHandle );	   
			
        }
		catch (CancelRequestException e) 
		{
	    	// A cancel ends the request quietly, with neither completion nor failure reported.
	    	if( UtopiaActivity.isDebugBuild() )
	    	{
	    		e.printStackTrace();
	    	}
	    	Log.i("utopia","utHTTP " + "CANCEL EXCEPTION : " + e.getMessage() );
		}
        catch (Exception e) {
        	 if( UtopiaActivity.isDebugBuild() )
        	 {
        		 e.printStackTrace();
        	 }
             Log.i("utopia","utHTTP " + "EXCEPTION : " + e.getMessage() );
             // An error that follows a cancel isn't reported as a failure either.
             if( !_requestWasCancelled )
             {
            	 JNILib.utopiaSetHTTPRequestStateFailed( _requestHandle );        	             
             }            
        } 
        finally {
			// Runs on every path, so the connection is released after success, cancel or error.
			_connection.disconnect();
        }
    }
 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
