/*
 * Subclassing TypeToken keeps Map<String, Any?> available to Gson at runtime despite erasure.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.google.gson.reflect.TypeToken

private class KLSJSEngineJsonElementToMapType1 : TypeToken<Map<String, Any?>>()
