/*
 * Sends one HTTP GET with the given parameters form-encoded in UTF-8 after a "?" and returns the
 * body as a string, or null for any status other than 200. Connect and read timeouts are 30 s
 * each, I/O failures propagate as IOException, and the client is shut down after every call, so
 * nothing is reused between requests.
 */
package com.elsalia.tpms.utility;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UrlGetRequest {
	private String url;
	private List<NameValuePair> params;

	public UrlGetRequest(String url, List<NameValuePair> params) {
		this.url = url;
		this.params= params;
	}

	public String execute() throws IOException {
		// Pairs a=1 and b="x y" become "a=1&b=x+y"; with no pairs the URL still ends in "?".
		String paramsString = URLEncodedUtils.format(params, "utf-8");
		HttpGet httpGet = new HttpGet(url + "?" + paramsString);

		HttpParams httpParameters = new BasicHttpParams();

		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		try {
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity());
			}

			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

}
