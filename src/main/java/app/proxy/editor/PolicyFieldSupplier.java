/*
 * Builds the starting Compose state for one field of a policy edit form, choosing the field by
 * fieldIndex each time invoke runs. Every case reads one value from the policy or its transfer
 * options and wraps it with mutableStateOf under structuralEqualityPolicy. A null policy or null
 * transfer options never throws here: text fields then start as the empty string and flags as
 * false. Numeric fields are shown as text, with zero or negative numbers treated as unset. Case 20
 * is the only one whose result depends on the policy type.
 */
package app.proxy.editor;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;

// Supplies the initial editor state for one policy field, selected by fieldIndex
public final class PolicyFieldSupplier implements Function0 {
    /**
     * Selects the field; 0 through 28 have their own cases and any other value, including
     * negatives, falls to the default case.
     */
    public final int fieldIndex;
    /**
     * May be null; every case checks it before use, and case 20 checks it through the null-safe
     * type comparison.
     */
    public final KLPolicy policy;

    /**
     * Parameter order differs from field order: policy comes first, then fieldIndex.
     */
    public PolicyFieldSupplier(KLPolicy policy, int fieldIndex) {
        this.fieldIndex = fieldIndex;
        this.policy = policy;
    }

    @Override
    public final Object invoke() {
        // Every call creates a new state object and nothing is cached, so two invocations return
        // distinct states even for the same field; each case returns, so there is no fall-through.
        switch (this.fieldIndex) {
            case 0: {
                KLPolicy policy = this.policy;
                // Stays null unless a positive awgS1 is found, and null becomes the empty string
                // when the state is created.
                String s = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // getAwgS1 yields an int, so there is no null case for the number itself;
                        // the sign check below is the only filter.
                        int awgS1 = tranOptions.getAwgS1();
                        Integer integer = awgS1;
                        // Non-positive values are dropped: awgS1 = 0 gives integer null and an
                        // empty field, while awgS1 = 1280 gives integer 1280 and the text "1280".
                        if (awgS1 <= 0) {
                            integer = null;
                        }
                        if (integer != null) {
                            s = integer.toString();
                        }
                    }
                }
                // structuralEqualityPolicy makes the state compare old and new values with equals,
                // so writing an equal string does not count as a change.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(s == null ? "" : s, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Same conversion as case 0, applied to awgS2: positive numbers become their decimal
            // text, anything else an empty string.
            case 1: {
                KLPolicy policy = this.policy;
                String s = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Example: awgS2 = 3 passes the check and becomes "3"; awgS2 = 0 is
                        // replaced by null and the field starts empty.
                        int awgS2 = tranOptions.getAwgS2();
                        Integer integer = awgS2;
                        if (awgS2 <= 0) {
                            integer = null;
                        }
                        if (integer != null) {
                            s = integer.toString();
                        }
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(s == null ? "" : s, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Flags read getTls directly; a missing policy or missing transfer options default to
            // false rather than null.
            case 2: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean tls;
                // The assignment inside the condition fetches the transfer options once and uses
                // them only when both policy and options are non-null.
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    tls = tranOptions.getTls();
                } else {
                    tls = false;
                }
                // Flag cases produce a state holding a Boolean, while the number and text cases
                // produce a state holding a String, so the caller must know which kind each index
                // returns.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(tls, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgS3 follows the case 0 rule; for example -5 yields an empty field.
            case 3: {
                KLPolicy policy = this.policy;
                String s = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgS3 = tranOptions.getAwgS3();
                        Integer integer = awgS3;
                        if (awgS3 <= 0) {
                            integer = null;
                        }
                        if (integer != null) {
                            s = integer.toString();
                        }
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(s == null ? "" : s, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgS4 follows the same rule: 0 or less shows as empty, 7 shows as "7".
            case 4: {
                KLPolicy policy = this.policy;
                String s = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgS4 = tranOptions.getAwgS4();
                        Integer integer = awgS4;
                        if (awgS4 <= 0) {
                            integer = null;
                        }
                        if (integer != null) {
                            s = integer.toString();
                        }
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(s == null ? "" : s, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Text fields need no number check: the stored text is used as is and only null is
            // replaced with the empty string, so a blank string stays blank.
            case 5: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgH1;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgH1 = tranOptions.getAwgH1();
                } else {
                    awgH1 = null;
                }
                // Example: awgH1 null gives "", while awgH1 "x" gives "x" unchanged, with no
                // trimming.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgH1 == null ? "" : awgH1, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgH2 follows the same null-to-empty rule as awgH1.
            case 6: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgH2;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgH2 = tranOptions.getAwgH2();
                } else {
                    awgH2 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgH2 == null ? "" : awgH2, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgH3 follows the same null-to-empty rule.
            case 7: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgH3;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgH3 = tranOptions.getAwgH3();
                } else {
                    awgH3 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgH3 == null ? "" : awgH3, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // username is read from the policy itself, so only the policy null check is needed,
            // not the transfer options check.
            case 8: {
                KLPolicy policy = this.policy;
                String username;
                if (policy != null) {
                    // getUsername may return null; the empty string takes its place when the state
                    // is created.
                    username = policy.getUsername();
                } else {
                    username = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(username == null ? "" : username, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgH4 in case 9 uses the same null-to-empty rule as awgH1 to awgH3.
            case 9: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgH4;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgH4 = tranOptions.getAwgH4();
                } else {
                    awgH4 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgH4 == null ? "" : awgH4, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // awgI1 to awgI3 in cases 10 to 12 and awgI4, awgI5 in cases 14 and 15 all use the
            // null-to-empty text rule.
            case 10: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgI1;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgI1 = tranOptions.getAwgI1();
                } else {
                    awgI1 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgI1 == null ? "" : awgI1, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 11: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgI2;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgI2 = tranOptions.getAwgI2();
                } else {
                    awgI2 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgI2 == null ? "" : awgI2, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 12: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgI3;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgI3 = tranOptions.getAwgI3();
                } else {
                    awgI3 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgI3 == null ? "" : awgI3, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // xtls defaults to false when the policy or its transfer options are missing.
            case 13: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean xtls;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    xtls = tranOptions.getXtls();
                } else {
                    xtls = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(xtls, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 14: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgI4;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgI4 = tranOptions.getAwgI4();
                } else {
                    awgI4 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgI4 == null ? "" : awgI4, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 15: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String awgI5;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    awgI5 = tranOptions.getAwgI5();
                } else {
                    awgI5 = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(awgI5 == null ? "" : awgI5, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Reads getFingerprint; case 22 reads the same getter, so both fields start with the
            // same text.
            case 16: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String fingerprint;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    fingerprint = tranOptions.getFingerprint();
                } else {
                    fingerprint = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(fingerprint == null ? "" : fingerprint, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // The reality flag defaults to false when the policy or options are missing.
            case 17: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean reality;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    reality = tranOptions.getReality();
                } else {
                    reality = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(reality, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Cases 18 and 19 read publicKey and shortId from the transfer options, with the empty
            // string when absent.
            case 18: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String publicKey;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    publicKey = tranOptions.getPublicKey();
                } else {
                    publicKey = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(publicKey == null ? "" : publicKey, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 19: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String shortId;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    shortId = tranOptions.getShortId();
                } else {
                    shortId = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(shortId == null ? "" : shortId, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 20: {
                KLPolicy policy = this.policy;
                String s = null;
                // MASQUE policies use their token and fall back to the password when it is blank
                if ((policy != null ? policy.getType() : null) == KLPolicyType.MASQUE) {
                    // policy is non-null here, since a null policy would have given a null type; a
                    // MASQUE policy with no transfer options leaves s null and goes straight to
                    // the password fallback.
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    s = tranOptions != null ? tranOptions.getMasqueToken() : null;
                    // isBlank also counts whitespace-only tokens as missing: a token of "  " falls
                    // back to the password, while "abc" is kept.
                    if (s == null || StringsKt.isBlank(s)) {
                        s = policy.getPassword();
                    }
                    // If both token and password are absent, the field starts as the empty string.
                    if (s == null) {
                        s = "";
                    }
                } else {
                    // A null policy reaches this branch through the null-safe type check, leaves s
                    // null and so yields an empty field.
                    if (policy != null) {
                        s = policy.getPassword();
                    }
                    if (s == null) {
                        s = "";
                    }
                }
                // s is never null at this point, since both branches replace null with the empty
                // string.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(s, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Cases 21, 23, 24 and 26 read serverName, spiderX, sni and grpcServiceName with the
            // same null-to-empty rule.
            case 21: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String serverName;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    serverName = tranOptions.getServerName();
                } else {
                    serverName = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(serverName == null ? "" : serverName, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // A second reader of getFingerprint, giving the same starting text as case 16.
            case 22: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String fingerprint;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    fingerprint = tranOptions.getFingerprint();
                } else {
                    fingerprint = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(fingerprint == null ? "" : fingerprint, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 23: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String spiderX;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    spiderX = tranOptions.getSpiderX();
                } else {
                    spiderX = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(spiderX == null ? "" : spiderX, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 24: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String sni;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    sni = tranOptions.getSni();
                } else {
                    sni = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(sni == null ? "" : sni, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // grpcEnable here and grpcMultiMode in case 27 default to false like the other flags.
            case 25: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean grpcEnable;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    grpcEnable = tranOptions.getGrpcEnable();
                } else {
                    grpcEnable = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(grpcEnable, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 26: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String grpcServiceName;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    grpcServiceName = tranOptions.getGrpcServiceName();
                } else {
                    grpcServiceName = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(grpcServiceName == null ? "" : grpcServiceName, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 27: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean grpcMultiMode;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    // grpcMultiMode comes from the same transfer options object as grpcEnable, but
                    // the two flags are read independently.
                    grpcMultiMode = tranOptions.getGrpcMultiMode();
                } else {
                    grpcMultiMode = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(grpcMultiMode, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // flow is text and starts empty when absent.
            case 28: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String flow;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    flow = tranOptions.getFlow();
                } else {
                    flow = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(flow == null ? "" : flow, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // The default branch has no index test of its own: it catches every value outside
            // 0..28, so 29 or -1 both yield the xhttpEnable flag as a Boolean state, false when
            // the policy or options are missing.
            default: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean xhttpEnable;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    xhttpEnable = tranOptions.getXhttpEnable();
                } else {
                    xhttpEnable = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(xhttpEnable, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
        }
    }
}
