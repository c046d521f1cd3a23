/*
 * Builds the starting value for one field of a proxy policy editor. invoke reads the one property
 * of the held KLPolicy chosen by the option index fixed at construction, turns it into a display
 * string or a boolean, and returns it wrapped by ComposerUtils.stateOf. Every branch copes with a
 * null policy and null transfer options by returning a default, usually the empty string, so a
 * policy with no settings yields blank fields. Numeric settings are shown only when positive, and
 * list or map settings are flattened into one joined string. Nothing is changed, so repeated calls
 * on an unchanged policy return the same value.
 */
package app.proxy.editor;

import app.collections.CollectionExtensions;
import app.ui3.PolicyScreensKt;
import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;
import di.Function0;
import li.StringUtils;
import u0.ComposerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProxyOptionSupplier implements Function0 {

    /**
     * Selects the branch of invoke. Values 0 to 28 map to specific settings, and any other value,
     * negatives included, falls to the default branch that reads getAwgJmax.
     */
    public final int option;

    /**
     * May be null, in which case every branch returns its fallback value instead of reading the
     * policy.
     */
    public final KLPolicy policy;

    public ProxyOptionSupplier(KLPolicy kLPolicy, int i) {
        this.option = i;
        this.policy = kLPolicy;
    }

    @Override
    public final Object invoke() {
        KLPolicyTransferOptions tranOptions;
        // Shared result slot for the branches. It starts null on each call and each branch returns
        // before another can read it, so a null here after the read means the setting was absent.
        String value = null;
        // Fallback for most text fields when the policy, its transfer options or the setting
        // itself is null.
        String empty = "";
        switch (this.option) {
            case 0:
                KLPolicy p0 = this.policy;
                KLPolicyTransferOptions masqueOptions;
                String masqueMode;
                // Default mode used when there is no policy, no options, or the stored mode is
                // null or blank; any non-blank stored mode replaces it.
                String mode = "connect-udp";
                if (p0 != null && (masqueOptions = p0.getTranOptions()) != null && (masqueMode = masqueOptions.getMasqueMode()) != null && !StringUtils.isBlank(masqueMode)) {
                    mode = masqueMode;
                }
                return ComposerUtils.stateOf(mode);
            case 1:
                KLPolicy it = this.policy;
                String fingerprint = "";
                // Both the policy and its transfer options must be present before the fingerprint
                // is read; a null fingerprint then becomes the empty string.
                if (!(it == null || (tranOptions = it.getTranOptions()) == null)) {
                    value = tranOptions.getCertFingerprint();
                }
                if (value != null) {
                    fingerprint = value;
                }
                return ComposerUtils.stateOf(fingerprint);
            case 2:
                KLPolicy p = this.policy;
                // Falls back to the literal "direct" when there is no policy or its type is null;
                // otherwise the label comes from PolicyScreensKt.policyTypeName.
                KLPolicyType type = p != null ? p.getType() : null;
                return ComposerUtils.stateOf(type != null ? PolicyScreensKt.policyTypeName(type) : "direct");
            case 3:
                KLPolicy p2 = this.policy;
                KLPolicyTransferOptions tranOptions2 = p2 != null ? p2.getTranOptions() : null;
                // Unlike the text branches this yields a boolean, false when the options are
                // missing.
                return ComposerUtils.stateOf(tranOptions2 != null ? tranOptions2.getWsEnable() : false);
            case 4:
                KLPolicy p3 = this.policy;
                KLPolicyTransferOptions tranOptions3 = p3 != null ? p3.getTranOptions() : null;
                if (tranOptions3 != null) {
                    value = tranOptions3.getWsPath();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 5:
                KLPolicy p4 = this.policy;
                KLPolicyTransferOptions tranOptions4 = p4 != null ? p4.getTranOptions() : null;
                if (tranOptions4 != null) {
                    Map<String, String> wsHeader = tranOptions4.getWsHeader();
                    if (wsHeader != null) {
                        // Each header entry becomes "key:value", so Host mapped to a.com gives
                        // "Host:a.com"; entries follow the map's own iteration order.
                        ArrayList headers = new ArrayList<>(wsHeader.size());
                        for (Map.Entry<String, String> entry : wsHeader.entrySet()) {
                            Object key = entry.getKey();
                            headers.add(key + ":" + entry.getValue());
                        }
                        // The entry strings are joined with the "|" separator argument; a null
                        // header map leaves value null and so yields the empty string.
                        value = CollectionExtensions.joinToString(headers, "|", null, null, null, 62);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 6:
                KLPolicy p5 = this.policy;
                KLPolicyTransferOptions tranOptions5 = p5 != null ? p5.getTranOptions() : null;
                if (tranOptions5 != null) {
                    value = tranOptions5.getPrivateKey();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 7:
                KLPolicy p6 = this.policy;
                KLPolicyTransferOptions tranOptions6 = p6 != null ? p6.getTranOptions() : null;
                if (tranOptions6 != null) {
                    List<String> fingerPrints = tranOptions6.getFingerPrints();
                    if (fingerPrints != null) {
                        // Fingerprints are joined with ", " as the separator; an empty but
                        // non-null list still goes to joinToString rather than to the fallback.
                        value = CollectionExtensions.joinToString(fingerPrints, ", ", null, null, null, 62);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 8:
                KLPolicy p7 = this.policy;
                KLPolicyTransferOptions tranOptions7 = p7 != null ? p7.getTranOptions() : null;
                if (tranOptions7 != null) {
                    int idleTimeout = tranOptions7.getIdleTimeout();
                    // Zero and negative values count as unset and show blank, so a timeout of 30
                    // gives "30" but 0 gives "". The same positive-only rule is repeated for the
                    // other integer settings below.
                    if (idleTimeout > 0) {
                        value = String.valueOf(idleTimeout);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 9:
                KLPolicy p8 = this.policy;
                KLPolicyTransferOptions tranOptions8 = p8 != null ? p8.getTranOptions() : null;
                if (tranOptions8 != null) {
                    // The padding scheme comes from a conversion method on the options rather than
                    // a plain getter; a null result from it also becomes the empty string.
                    value = tranOptions8.paddingSchemeString();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 10:
                KLPolicy p9 = this.policy;
                if (p9 != null && p9.getName() != null) {
                    // getName is checked for null first, so StringUtils.trim is only ever given a
                    // name, and the trimmed text is what the field shows.
                    value = StringUtils.trim(p9.getName()).toString();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 11:
                KLPolicy p10 = this.policy;
                KLPolicyTransferOptions tranOptions9 = p10 != null ? p10.getTranOptions() : null;
                if (tranOptions9 != null) {
                    value = tranOptions9.getObfsPassword();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 12:
                KLPolicy p11 = this.policy;
                KLPolicyTransferOptions tranOptions10 = p11 != null ? p11.getTranOptions() : null;
                if (tranOptions10 != null) {
                    // Upload and download rates follow the positive-only rule, so an unset rate of
                    // 0 appears as an empty field.
                    int upMbps = tranOptions10.getUpMbps();
                    if (upMbps > 0) {
                        value = String.valueOf(upMbps);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 13:
                KLPolicy p12 = this.policy;
                KLPolicyTransferOptions tranOptions11 = p12 != null ? p12.getTranOptions() : null;
                if (tranOptions11 != null) {
                    int downMbps = tranOptions11.getDownMbps();
                    if (downMbps > 0) {
                        value = String.valueOf(downMbps);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 14:
                KLPolicy p13 = this.policy;
                if (p13 != null) {
                    // Host lives on the policy itself rather than in its transfer options, so only
                    // a non-null policy is needed.
                    value = p13.getHost();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 15:
                KLPolicy p14 = this.policy;
                // The method is read only when the policy type is one of the two types tested
                // here; any other type, or a null policy, leaves the field blank.
                if (!(p14 == null || (p14.getType() != KLPolicyType.WireGuard && p14.getType() != KLPolicyType.AmneziaWG))) {
                    value = p14.getMethod();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 16:
                KLPolicy p15 = this.policy;
                KLPolicyTransferOptions tranOptions12 = p15 != null ? p15.getTranOptions() : null;
                if (tranOptions12 != null) {
                    value = tranOptions12.getPeerPublicKey();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 17:
                KLPolicy p16 = this.policy;
                KLPolicyTransferOptions tranOptions13 = p16 != null ? p16.getTranOptions() : null;
                if (tranOptions13 != null) {
                    value = tranOptions13.getPresharedKey();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 18:
                KLPolicy p17 = this.policy;
                KLPolicyTransferOptions tranOptions14 = p17 != null ? p17.getTranOptions() : null;
                if (tranOptions14 != null) {
                    value = tranOptions14.getSelfIP();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 19:
                KLPolicy p18 = this.policy;
                KLPolicyTransferOptions tranOptions15 = p18 != null ? p18.getTranOptions() : null;
                if (tranOptions15 != null) {
                    value = tranOptions15.getSelfIPv6();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 20:
                KLPolicy p19 = this.policy;
                KLPolicyTransferOptions tranOptions16 = p19 != null ? p19.getTranOptions() : null;
                if (tranOptions16 != null) {
                    List<String> allowedIPs = tranOptions16.getAllowedIPs();
                    if (allowedIPs != null) {
                        // Allowed addresses are flattened the same way as fingerprints, with ", "
                        // between entries.
                        value = CollectionExtensions.joinToString(allowedIPs, ", ", null, null, null, 62);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 21:
                KLPolicy p20 = this.policy;
                if (p20 != null) {
                    // Read from the policy itself, not from its transfer options.
                    value = p20.getObfs_param();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 22:
                KLPolicy p21 = this.policy;
                KLPolicyTransferOptions tranOptions18 = p21 != null ? p21.getTranOptions() : null;
                if (tranOptions18 != null) {
                    // Keepalive interval here and keepalive count in the next branch are separate
                    // settings, each shown only when positive.
                    int keepalive = tranOptions18.getKeepalive();
                    if (keepalive > 0) {
                        value = String.valueOf(keepalive);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 23:
                KLPolicy p22 = this.policy;
                KLPolicyTransferOptions tranOptions19 = p22 != null ? p22.getTranOptions() : null;
                if (tranOptions19 != null) {
                    int keepaliveCount = tranOptions19.getKeepaliveCount();
                    if (keepaliveCount > 0) {
                        value = String.valueOf(keepaliveCount);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 24:
                KLPolicy p23 = this.policy;
                KLPolicyTransferOptions it2 = p23 != null ? p23.getTranOptions() : null;
                if (it2 != null) {
                    // An MTU of 0 or less is shown blank, so the field stays empty until a
                    // positive MTU is stored.
                    int mtu = it2.getWgMTU();
                    if (mtu > 0) {
                        value = String.valueOf(mtu);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 25:
                KLPolicy p24 = this.policy;
                KLPolicyTransferOptions tranOptions20 = p24 != null ? p24.getTranOptions() : null;
                if (tranOptions20 != null) {
                    // The reserved bits string is passed through unchanged, with null becoming the
                    // empty string.
                    value = tranOptions20.getReservedBits();
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 26:
                KLPolicy p25 = this.policy;
                if (p25 != null) {
                    // The port is on the policy itself; 0 or a negative port shows blank, while
                    // 443 becomes "443".
                    int port = p25.getPort();
                    if (port > 0) {
                        value = String.valueOf(port);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 27:
                KLPolicy p26 = this.policy;
                KLPolicyTransferOptions it3 = p26 != null ? p26.getTranOptions() : null;
                if (it3 != null) {
                    // getAwgJc here and getAwgJmin and getAwgJmax in the next two branches all
                    // follow the positive-only rule.
                    int awgJc = it3.getAwgJc();
                    if (awgJc > 0) {
                        value = String.valueOf(awgJc);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            case 28:
                KLPolicy p27 = this.policy;
                KLPolicyTransferOptions it4 = p27 != null ? p27.getTranOptions() : null;
                if (it4 != null) {
                    int awgJmin = it4.getAwgJmin();
                    if (awgJmin > 0) {
                        value = String.valueOf(awgJmin);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
            default:
                // Reached by option 29 and by any index outside 0 to 28, so an out-of-range option
                // returns the getAwgJmax value without any error.
                KLPolicy p28 = this.policy;
                KLPolicyTransferOptions it5 = p28 != null ? p28.getTranOptions() : null;
                if (it5 != null) {
                    int awgJmax = it5.getAwgJmax();
                    if (awgJmax > 0) {
                        value = String.valueOf(awgJmax);
                    }
                }
                return ComposerUtils.stateOf(value != null ? value : empty);
        }
    }
}
