/*
 * JNA mapping of a native QuickJS bridge that handles runtimes and contexts as opaque Pointers: a
 * context is created from an existing runtime, scripts and function calls run in a context, and
 * runtime-level calls set a deadline or raise and clear an interrupt.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface KLQuickJSLibrary
extends Library {
    public Pointer quickjs_bridge_runtime_create();

    public void quickjs_bridge_runtime_destroy(Pointer runtime);

    public Pointer quickjs_bridge_context_create(Pointer runtime);

    public void quickjs_bridge_context_destroy(Pointer context);

    /**
     * Returns a Pointer rather than a String, so JNA does no conversion and the native memory
     * stays with the caller; quickjs_bridge_free_string takes such a Pointer.
     */
    public Pointer quickjs_bridge_eval(Pointer context, String script);

    public Pointer quickjs_bridge_call_function(Pointer context, String name, String arguments);

    public Pointer quickjs_bridge_get_global(Pointer context, String name);

    public int quickjs_bridge_set_global(Pointer context, String name, String value);

    /**
     * The userData Pointer goes to the native side together with the callback, which must stay
     * strongly referenced while it can still be called.
     */
    public int quickjs_bridge_register_callback(Pointer context, String name, QuickJSBridgeCallback callback, Pointer userData);

    public int quickjs_bridge_register_json_callback(Pointer context, QuickJSJSONBridgeCallback callback, Pointer userData);

    public void quickjs_bridge_runtime_set_deadline(Pointer runtime, long deadline);

    public void quickjs_bridge_runtime_request_interrupt(Pointer runtime);

    public void quickjs_bridge_runtime_clear_interrupt(Pointer runtime);

    public void quickjs_bridge_free_string(Pointer string);
}
