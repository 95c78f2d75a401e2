/*
 * Fetches a server address and a token from a SOAP web service on background threads and reports
 * each outcome through a Handler as a SoapDorvovikServerMessage. getServer and getToken each start
 * a new thread running one of two jobs. A job first reuses a non-blank result cached in the
 * settings box, otherwise it calls execute, which posts a SOAP envelope and cuts the text out of
 * the action's Result element. The volatile mRunning flag is shared by both jobs and execute:
 * stopConnection clears it, which makes execute return an empty string and keeps jobs from sending
 * messages.
 */
package com.dorvovik.model;

import android.os.Handler;

import client.info.R;

import com.dorvovik.model.messages.SoapDorvovikServerMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoapDorvovikServer 
{
	private String mBaseUri;
	/**
	 * Volatile so that a stop requested from the calling thread is seen by the worker threads; one
	 * flag covers both jobs, so either start call re-arms it for both.
	 */
	private volatile boolean mRunning = false;
	private Handler mHandler;
	
	/**
	 * Only the most recently started thread of each kind is kept; a second start replaces the
	 * reference without stopping the older thread.
	 */
	private Thread serverThread;
	private Thread tokenThread;
	
	public SoapDorvovikServer(String baseUri, Handler handler)
	{
		mBaseUri = baseUri;
		mHandler = handler;
	}
	
	/**
	 * Replaces the base URI given to the constructor; GetServer.asmx is appended to it by plain
	 * concatenation, so it must end with a path separator.
	 */
	public void getServer(String serverUrl)
	{
		mBaseUri = serverUrl;
		mRunning = true;
		serverThread = new Thread(mGetServerJob);
		serverThread.start();
		
	}
	
	/**
	 * Uses whatever base URI is current, so an earlier getServer call changes which host the token
	 * request goes to.
	 */
	public void getToken()
	{		
		mRunning = true;
		tokenThread = new Thread(mGetTokenJob);
		tokenThread.start();
	}
	
	/**
	 * Does not interrupt the threads; execute gives up at its next loop check, and the jobs skip
	 * sending their message.
	 */
	public void stopConnection()
	{   
		mRunning = false;
	}
	
	/**
	 * && binds tighter than ||, so this is true if either thread exists and is still alive.
	 */
	public boolean isAServerRunning()
	{
		return tokenThread != null && tokenThread.isAlive() || 
				serverThread != null && serverThread.isAlive();
	}
	
	private Runnable mGetServerJob = new Runnable()
	{
		public void run() 
		{
			try
			{
				String uri = mBaseUri + "GetServer.asmx";
				Map<String, String> params = new HashMap<String, String>();
				
				boolean usedCache = false;
				
				// first test if we already have the result stored
				String result = Model.instance().getSettingsBox().getGetServerResult();
				// A blank cached value counts as missing and triggers a network request.
				if (result != null && result.trim().length() != 0)
				{
					usedCache = true;
				}				
				else
				{
					result = execute(uri, "GetAddress", params);				   
					// An empty string means execute was stopped or the server sent an empty Result
					// element; in both cases nothing is cached or sent.
					if (result.length() == 0)
						return;   // was stopped

					// store the result
					Model.instance().getSettingsBox().setGetServerResult(result);
				}
			
				Model.instance().UsesCacheToConnect = usedCache;
				
				// server address received
				SoapDorvovikServerMessage result_msg = new SoapDorvovikServerMessage(SoapDorvovikServerMessage.GET_SERVER_OK);
				result_msg.setResult(result);
				
				// Checked after the work so that a stop requested during the request suppresses
				// the message.
				if (mRunning)
				{
					result_msg.send(mHandler);
				}
			}
			catch (Exception e)
			{
				// server address request failed
				SoapDorvovikServerMessage result_msg = new SoapDorvovikServerMessage(SoapDorvovikServerMessage.GET_SERVER_ER);
				// Every exception, including network errors and the WrongDataReceived parse
				// failure from execute, is reported with the same unreachable-server text.
				result_msg.setError(Strings.get(R.string.ServerUnreachable));
				
				if (mRunning)
				{
					result_msg.send(mHandler);
				}
			}			
		}		
	};
	
	private Runnable mGetTokenJob = new Runnable()
	{
		public void run() 
		{
			try
			{
				String uri = mBaseUri + "GetToken.asmx";
				Map<String, String> params = new HashMap<String, String>();
				
				boolean usedCache = false;
				
				// first test if we already have the result stored
				String result = Model.instance().getSettingsBox().getGetTokenResult();
				if (result != null && result.trim().length() != 0)
				{
					usedCache = true;
				}				
				else
					result = execute(uri, "GetKey", params);				
				
				// store the result
				Model.instance().getSettingsBox().setGetTokenResult(result);
				Model.instance().UsesCacheToConnect = usedCache;
			
				// The cache write and the flag update above already ran before this empty check.
				if (result.length() == 0)
					return;   // was stopped
				
				// token received
				SoapDorvovikServerMessage result_msg = new SoapDorvovikServerMessage(SoapDorvovikServerMessage.GET_TOKEN_OK);
				result_msg.setResult(result);
				
				if (mRunning)
				{
					result_msg.send(mHandler);
				}
			}
			catch (Exception e)
			{
				// token request failed
				SoapDorvovikServerMessage result_msg = new SoapDorvovikServerMessage(SoapDorvovikServerMessage.GET_TOKEN_ER);
				result_msg.setError(Strings.get(R.string.ServerUnreachable));
				
				if (mRunning)
				{
					result_msg.send(mHandler);
				}
			}			
		}		
	};
	
	/**
	 * The response is read line by line, and the text between the single opening and closing
	 * Result tags is returned; for action GetKey, a reply containing
	 * <GetKeyResult>abc</GetKeyResult> yields abc. With the empty maps both jobs pass, the request
	 * element is skipped and the body holds only the Response template.
	 */
	private String execute(String uri, String action, Map<String, String> params)
	throws Exception
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(uri);
		
		// create SOAP Message
		String soapMessage = "";
		soapMessage += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		soapMessage += "<soap:Body>\n";
		if (params.size() > 0)
		{
			soapMessage += "<" + action + " xmlns=\"http://tempuri.org/\">\n";
			Iterator<Map.Entry<String, String>> entries = params.entrySet().iterator();
			while (entries.hasNext())
			{
				// Checked once per parameter, so a stop can abort before the request is sent.
				if (!mRunning)
					return "";  // was stopped
				
				Map.Entry<String, String> entry = entries.next();
				String k = entry.getKey();
				String v = entry.getValue();
				
				soapMessage += "<"+k+">"+v+"</"+k+">\n";
			}
			soapMessage += "</" + action + ">\n";
		}
		soapMessage += "<" + action + "Response xmlns=\"http://tempuri.org/\">\n";
	    soapMessage += "<" + action + "Result>string</" + action + "Result>\n";
	    soapMessage += "</" + action + "Response>\n";
	    soapMessage += "</soap:Body>\n";
	    soapMessage += "</soap:Envelope>\n";
	   		
		// create Http Request
		String header = "text/xml; charset=utf-8; action=\"http://tempuri.org/" + action + "\"";						
		httpPost.addHeader("Content-Type", header);
		
		StringEntity stringEntity = new StringEntity(soapMessage);
		httpPost.setEntity(stringEntity);
		
		//Execute and get the response.
		HttpResponse httpResponse = httpClient.execute(httpPost);
	
		// read ans result
		String result = "";
		InputStream is = httpResponse.getEntity().getContent();		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    String line;       

	    while((line = reader.readLine()) != null)
	    {
	    	if (!mRunning)
				return "";  // was stopped
	    	
	    	result += line;
	        // The newline re-added after each line also guarantees text after the closing tag, so
	        // the second split below keeps its trailing part even when the tag ends the response.
	        result += "\n";
	    }
	    reader.close();
	    
	    // A self-closing Result element means the server answered with no value; returning ""
	    // makes callers treat it like a stop.
	    if (result.indexOf("<" + action + "Result />") != -1)
	    	return ""; // empty answer
	    
		String [] afterOpenTag = result.split("<" + action + "Result>");
		// Exactly two parts means the opening tag occurs once; zero or several occurrences are
		// rejected. split takes a regex, but these tag strings contain no regex metacharacters for
		// the action names used here.
		if (afterOpenTag.length != 2)
			throw(new Exception(Strings.get(R.string.WrongDataReceived)));
		
		String [] beforeCloseTag = afterOpenTag[1].split("</" + action + "Result>");
		if (beforeCloseTag.length != 2)
			throw(new Exception(Strings.get(R.string.WrongDataReceived)));		
		
		return beforeCloseTag[0];
	}
}
