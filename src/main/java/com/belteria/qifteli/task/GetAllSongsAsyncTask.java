/*
 * Loads the song list off the UI thread: it sends a GET with an empty JSON body to the URL given
 * as the first execute argument, parses a 200 response into Music objects, and passes the list to
 * the listener on the UI thread, or null for any other status or an exception.
 */
package com.belteria.qifteli.task;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.restclient.RequestMethod;
import com.belteria.qifteli.restclient.RestClient;

import java.util.List;

import org.json.JSONObject;

public class GetAllSongsAsyncTask extends AsyncTask<String, Boolean, List<Music>> {

	GetAllListener mListener;

	public GetAllSongsAsyncTask(GetAllListener listener) {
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
			if (restClient.getResponseCode() == 200) {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// Music objects.
				return gson.fromJson(restClient.getResponse(), new TypeToken<List<Music>>() {
				}.getType());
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
