/*
 * Creates the starting Compose mutable state for one proxy policy form field, chosen by index
 * 0–14; any other index yields the mux flag. Each branch reads from the policy or its transfer
 * options and substitutes a default when either is null. Strings default to "", booleans to false,
 * xhttp mode to "auto" and the method to "aes-128-gcm". Every state uses structuralEqualityPolicy,
 * so writing a value equal to the current one by equals() does not count as a change.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.util.List;

public final class PolicyValueSupplier implements Function0 {
    /**
     * The index selects which field is read; it is not a position in any list.
     */
    public final int index;
    public final KLPolicy policy;

    public PolicyValueSupplier(KLPolicy policy, int index) {
        this.index = index;
        this.policy = policy;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                KLPolicy policy = this.policy;
                // A missing or blank xhttp mode falls back to "auto". Blank covers whitespace-only
                // text, so "  " also gives "auto".
                String mode = "auto";
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        String value = tranOptions.getXhttpMode();
                        if (value != null && !StringsKt.isBlank(value)) {
                            mode = value;
                        }
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(mode, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 1: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String value;
                // The assignment inside the condition runs only when the policy is non-null,
                // because && stops early. getTranOptions is therefore never called on null.
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    value = tranOptions.getXhttpPath();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 2: {
                KLPolicy policy = this.policy;
                // A blank or missing method gives "aes-128-gcm"; the method is read from the
                // policy itself, not from its transfer options.
                String method = "aes-128-gcm";
                if (policy != null) {
                    String value = policy.getMethod();
                    if (value != null && !StringsKt.isBlank(value)) {
                        method = value;
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(method, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 3: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String value;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    value = tranOptions.getXhttpHost();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 4: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean enabled;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    // ECH, skip-verify, UDP-over-TCP, fast-open and mux all start as false when no
                    // transfer options exist.
                    enabled = tranOptions.getEch();
                } else {
                    enabled = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(enabled, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 5: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean enabled;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    enabled = tranOptions.getSkipVerify();
                } else {
                    enabled = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(enabled, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 6: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String value;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    value = tranOptions.getEchConfig();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 7: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String value;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    value = tranOptions.getEchPublicName();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 8: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean enabled;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    enabled = tranOptions.getUdpOverTCP();
                } else {
                    enabled = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(enabled, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 9: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String value;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    value = tranOptions.getUnderlyingProxy();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            // Protocol and its parameter are read from the policy directly, so only a null policy
            // or a null value gives "".
            case 10: {
                KLPolicy policy = this.policy;
                String value;
                if (policy != null) {
                    value = policy.getProtocol();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 11: {
                KLPolicy policy = this.policy;
                String value;
                if (policy != null) {
                    value = policy.getProtocol_param();
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 12: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                List<String> list;
                String value;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null
                        && (list = tranOptions.getAlpn()) != null) {
                    // The list is joined with ", " and no prefix, suffix or limit, so the "..."
                    // marker never appears. Example: ["h2", "http/1.1"] gives "h2, http/1.1", and
                    // an empty list gives "".
                    value = CollectionsKt.joinToString(list, ", ", "", "", -1, "...", null);
                } else {
                    value = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value == null ? "" : value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 13: {
                KLPolicy policy = this.policy;
                String value = null;
                String obfs;
                // Hysteria2 policies take obfs from their transfer options, and every other type
                // takes it from the policy. A null policy has no type, so it takes the second path
                // and yields "".
                if ((policy != null ? policy.getType() : null) == KLPolicyType.Hysteria2) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    obfs = tranOptions != null && tranOptions.getObfs() != null ? tranOptions.getObfs() : "";
                } else {
                    if (policy != null) {
                        value = policy.getObfs();
                    }
                    obfs = value == null ? "" : value;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(obfs, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 14: {
                KLPolicy policy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean enabled;
                if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
                    enabled = tranOptions.getFastOpen();
                } else {
                    enabled = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(enabled, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
        }
        // Reached for any index outside 0–14, including negatives.
        boolean enabled = false;
        KLPolicy policy = this.policy;
        KLPolicyTransferOptions tranOptions;
        if (policy != null && (tranOptions = policy.getTranOptions()) != null) {
            enabled = tranOptions.getMux();
        }
        return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(enabled, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    }
}
