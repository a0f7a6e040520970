/*
 * Fetches a list of apps from the server on a background thread, checks each package against this
 * device, and posts the results back. The first POST sends the stored user id, token and auth
 * token to the fetch path. Only when the reply's status is "1" does it build one JSON entry per
 * app and send a second POST to the submit path. Both requests share one HttpClient, which is shut
 * down in the finally block. The task returns nothing to the UI thread.
 */
package com.zentetec.earn.net;

import android.content.Context;
import android.os.AsyncTask;

import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstalledAppsSyncTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Supplies the user id, tokens, base URL and both endpoint paths for the two requests; it is
	 * created once in the constructor.
	 */
	UserPrefs session;

	// Activity Context
	private Context context;

	/**
	 * Stores the context, which also gates the per-app loop, and builds the preferences reader
	 * from it.
	 */
	public InstalledAppsSyncTask(Context c) {
		this.context = c;
		// Session class instance
		session = new UserPrefs(context);
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		HttpClient httpClient = new DefaultHttpClient();
		try {

			ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

			// Post Data:
			urlParameters.add(new BasicNameValuePair("userId", session
					.getUserId()));
			urlParameters.add(new BasicNameValuePair("token", session
					.getToken()));
			urlParameters.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

			// Get Respond;
			HttpPost postRequest = new HttpPost(session.getBaseUrl()
					+ session.getFetchAppsPath());
			postRequest.setEntity(new UrlEncodedFormEntity(urlParameters));

			HttpResponse response = httpClient.execute(postRequest);
			String result = EntityUtils.toString(response.getEntity());

			// A parse failure, a missing "status" key or a network error jumps to the catch, so
			// the submit request is never sent.
			JSONObject root = new JSONObject(result);
			JSONArray rArray = new JSONArray();
			String status = root.getString("status");

			if (status.equals("1")) {
				JSONArray payloads = root.getJSONArray("response");

				// context is only assigned in the constructor, so this check either skips the loop
				// entirely or lets it run over every entry.
				for (int i = 0; i < payloads.length() && context != null; i++) {
					JSONObject appObj = payloads.getJSONObject(i);
					String appPackage = appObj.getString("packageName");
					boolean isAppInstalled = DeviceUtils.isPackageInstalled(appPackage, context);
					String date = DeviceUtils.getInstallDate(appPackage,
							"yyyy-MM-dd", context);
					JSONObject temp = new JSONObject();

					temp.put("id", appObj.getString("id"));
					// Both values go out as strings, e.g. an entry of id "7" that is installed
					// becomes {"id":"7","isAppInstalled":"1","appInstalledDate":...}.
					temp.put("isAppInstalled", isAppInstalled ? "1" : "0");
					temp.put("appInstalledDate", date);
					rArray.put(temp);
				}

				// Sends 1 or 0 for whether each app is installed on the device,
				// together with its install date
				urlParameters = new ArrayList<NameValuePair>();
				urlParameters.add(new BasicNameValuePair("userId", session
						.getUserId()));
				urlParameters.add(new BasicNameValuePair("token", session
						.getToken()));
				urlParameters.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
				// The whole array is serialized into a single form field, so an empty response
				// list sends "[]".
				urlParameters.add(new BasicNameValuePair("rArray", rArray
						.toString()));

				postRequest = new HttpPost(session.getBaseUrl()
						+ session.getSubmitAppsPath());
				postRequest.setEntity(new UrlEncodedFormEntity(urlParameters));

				response = httpClient.execute(postRequest);
				// The submit reply is read only to consume the entity; its content is not checked.
				EntityUtils.toString(response.getEntity());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// This runs on every path, including the early return from the catch, so the
			// connection manager is closed after either request.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}
}
