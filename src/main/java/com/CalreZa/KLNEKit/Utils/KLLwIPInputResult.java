/*
 * Names the int status codes for packet input and maps each one to a short text label through the
 * singleton INSTANCE.
 */
package com.CalreZa.KLNEKit.Utils;

public final class KLLwIPInputResult {
    /**
     * These compile-time constants are copied into callers, and the switch below repeats their
     * values as literals, so changing a value means changing its case as well.
     */
    public static final int JNA_INVOCATION_FAILED = -1099;
    public static final KLLwIPInputResult INSTANCE;
    public static final int STACK_REJECTED = -1006;
    public static final int COPY_FAILED = -1005;
    public static final int NO_MEMORY = -1004;
    public static final int UNSUPPORTED = -1003;
    public static final int INVALID_PACKET = -1002;
    public static final int NOT_RUNNING = -1001;
    public static final int OK = 0;

    /**
     * Private, so the object the static initializer stores in INSTANCE is the only one.
     */
    private KLLwIPInputResult() {
    }

    /**
     * Returns the label for a known code and "unknown" for anything else; for example, -1004 gives
     * "input-allocation-failed", while 1 or -1007 give "unknown".
     */
    public final String description(int code) {
        String description;
        switch (code) {
            case 0: {
                description = "ok";
                break;
            }
            case -1001: {
                description = "not-running";
                break;
            }
            case -1002: {
                description = "invalid-packet";
                break;
            }
            case -1003: {
                description = "unsupported-packet";
                break;
            }
            case -1004: {
                description = "input-allocation-failed";
                break;
            }
            case -1005: {
                description = "input-copy-failed";
                break;
            }
            case -1006: {
                description = "lwip-stack-rejected";
                break;
            }
            case -1099: {
                description = "jna-invocation-failed";
                break;
            }
            default: {
                description = "unknown";
            }
        }
        return description;
    }

    static {
        KLLwIPInputResult instance;
        INSTANCE = instance = new KLLwIPInputResult();
    }
}
