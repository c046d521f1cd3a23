/*
 * Shares one Gson instance, reachable both as a static field and through the singleton's getter.
 */
package com.CalreZa.KLNEKit.JavaScript;

import com.google.gson.Gson;

public final class KLSJSJSON {

    public static final KLSJSJSON INSTANCE = new KLSJSJSON();
    public static final Gson gson = new Gson();


    private KLSJSJSON() {
    }

    public final Gson getGson() {
        return gson;
    }

}
