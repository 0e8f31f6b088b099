package com.belteria.qifteli.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShareLink {

    public interface GetSettingsListener {
        public void onGetSettingsComplete();
        public void onRequestFailed();
    }

    /**
     * This must be non-null, because both callbacks call it without checking.
     */
    GetSettingsListener listener;

    public GetShareLink(GetSettingsListener listener){
        this.listener = listener;
    }

    /**
     * Each call builds its own request queue, stopped once its one request is answered. The
     * two-listener StringRequest constructor sends a GET.
     */
    public void execute(Context ctx, String url){

        RequestQueue queue = Volley.newRequestQueue(ctx);

        StringRequest myReq = new StringRequest(url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // Only a well-formed JSON response counts as success
                        try {
                            // The JSON is parsed only to validate it. Invalid JSON counts as a
                            // failed request.
                            new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onRequestFailed();
                            return;
                        }

                        // Volley delivers this on the main thread, so the listener may update UI.
                        listener.onGetSettingsComplete();
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        listener.onRequestFailed();
                    }

                });

        queue.start();

        queue.add(myReq);
    }
}
