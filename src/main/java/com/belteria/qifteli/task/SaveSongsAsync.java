/*
 * Sends the ready-made JSON string in the second execute argument as a PUT body to the URL in the
 * first, with no listener to notify.
 */
package com.belteria.qifteli.task;

import android.os.AsyncTask;

import com.belteria.qifteli.restclient.RequestMethod;
import com.belteria.qifteli.restclient.RestClient;

public class SaveSongsAsync extends AsyncTask<String, Boolean, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		RestClient restClient = new RestClient(params[0]);
		restClient.setJSONString(params[1]);
		try {
			restClient.execute(RequestMethod.PUT);
			// Returns false only for a 200 response; true means an error.
			if (restClient.getResponseCode() == 200)
				return false;
			else
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
	}
}
