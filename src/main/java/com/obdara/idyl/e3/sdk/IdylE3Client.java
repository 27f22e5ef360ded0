package com.obdara.idyl.e3.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdara.idyl.e3.sdk.model.Entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdylE3Client {

	private static final Logger LOGGER = LogManager.getLogger(IdylE3Client.class);
	
	private static final int HTTP_OK = 200;

	private String endpoint;
	private Gson gson;
	private String userName;
	private String password;
	
	/**
	 * Create a new IdylE3Client.
	 * @param endpoint The Idyl E3 endpoint.
	 * @param userName The Idyl E3 user name.
	 * @param password The Idyl E3 password.
	 */
	public IdylE3Client(String endpoint, String userName, String password) {
		
		this.endpoint = endpoint;
		this.userName = userName;
		this.password = password;
		this.gson = new Gson();
		
	}
	
	/**
	 * Instructs Idyl E3 to flush the integration batches.
	 * @throws IOException If the request fails.
	 */
	public void flush() throws IOException {
		
		String url = endpoint + "/flush";
		
		HttpResponse response = executeHttpPostRequest(url);
		
        int responseCode = response.getStatusLine().getStatusCode();
 
        // A failed flush is only logged. IOException covers transport failures only.
        if(responseCode != HTTP_OK) {
        	LOGGER.warn("Unable to flush the integration batches. Check the Idyl E3 log for details.");
        }
        		
	}
	
	/**
	 * Gets the current sizes of the integration batches.
	 * @return A map of batches to their current size.
	 * @throws IOException If the request fails.
	 */
	public Map<String, Integer> getBatchSizes() throws IOException {
		
		// A non-200 status returns this empty map rather than throwing.
		Map<String, Integer> batchSizes = new HashMap<String, Integer>();
		
		String url = endpoint + "/batchsize";

		HttpResponse response = executeHttpGetRequest(url);
		
        int responseCode = response.getStatusLine().getStatusCode();

        if(responseCode == HTTP_OK) {
        	
        	// The body is decoded with the platform default charset.
        	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
			String json = IOUtils.toString(rd);
			rd.close();
			
			batchSizes = gson.fromJson(json, new TypeToken<Map<String, Integer>>(){}.getType());
        	
        } else {
        	LOGGER.warn("Unable to retrieve the current batch sizes. Check the Idyl E3 log for details.");
        }

		return batchSizes;
		
	}
	
	/**
	 * Extracts entities from the provided text.
	 * @param text The sentence/content to extract entities from.
	 * @return A list of entities found in the text, or null if the request was not successful.
	 * @throws IOException If the request fails.
	 */
	public List<Entity> extractEntities(String text) throws IOException {
		// Defaults to a confidence threshold of 0 with integrations run.
		return extractEntities(text, 0, false);
	}
	
	/**
	 * Extracts entities from the provided text.
	 * @param text The sentence/content to extract entities from.
	 * @param confidence The confidence threshold.
	 * @param skipIntegrations Whether to skip the integrations.
	 * @return A list of entities found in the text, or null if the request was not successful.
	 * @throws IOException If the request fails.
	 */
	public List<Entity> extractEntities(String text, int confidence, boolean skipIntegrations) throws IOException {
		
		// Stays null on any non-200 status, so callers must check for null.
		List<Entity> entities = null;
		
		// This should start with http:// or https://
		String completeEndpoint = endpoint + "/extract?text=%s&confidence=%s&skipIntegrations=%s";
		
		// The text is encoded before formatting so that '&', '=' or spaces in it cannot split the
		// query string. Spaces become '+'. A null text throws here before any request is sent.
		String encodedSentence = URLEncoder.encode(text, "UTF-8");
		
		// For example, confidence 0 and skipIntegrations false give
		// "...&confidence=0&skipIntegrations=false".
		String url = String.format(completeEndpoint, encodedSentence, confidence, skipIntegrations);
	
		HttpResponse response = executeHttpPostRequest(url);
		
        int responseCode = response.getStatusLine().getStatusCode();

        if(responseCode == HTTP_OK) {

        	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
			String result = IOUtils.toString(rd);
			rd.close();
			
			entities = gson.fromJson(result, new TypeToken<List<Entity>>(){}.getType());

        } else {
        	LOGGER.warn("Unable to extract entities. Check the Idyl E3 log for details.");
        }

		return entities;
		
	}

	private String generateHttpAuthorizationHeaderValue() {
		// For example, user "a" with password "b" gives "Basic YTpi". A ':' in the user name would
		// make the split ambiguous. getBytes() uses the platform default charset.
		return "Basic " + Base64.encodeBase64String((userName + ":" + password).getBytes());
	}
	
	private HttpResponse executeHttpPostRequest(String url) throws IOException {
		
		// A new client is built for every request, so no connection state is shared between calls.
		// The client, and with it the connection, is closed on return, so the body is read into memory first.
		try(CloseableHttpClient client = HttpClientBuilder.create().build()) {

			HttpPost request = new HttpPost(url);
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization", generateHttpAuthorizationHeaderValue());
		
			HttpResponse response = client.execute(request);
			if(response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		
		}
		
	}
	
	private HttpResponse executeHttpGetRequest(String url) throws IOException {
		
		try(CloseableHttpClient client = HttpClientBuilder.create().build()) {

			HttpGet request = new HttpGet(url);
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization", generateHttpAuthorizationHeaderValue());
		
			HttpResponse response = client.execute(request);
			if(response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		
		}
		
	}
	
}
