package com.belteria.qifteli.services;

import android.content.Context;

public class CommonServiceImpl{


    private CommonServiceImpl() {

    }

    /**
     * Returns a fresh instance on every call, so no state is shared.
     */
    public static CommonServiceImpl getInstance(){
        return new CommonServiceImpl();
    }

    public void sendRegistrationToServer(String token, Context context) {
        // Add custom implementation, as needed.
    }
}
