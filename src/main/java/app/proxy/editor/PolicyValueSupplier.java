package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * Supplies the starting state value for one policy editor field, chosen by index. A null policy or
 * missing transfer options gives the field's default, so the editor also works with no policy.
 */
public final class PolicyValueSupplier implements Function0 {
    public final int index;
    public final KLPolicy policy;

    public PolicyValueSupplier(KLPolicy kLPolicy, int n) {
        this.index = n;
        this.policy = kLPolicy;
    }

    @Override
    public final Object invoke() {
        // Indices 0 to 14 pick a field. Any other index falls out of the switch and reads the mux
        // flag.
        switch (this.index) {
            case 0: {
                KLPolicy kLPolicy = this.policy;
                // Mode falls back to "auto" when it is null, empty or only whitespace, so the
                // field never starts blank.
                String string2 = "auto";
                if (kLPolicy != null) {
                    KLPolicyTransferOptions tranOptions = kLPolicy.getTranOptions();
                    if (tranOptions != null) {
                        String string = tranOptions.getXhttpMode();
                        if (string != null && !StringsKt.isBlank(string)) {
                            string2 = string;
                        }
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string2, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 1: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String string;
                // Text fields like this one turn a missing value into "" but keep a blank stored
                // value unchanged, unlike the mode and method fields.
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    string = tranOptions.getXhttpPath();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 2: {
                KLPolicy kLPolicy = this.policy;
                // Method falls back to "aes-128-gcm" when there is no policy or the stored method
                // is null or blank.
                String string2 = "aes-128-gcm";
                if (kLPolicy != null) {
                    String string = kLPolicy.getMethod();
                    if (string != null && !StringsKt.isBlank(string)) {
                        string2 = string;
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string2, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 3: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String string;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    string = tranOptions.getXhttpHost();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 4: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean bl;
                // Boolean fields start as false when there is no policy or no transfer options.
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    bl = tranOptions.getEch();
                } else {
                    bl = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(bl, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 5: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean bl;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    bl = tranOptions.getSkipVerify();
                } else {
                    bl = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(bl, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 6: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String string;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    string = tranOptions.getEchConfig();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 7: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String string;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    string = tranOptions.getEchPublicName();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 8: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean bl;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    bl = tranOptions.getUdpOverTCP();
                } else {
                    bl = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(bl, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 9: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                String string;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    string = tranOptions.getUnderlyingProxy();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 10: {
                KLPolicy kLPolicy = this.policy;
                String string;
                if (kLPolicy != null) {
                    string = kLPolicy.getProtocol();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 11: {
                KLPolicy kLPolicy = this.policy;
                String string;
                if (kLPolicy != null) {
                    string = kLPolicy.getProtocol_param();
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 12: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                List<String> list;
                String string;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null
                        && (list = tranOptions.getAlpn()) != null) {
                    // The ALPN list is shown as one string joined with ", ". For example, ["h2",
                    // "http/1.1"] becomes "h2, http/1.1" and an empty list gives "".
                    string = CollectionsKt.joinToString(list, ", ", "", "", -1, "...", null);
                } else {
                    string = null;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(string == null ? "" : string, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 13: {
                KLPolicy kLPolicy = this.policy;
                String string = null;
                String object;
                // Hysteria2 policies read obfs from the transfer options. Every other type reads
                // it from the policy itself, with "" when it is missing.
                if ((kLPolicy != null ? kLPolicy.getType() : null) == KLPolicyType.Hysteria2) {
                    KLPolicyTransferOptions tranOptions = kLPolicy.getTranOptions();
                    object = tranOptions != null && tranOptions.getObfs() != null ? tranOptions.getObfs() : "";
                } else {
                    if (kLPolicy != null) {
                        string = kLPolicy.getObfs();
                    }
                    object = string == null ? "" : string;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(object, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
            case 14: {
                KLPolicy kLPolicy = this.policy;
                KLPolicyTransferOptions tranOptions;
                boolean bl;
                if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
                    bl = tranOptions.getFastOpen();
                } else {
                    bl = false;
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(bl, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            }
        }
        // Every index outside 0 to 14 ends up here.
        boolean bl = false;
        KLPolicy kLPolicy = this.policy;
        KLPolicyTransferOptions tranOptions;
        if (kLPolicy != null && (tranOptions = kLPolicy.getTranOptions()) != null) {
            bl = tranOptions.getMux();
        }
        return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(bl, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    }
}
