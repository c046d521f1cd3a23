/*
 * Supplies one display value from a possibly null proxy policy, choosing the field by the type
 * code fixed at construction. Each branch walks from the policy to its transfer options and
 * substitutes a default whenever either is null or the field is missing, then hands the result to
 * b_2.u, so strings never come back null and flags come back false when absent. Codes 0 to 14 each
 * read one field, and any other code reads the obfs setting, whose source depends on the policy
 * type.
 */
package app.settings;

import ci.a_2;
import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;
import ki.n_2;
import oh.m_2;
import u0.b_2;

import java.util.List;

public final class OutboundOptionSupplier implements a_2 {
    /**
     * Branch selector for invoke; values outside 0 to 14, including negatives, all fall to the
     * obfs branch.
     */
    public final int type;
    /**
     * Policy being read; null is allowed and makes every branch return its default.
     */
    public final KLPolicy policy;

    public OutboundOptionSupplier(KLPolicy policy, int type) {
        this.type = type;
        this.policy = policy;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                KLPolicy policy = this.policy;
                // blank or missing methods fall back to the default cipher
                String value = "aes-128-gcm";
                // With no policy the cipher stays the default, so a null policy yields
                // aes-128-gcm, while a non-blank stored method replaces it.
                if (policy != null) {
                    String method = policy.getMethod();
                    if (method != null && !n_2.O(method)) {
                        value = method;
                    }
                }
                return b_2.u(value);
            }
            case 1: {
                KLPolicy policy = this.policy;
                // Flow starts null and becomes an empty string if neither the policy nor its
                // transfer options provide one.
                String flow = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        flow = tranOptions.getFlow();
                    }
                }
                return b_2.u(flow == null ? "" : flow);
            }
            case 2: {
                KLPolicy policy = this.policy;
                // Flags default to false when the policy or its transfer options are absent, so
                // the branch returns false rather than failing.
                boolean xhttpEnable = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        xhttpEnable = tranOptions.getXhttpEnable();
                    }
                }
                return b_2.u(xhttpEnable);
            }
            case 3: {
                KLPolicy policy = this.policy;
                boolean skipVerify = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        skipVerify = tranOptions.getSkipVerify();
                    }
                }
                return b_2.u(skipVerify);
            }
            case 4: {
                KLPolicy policy = this.policy;
                // Mode follows the same rule as the cipher: a null policy, null options, or a mode
                // for which n_2.O returns true keeps auto, and any other stored mode is returned
                // as is.
                String value = "auto";
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        String xhttpMode = tranOptions.getXhttpMode();
                        if (xhttpMode != null && !n_2.O(xhttpMode)) {
                            value = xhttpMode;
                        }
                    }
                }
                return b_2.u(value);
            }
            case 5: {
                KLPolicy policy = this.policy;
                // A null path becomes an empty string; the same null-to-empty rule applies to
                // every string branch except cipher and mode, which use named defaults.
                String xhttpPath = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        xhttpPath = tranOptions.getXhttpPath();
                    }
                }
                return b_2.u(xhttpPath == null ? "" : xhttpPath);
            }
            case 6: {
                KLPolicy policy = this.policy;
                String xhttpHost = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        xhttpHost = tranOptions.getXhttpHost();
                    }
                }
                return b_2.u(xhttpHost == null ? "" : xhttpHost);
            }
            case 7: {
                KLPolicy policy = this.policy;
                // The ECH flag, config and public name are read independently, so a true flag with
                // a null config still gives an empty config string.
                boolean ech = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        ech = tranOptions.getEch();
                    }
                }
                return b_2.u(ech);
            }
            case 8: {
                KLPolicy policy = this.policy;
                String echConfig = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        echConfig = tranOptions.getEchConfig();
                    }
                }
                return b_2.u(echConfig == null ? "" : echConfig);
            }
            case 9: {
                KLPolicy policy = this.policy;
                String echPublicName = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        echPublicName = tranOptions.getEchPublicName();
                    }
                }
                return b_2.u(echPublicName == null ? "" : echPublicName);
            }
            case 10: {
                KLPolicy policy = this.policy;
                boolean udpOverTCP = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        udpOverTCP = tranOptions.getUdpOverTCP();
                    }
                }
                return b_2.u(udpOverTCP);
            }
            case 11: {
                KLPolicy policy = this.policy;
                // Protocol comes straight from the policy, not from its transfer options, so only
                // a null policy or a null protocol gives an empty string.
                String protocol = null;
                if (policy != null) {
                    protocol = policy.getProtocol();
                }
                return b_2.u(protocol == null ? "" : protocol);
            }
            case 12: {
                KLPolicy policy = this.policy;
                String underlyingProxy = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        underlyingProxy = tranOptions.getUnderlyingProxy();
                    }
                }
                return b_2.u(underlyingProxy == null ? "" : underlyingProxy);
            }
            case 13: {
                KLPolicy policy = this.policy;
                // A present ALPN list and the ", " separator go to m_2.P, whose result is
                // returned; a null list, null options or a null policy give an empty string.
                String joined = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        List<String> alpn = tranOptions.getAlpn();
                        if (alpn != null) {
                            joined = m_2.P(alpn, ", ", null, null, null, 62);
                        }
                    }
                }
                return b_2.u(joined == null ? "" : joined);
            }
            case 14: {
                KLPolicy policy = this.policy;
                // The protocol parameter is also read directly from the policy.
                String protocolParam = null;
                if (policy != null) {
                    protocolParam = policy.getProtocol_param();
                }
                return b_2.u(protocolParam == null ? "" : protocolParam);
            }
            default: {
                KLPolicy policy = this.policy;
                String value = null;
                String obfs;
                // Hysteria2 keeps its obfuscation in the transfer options
                if ((policy != null ? policy.getType() : null) == KLPolicyType.Hysteria2) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    // For Hysteria2 only the transfer options' obfs is read; the policy-level obfs
                    // is ignored even if set.
                    value = tranOptions != null ? tranOptions.getObfs() : null;
                    obfs = value == null ? "" : value;
                } else {
                    // Every other type, and a null policy, reads the policy-level obfs, with null
                    // mapped to an empty string.
                    if (policy != null) {
                        value = policy.getObfs();
                    }
                    obfs = value == null ? "" : value;
                }
                return b_2.u(obfs);
            }
        }
    }

}
