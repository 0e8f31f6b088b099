/*
 * Posts a JSON object with id, gcm_id and bulk_info fields to the URL in the first execute
 * argument, taking id and gcm_id from the second and third arguments, and reports the outcome to
 * the listener on the UI thread.
 */
package com.belteria.qifteli.task;

import android.os.AsyncTask;

import com.belteria.qifteli.restclient.RequestMethod;
import com.belteria.qifteli.restclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGcmIdToDbAsyncTask extends AsyncTask<String, Boolean, Boolean> {

	SaveDataListener mListener;

	public SaveGcmIdToDbAsyncTask(SaveDataListener listener) {
		super();
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		RestClient restClient = new RestClient(params[0]);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", params[1]);
			jsonObject.put("gcm_id", params[2]);
			jsonObject.put("bulk_info", "aa");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		restClient.setJSONString(jsonObject.toString());
		try {
			restClient.execute(RequestMethod.POST);
			// The result is inverted: false means the server answered 200, and true, also returned
			// after an exception, signals an error to the listener.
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
		mListener.onSaveGcmComplete(result);
		super.onPostExecute(result);
	}

	public interface SaveDataListener {
		void onSaveGcmComplete(Boolean isError);
	}
}
