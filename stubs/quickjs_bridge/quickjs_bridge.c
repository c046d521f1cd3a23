/*
 * quickjs_bridge stand-in: a small working replacement for the native JavaScript bridge that
 * Utils/KLQuickJSNative.kt loads through JNA (the functions Utils/KLQuickJSLibrary.java names).
 * It runs scripts on Duktape (Debian's duktape-dev, compiled in from /usr/share/duktape/duktape.c),
 * not on QuickJS: ES5.1 plus Duktape's ES2015 parts (typed arrays, Proxy, Object.assign, ...).
 * Two gaps are bridged here: `let` declarations are read as `var` (Duktape has no block scope),
 * and TypedArray/Array `fill` and Array `includes` are added when missing. Arrow functions,
 * classes, template strings and promises stay unsupported.
 *
 * Values cross as JSON text: eval, call_function and get_global answer JSON (undefined as
 * "undefined", a thrown error as "Error: <message>"); strings they return are freed with
 * quickjs_bridge_free_string. A runtime's deadline is given in milliseconds from the call.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "duktape.h"

#define EXPORT __attribute__((visibility("default")))
#define NATIVE_RESULT_CAPACITY ((1 << 20) + 1)

typedef void (*qjsb_callback)(const char *payload, void *user_data);
typedef int (*qjsb_json_callback)(const char *request, char *output, int capacity, void *user_data);

duk_ret_t duk_json_encode_wrapper(duk_context *ctx, void *udata);
duk_ret_t duk_json_decode_wrapper(duk_context *ctx, void *udata);

typedef struct qjsb_runtime {
    duk_context *heap;
    volatile int interrupted;
    volatile int64_t deadline_ms;
} qjsb_runtime;

typedef struct qjsb_context {
    qjsb_runtime *runtime;
    duk_context *ctx;
    qjsb_json_callback json_callback;
    void *json_user_data;
} qjsb_context;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Duktape's execution timeout hook (DUK_USE_EXEC_TIMEOUT_CHECK, set by build.sh). */
duk_bool_t qjsb_timeout_check(void *udata) {
    qjsb_runtime *runtime = (qjsb_runtime *) udata;
    if (runtime == NULL) return 0;
    if (runtime->interrupted) return 1;
    return runtime->deadline_ms > 0 && now_ms() > runtime->deadline_ms;
}

static char *copy_string(const char *text) {
    size_t length = strlen(text);
    char *copy = malloc(length + 1);
    if (copy != NULL) memcpy(copy, text, length + 1);
    return copy;
}

/* Rewrites `let` declarations to `var`, outside strings, templates and comments. */
static char *let_as_var(const char *source) {
    char *out = copy_string(source);
    size_t length = strlen(source);
    size_t i = 0;
    if (out == NULL) return NULL;
    while (i < length) {
        char c = source[i];
        if (c == '/' && source[i + 1] == '/') {
            while (i < length && source[i] != '\n') i++;
        } else if (c == '/' && source[i + 1] == '*') {
            i += 2;
            while (i + 1 < length && !(source[i] == '*' && source[i + 1] == '/')) i++;
            i += 2;
        } else if (c == '"' || c == '\'' || c == '`') {
            i++;
            while (i < length && source[i] != c) i += source[i] == '\\' ? 2 : 1;
            i++;
        } else if (c == 'l' && strncmp(source + i, "let", 3) == 0 &&
                   (i == 0 || !(source[i - 1] == '_' || source[i - 1] == '$' || source[i - 1] == '.' ||
                                (source[i - 1] >= '0' && source[i - 1] <= '9') ||
                                (source[i - 1] >= 'a' && source[i - 1] <= 'z') ||
                                (source[i - 1] >= 'A' && source[i - 1] <= 'Z'))) &&
                   (source[i + 3] == ' ' || source[i + 3] == '\t' || source[i + 3] == '\n' ||
                    source[i + 3] == '[' || source[i + 3] == '{')) {
            memcpy(out + i, "var", 3);
            i += 3;
        } else {
            i++;
        }
    }
    return out;
}

static const char *POLYFILLS =
    "(function(){"
    "function fill(v,s,e){var n=this.length;s=s===undefined?0:(s<0?Math.max(n+s,0):Math.min(s,n));"
    "e=e===undefined?n:(e<0?Math.max(n+e,0):Math.min(e,n));for(var i=s;i<e;i++)this[i]=v;return this;}"
    "[Array,Int8Array,Uint8Array,Uint8ClampedArray,Int16Array,Uint16Array,Int32Array,Uint32Array,"
    "Float32Array,Float64Array].forEach(function(T){if(!T.prototype.fill)"
    "Object.defineProperty(T.prototype,'fill',{value:fill,writable:true,configurable:true});});"
    "if(!Array.prototype.includes)Object.defineProperty(Array.prototype,'includes',{value:function(x){"
    "for(var i=0;i<this.length;i++){if(this[i]===x||(x!==x&&this[i]!==this[i]))return true;}return false;},"
    "writable:true,configurable:true});"
    "if(typeof globalThis==='undefined')this.globalThis=this;"
    "})();";

/* Replaces the value on top of the stack with its JSON text (undefined stays "undefined"). */
static char *top_as_json(duk_context *ctx) {
    const char *text;
    char *result;
    if (duk_is_undefined(ctx, -1)) return copy_string("undefined");
    if (duk_is_function(ctx, -1)) {
        text = duk_safe_to_string(ctx, -1);
    } else {
        duk_dup_top(ctx);
        if (duk_safe_call(ctx, (duk_safe_call_function) duk_json_encode_wrapper, NULL, 1, 1) != DUK_EXEC_SUCCESS ||
            !duk_is_string(ctx, -1)) {
            duk_pop(ctx);
            text = duk_safe_to_string(ctx, -1);
            return copy_string(text);
        }
        result = copy_string(duk_get_string(ctx, -1));
        duk_pop(ctx);
        return result;
    }
    return copy_string(text);
}

static char *error_text(duk_context *ctx) {
    const char *message;
    size_t length;
    char *result;
    if (duk_is_error(ctx, -1)) {
        duk_get_prop_string(ctx, -1, "message");
        message = duk_safe_to_string(ctx, -1);
    } else {
        duk_dup_top(ctx);
        message = duk_safe_to_string(ctx, -1);
    }
    length = strlen(message);
    result = malloc(length + 8);
    if (result != NULL) {
        memcpy(result, "Error: ", 7);
        memcpy(result + 7, message, length + 1);
    }
    duk_pop(ctx);
    return result;
}

duk_ret_t duk_json_encode_wrapper(duk_context *ctx, void *udata) {
    (void) udata;
    duk_json_encode(ctx, -1);
    return 1;
}

static duk_ret_t eval_source(duk_context *ctx, void *udata) {
    char *source = (char *) udata;
    duk_eval_string(ctx, source);
    return 1;
}

EXPORT void *quickjs_bridge_runtime_create(void) {
    qjsb_runtime *runtime = calloc(1, sizeof(qjsb_runtime));
    if (runtime == NULL) return NULL;
    runtime->heap = duk_create_heap(NULL, NULL, NULL, runtime, NULL);
    if (runtime->heap == NULL) {
        free(runtime);
        return NULL;
    }
    return runtime;
}

EXPORT void quickjs_bridge_runtime_destroy(void *pointer) {
    qjsb_runtime *runtime = (qjsb_runtime *) pointer;
    if (runtime == NULL) return;
    duk_destroy_heap(runtime->heap);
    free(runtime);
}

EXPORT void *quickjs_bridge_context_create(void *pointer) {
    qjsb_runtime *runtime = (qjsb_runtime *) pointer;
    qjsb_context *context;
    char key[32];
    if (runtime == NULL) return NULL;
    context = calloc(1, sizeof(qjsb_context));
    if (context == NULL) return NULL;
    context->runtime = runtime;
    /* A thread with its own global object, kept reachable from the heap stash. */
    snprintf(key, sizeof(key), "%p", (void *) context);
    duk_push_heap_stash(runtime->heap);
    duk_push_thread_new_globalenv(runtime->heap);
    context->ctx = duk_get_context(runtime->heap, -1);
    duk_put_prop_string(runtime->heap, -2, key);
    duk_pop(runtime->heap);
    duk_peval_string_noresult(context->ctx, POLYFILLS);
    return context;
}

EXPORT void quickjs_bridge_context_destroy(void *pointer) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *heap;
    char key[32];
    if (context == NULL) return;
    heap = context->runtime->heap;
    snprintf(key, sizeof(key), "%p", (void *) context);
    duk_push_heap_stash(heap);
    duk_del_prop_string(heap, -1, key);
    duk_pop(heap);
    free(context);
}

EXPORT char *quickjs_bridge_eval(void *pointer, const char *script) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *ctx;
    char *source;
    char *result;
    if (context == NULL || script == NULL) return NULL;
    ctx = context->ctx;
    source = let_as_var(script);
    if (source == NULL) return NULL;
    if (duk_safe_call(ctx, eval_source, source, 0, 1) != DUK_EXEC_SUCCESS) {
        result = error_text(ctx);
    } else {
        result = top_as_json(ctx);
    }
    duk_pop(ctx);
    free(source);
    return result;
}

EXPORT char *quickjs_bridge_call_function(void *pointer, const char *name, const char *arguments) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *ctx;
    duk_idx_t count, i;
    char *result;
    if (context == NULL || name == NULL) return NULL;
    ctx = context->ctx;
    duk_push_global_object(ctx);
    if (!duk_get_prop_string(ctx, -1, name) || !duk_is_callable(ctx, -1)) {
        duk_pop_2(ctx);
        return copy_string("Error: no function named this");
    }
    duk_push_string(ctx, arguments != NULL ? arguments : "[]");
    if (duk_safe_call(ctx, (duk_safe_call_function) duk_json_decode_wrapper, NULL, 1, 1) != DUK_EXEC_SUCCESS ||
        !duk_is_array(ctx, -1)) {
        duk_pop_3(ctx);
        return copy_string("Error: the arguments are not a JSON array");
    }
    count = (duk_idx_t) duk_get_length(ctx, -1);
    for (i = 0; i < count; i++) duk_get_prop_index(ctx, -1 - i, (duk_uarridx_t) i);
    duk_remove(ctx, -1 - count);
    if (duk_pcall(ctx, count) != DUK_EXEC_SUCCESS) {
        result = error_text(ctx);
    } else {
        result = top_as_json(ctx);
    }
    duk_pop_2(ctx);
    return result;
}

duk_ret_t duk_json_decode_wrapper(duk_context *ctx, void *udata) {
    (void) udata;
    duk_json_decode(ctx, -1);
    return 1;
}

EXPORT char *quickjs_bridge_get_global(void *pointer, const char *name) {
    qjsb_context *context = (qjsb_context *) pointer;
    char *result;
    if (context == NULL || name == NULL) return NULL;
    duk_push_global_object(context->ctx);
    duk_get_prop_string(context->ctx, -1, name);
    result = top_as_json(context->ctx);
    duk_pop_2(context->ctx);
    return result;
}

EXPORT int quickjs_bridge_set_global(void *pointer, const char *name, const char *value) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *ctx;
    if (context == NULL || name == NULL || value == NULL) return -1;
    ctx = context->ctx;
    duk_push_global_object(ctx);
    duk_push_string(ctx, value);
    if (duk_safe_call(ctx, (duk_safe_call_function) duk_json_decode_wrapper, NULL, 1, 1) != DUK_EXEC_SUCCESS) {
        duk_pop_2(ctx);
        return -1;
    }
    duk_put_prop_string(ctx, -2, name);
    duk_pop(ctx);
    return 0;
}

/* __klneNativeCall(object): the request goes out as JSON, the answer comes back as JSON. */
static duk_ret_t native_json_call(duk_context *ctx) {
    qjsb_context *context;
    char *output;
    int written;
    duk_push_current_function(ctx);
    duk_get_prop_string(ctx, -1, DUK_HIDDEN_SYMBOL("context"));
    context = (qjsb_context *) duk_get_pointer(ctx, -1);
    duk_pop_2(ctx);
    if (context == NULL || context->json_callback == NULL) return 0;
    duk_dup(ctx, 0);
    duk_json_encode(ctx, -1);
    output = malloc(NATIVE_RESULT_CAPACITY);
    if (output == NULL) return 0;
    written = context->json_callback(duk_get_string(ctx, -1), output, NATIVE_RESULT_CAPACITY, context->json_user_data);
    if (written < 0 || written >= NATIVE_RESULT_CAPACITY) {
        free(output);
        return 0;
    }
    duk_push_lstring(ctx, output, (duk_size_t) written);
    free(output);
    duk_json_decode(ctx, -1);
    return 1;
}

EXPORT int quickjs_bridge_register_json_callback(void *pointer, qjsb_json_callback callback, void *user_data) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *ctx;
    if (context == NULL || callback == NULL) return -1;
    ctx = context->ctx;
    context->json_callback = callback;
    context->json_user_data = user_data;
    duk_push_global_object(ctx);
    duk_push_c_function(ctx, native_json_call, 1);
    duk_push_pointer(ctx, context);
    duk_put_prop_string(ctx, -2, DUK_HIDDEN_SYMBOL("context"));
    duk_put_prop_string(ctx, -2, "__klneNativeCall");
    duk_pop(ctx);
    return 0;
}

/* name(payload): hands the payload's text to the callback; answers undefined. */
static duk_ret_t native_call(duk_context *ctx) {
    qjsb_callback callback;
    void *user_data;
    duk_push_current_function(ctx);
    duk_get_prop_string(ctx, -1, DUK_HIDDEN_SYMBOL("callback"));
    callback = (qjsb_callback) duk_get_pointer(ctx, -1);
    duk_get_prop_string(ctx, -2, DUK_HIDDEN_SYMBOL("userData"));
    user_data = duk_get_pointer(ctx, -1);
    duk_pop_3(ctx);
    if (callback != NULL) callback(duk_is_undefined(ctx, 0) ? "" : duk_safe_to_string(ctx, 0), user_data);
    return 0;
}

EXPORT int quickjs_bridge_register_callback(void *pointer, const char *name, qjsb_callback callback, void *user_data) {
    qjsb_context *context = (qjsb_context *) pointer;
    duk_context *ctx;
    if (context == NULL || name == NULL || callback == NULL) return -1;
    ctx = context->ctx;
    duk_push_global_object(ctx);
    duk_push_c_function(ctx, native_call, 1);
    duk_push_pointer(ctx, (void *) callback);
    duk_put_prop_string(ctx, -2, DUK_HIDDEN_SYMBOL("callback"));
    duk_push_pointer(ctx, user_data);
    duk_put_prop_string(ctx, -2, DUK_HIDDEN_SYMBOL("userData"));
    duk_put_prop_string(ctx, -2, name);
    duk_pop(ctx);
    return 0;
}

EXPORT void quickjs_bridge_runtime_set_deadline(void *pointer, long long milliseconds) {
    qjsb_runtime *runtime = (qjsb_runtime *) pointer;
    if (runtime == NULL) return;
    runtime->deadline_ms = milliseconds > 0 ? now_ms() + milliseconds : 0;
}

EXPORT void quickjs_bridge_runtime_request_interrupt(void *pointer) {
    qjsb_runtime *runtime = (qjsb_runtime *) pointer;
    if (runtime != NULL) runtime->interrupted = 1;
}

EXPORT void quickjs_bridge_runtime_clear_interrupt(void *pointer) {
    qjsb_runtime *runtime = (qjsb_runtime *) pointer;
    if (runtime == NULL) return;
    runtime->interrupted = 0;
    runtime->deadline_ms = 0;
}

EXPORT void quickjs_bridge_free_string(char *text) {
    free(text);
}
