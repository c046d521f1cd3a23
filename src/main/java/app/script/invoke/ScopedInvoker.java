/*
 * A script function that answers each call by putting its scope and input into a map, encoding the
 * map, and handing the result to the callback with null as the second argument. The argument list,
 * call stack and frame are never read.
 */
package app.script.invoke;

import codecs.JsonCodecs;

import interp.Environment;
import interp.Frame;
import interp.ResultCallback;
import interp.ScriptFunction;

import java.util.HashMap;
import java.util.List;

import runtime.CallStack;

import serial.Encoder;
import serial.Request;

public final class ScopedInvoker implements ScriptFunction {
   public static final Encoder encoder;

   static {
      // A shared encoder with the JSON codec registered, built once at class load.
      Encoder created = new Encoder();
      created.register(JsonCodecs.JSON);
      encoder = created;
   }

   @Override
   public final void dispatch(Environment scope, List arguments, Request input, CallStack stack, ResultCallback callback, Frame frame) {
      HashMap map = new HashMap();
      map.put("scope", scope);
      map.put("input", input);
      callback.complete(encoder.encode(map), null);
   }
}
