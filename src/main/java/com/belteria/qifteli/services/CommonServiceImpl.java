/*
 * Sends the push registration token to the server's gcm endpoint in the background, together with
 * the stored user, and saves the token locally once the server accepts it.
 */
package com.belteria.qifteli.services;

import android.content.Context;

import com.belteria.qifteli.task.SaveGcmIdToDbAsyncTask;

public class CommonServiceImpl{


    private CommonServiceImpl() {

    }

    public static CommonServiceImpl getInstance(){
        // Each call returns a new instance, since no state is held.
        return new CommonServiceImpl();
    }

    public void sendRegistrationToServer(final String token, final Context context) {
        new SaveGcmIdToDbAsyncTask(new SaveGcmIdToDbAsyncTask.SaveDataListener() {
            @Override
            public void onSaveGcmComplete(Boolean isError) {
                // On error neither preferences call runs, so locally stored values stay as they
                // were.
                if (!isError) {
                    PreferencesHelper.saveGCMRegId(context, token);
                    PreferencesHelper.removeGCMRegIdNeedToSave(context);
                }
            }
        }).execute(HttpConstantant.getSAVE_GCMID(), PreferencesHelper.getUser(context), token);
    }
}
