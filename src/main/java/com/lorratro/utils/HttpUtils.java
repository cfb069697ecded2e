package com.lorratro.utils;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {
	
	private static final String PARAM_SEPARATOR = "&";
	
	/**
	 * Parameters are appended straight onto url without adding '?', so the caller passes a url
	 * that already ends in '?' or '&'. Only values are encoded: a=1 and b="x y" add "a=1&b=x+y".
	 * Any exception, including one from a null value, is printed and the method returns null.
	 */
	public static HttpResponse getRequest(String url, List<NameValuePair> parameters){
		try{
			Log.d("HttpUtils", "Parameter Size => " + (parameters != null ? parameters.size() : 0));
			//the request URL is built as url + NAME=VALUE pairs separated by &
			HttpClient httpClient = new DefaultHttpClient();
			//for each parameter in the list
			if(parameters != null){
				Iterator<NameValuePair> it = parameters.iterator();
				while(it.hasNext()){
					NameValuePair nvp = it.next();
					/*
					 * If it has more NVPs (it means that it isn't the last one
					 * then we need to add a & (url parameter separator)
					 */
					if(it.hasNext()){
						url += nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8") + PARAM_SEPARATOR;
					}else{
						//add the parameter with no & -> means it's the last parameter in the URL
						url += nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");
					}
				}
			}
			// Create a new HttpGet for the built URL
			HttpGet httpGet = new HttpGet(url);
			// Set our headers
			httpGet.setHeader("content-type", "application/xml");

			// Now we must execute it and return the response
			return httpClient.execute(httpGet);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends the parameters as a UTF-8 form body using a new client per call. Protocol and I/O
	 * errors are printed and return null; other runtime exceptions reach the caller.
	 */
	public static HttpResponse postRequest(String url, List<NameValuePair> parameters){
		
		HttpResponse response = null;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
			httpPost.setEntity(entity);
			response = httpClient.execute(httpPost);
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return response;
		
	}

}
