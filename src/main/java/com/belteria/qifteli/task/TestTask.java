/*
 * Sends a GET with an empty JSON body to the URL in the first execute argument and then calls its
 * own listener on the UI thread, like the song-list task but without parsing the response.
 */
package com.belteria.qifteli.task;

import android.os.AsyncTask;

import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.restclient.RequestMethod;
import com.belteria.qifteli.restclient.RestClient;

import java.util.List;

import org.json.JSONObject;

public class TestTask extends AsyncTask<String, Boolean, List<Music>> {

	GetAllListener mListener;

	public TestTask(GetAllListener listener) {
		super();
		mListener = listener;
	}

	@Override
	protected List<Music> doInBackground(String... params) {
		RestClient restClient = new RestClient(params[0]);
		JSONObject jsonObject = new JSONObject();
		restClient.setJSONString(jsonObject.toString());
		try {
			restClient.execute(RequestMethod.GET);
			// Every path returns null, whether the status is 200, another code or an exception, so
			// the listener always receives null.
			if (restClient.getResponseCode() == 200) {
				return null;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<Music> result) {
		mListener.onGetAllComplete(result);
		super.onPostExecute(result);
	}

	public interface GetAllListener {
		void onGetAllComplete(List<Music> data);
	}
}
