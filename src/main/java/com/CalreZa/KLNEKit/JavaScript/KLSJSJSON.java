package com.CalreZa.KLNEKit.JavaScript;

import json.JsonConverter;

public final class KLSJSJSON {

    public static final KLSJSJSON INSTANCE = new KLSJSJSON();
    /**
     * One converter is shared by every caller through the single INSTANCE.
     */
    private static final JsonConverter gson = new JsonConverter();


    private KLSJSJSON() {
    }

    public final JsonConverter getGson() {
        return gson;
    }

}
