/*
 * Supplies one editor value from a possibly null proxy policy, picking the field by a type code
 * fixed at construction. Each branch guards the policy and its transfer options against null,
 * turns missing strings into an empty string and missing flags into false, and passes the result
 * to b_2.u. The numeric AWG counts are converted to decimal text, with non-positive counts hidden.
 * The secret branch chooses between the MASQUE token and the password according to the policy
 * type.
 */
package app.settings;

import ci.a_2;
import com.CalreZa.KLNEKit.Configurations.KLPolicy;
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;
import com.CalreZa.KLNEKit.Configurations.KLPolicyType;
import ki.n_2;
import u0.b_2;

public final class TransferOptionSupplier implements a_2 {
    /**
     * Selects the branch in invoke: 0 to 28 each map to one field, and any other value, including
     * negatives, returns the gRPC multi-mode flag.
     */
    public final int type;
    /**
     * Policy read on each call; it may be null, in which case every branch returns its empty or
     * false default.
     */
    public final KLPolicy policy;

    public TransferOptionSupplier(KLPolicy policy, int type) {
        this.type = type;
        this.policy = policy;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // zero or negative counts are shown as an empty field
                        int awgJc = tranOptions.getAwgJc();
                        if (awgJc > 0) {
                            // A positive count is rendered in base ten, e.g. a stored 5 becomes
                            // "5".
                            value = Integer.toString(awgJc);
                        }
                    }
                }
                // This null-to-empty step catches a null policy, null options or a non-positive
                // count alike, since value stays null in all three.
                return b_2.u(value == null ? "" : value);
            }
            case 1: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Jmin, Jmax and the S1 to S4 sizes repeat the count branch exactly,
                        // including the rule for non-positive values; for instance a Jmin of 40
                        // gives "40".
                        int awgJmin = tranOptions.getAwgJmin();
                        if (awgJmin > 0) {
                            value = Integer.toString(awgJmin);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 2: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgJmax = tranOptions.getAwgJmax();
                        if (awgJmax > 0) {
                            value = Integer.toString(awgJmax);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 3: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgS1 = tranOptions.getAwgS1();
                        if (awgS1 > 0) {
                            value = Integer.toString(awgS1);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 4: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgS2 = tranOptions.getAwgS2();
                        if (awgS2 > 0) {
                            value = Integer.toString(awgS2);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 5: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        int awgS3 = tranOptions.getAwgS3();
                        if (awgS3 > 0) {
                            value = Integer.toString(awgS3);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 6: {
                KLPolicy policy = this.policy;
                // Username is read from the policy itself rather than its transfer options, so
                // only a null policy or a null username produces an empty string.
                String username = null;
                if (policy != null) {
                    username = policy.getUsername();
                }
                return b_2.u(username == null ? "" : username);
            }
            case 7: {
                KLPolicy policy = this.policy;
                String value = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Code 7 is S4, placed between username and the header fields; the
                        // numbering is not in field order, so check the case label rather than the
                        // position before adding codes.
                        int awgS4 = tranOptions.getAwgS4();
                        if (awgS4 > 0) {
                            value = Integer.toString(awgS4);
                        }
                    }
                }
                return b_2.u(value == null ? "" : value);
            }
            case 8: {
                KLPolicy policy = this.policy;
                String awgH1 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // The H1 to H4 header values and the I1 to I5 values are strings passed on
                        // as stored, with no positivity check; only null becomes an empty string.
                        awgH1 = tranOptions.getAwgH1();
                    }
                }
                return b_2.u(awgH1 == null ? "" : awgH1);
            }
            case 9: {
                KLPolicy policy = this.policy;
                String awgH2 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        awgH2 = tranOptions.getAwgH2();
                    }
                }
                return b_2.u(awgH2 == null ? "" : awgH2);
            }
            case 10: {
                KLPolicy policy = this.policy;
                String awgH3 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // H3 follows the same rule; none of the header strings are trimmed or
                        // checked before being passed on.
                        awgH3 = tranOptions.getAwgH3();
                    }
                }
                return b_2.u(awgH3 == null ? "" : awgH3);
            }
            case 11: {
                KLPolicy policy = this.policy;
                boolean xtls = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Code 11 passes a boolean to b_2.u between string-valued codes, so the
                        // codes in this range do not all produce text.
                        xtls = tranOptions.getXtls();
                    }
                }
                return b_2.u(xtls);
            }
            case 12: {
                KLPolicy policy = this.policy;
                String awgH4 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // H4 sits at code 12, after the XTLS flag, not next to H1 to H3.
                        awgH4 = tranOptions.getAwgH4();
                    }
                }
                return b_2.u(awgH4 == null ? "" : awgH4);
            }
            case 13: {
                KLPolicy policy = this.policy;
                String awgI1 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Codes 13 to 17 map in order to I1 through I5.
                        awgI1 = tranOptions.getAwgI1();
                    }
                }
                return b_2.u(awgI1 == null ? "" : awgI1);
            }
            case 14: {
                KLPolicy policy = this.policy;
                String awgI2 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        awgI2 = tranOptions.getAwgI2();
                    }
                }
                return b_2.u(awgI2 == null ? "" : awgI2);
            }
            case 15: {
                KLPolicy policy = this.policy;
                String awgI3 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        awgI3 = tranOptions.getAwgI3();
                    }
                }
                return b_2.u(awgI3 == null ? "" : awgI3);
            }
            case 16: {
                KLPolicy policy = this.policy;
                String awgI4 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        awgI4 = tranOptions.getAwgI4();
                    }
                }
                return b_2.u(awgI4 == null ? "" : awgI4);
            }
            case 17: {
                KLPolicy policy = this.policy;
                String awgI5 = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        awgI5 = tranOptions.getAwgI5();
                    }
                }
                return b_2.u(awgI5 == null ? "" : awgI5);
            }
            case 18: {
                KLPolicy policy = this.policy;
                String secret = null;
                // The type check also covers a null policy, since its null type never equals
                // MASQUE, so the MASQUE branch can dereference policy without a guard.
                if ((policy != null ? policy.getType() : null) == KLPolicyType.MASQUE) {
                    // MASQUE uses its token, falling back to the password when the token is blank
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    // With MASQUE but no transfer options the result is an empty string, and the
                    // password is not consulted.
                    secret = tranOptions != null ? tranOptions.getMasqueToken() : "";
                    // The password fallback runs only when options exist and n_2.O returns true
                    // for the token, per the blank check above; a non-blank token is kept and the
                    // password is ignored.
                    if (tranOptions != null && n_2.O(secret)) {
                        secret = policy.getPassword();
                    }
                } else {
                    // Every non-MASQUE type reads the password directly, with a null policy or a
                    // null password mapped to an empty string.
                    if (policy != null) {
                        secret = policy.getPassword();
                    }
                    // This null check belongs only to the non-MASQUE path; when the MASQUE
                    // fallback is taken, the password getter's value is returned unchanged.
                    if (secret == null) {
                        secret = "";
                    }
                }
                // The chosen secret, token or password, is the only value in this class that
                // depends on the policy type.
                return b_2.u(secret);
            }
            case 19: {
                KLPolicy policy = this.policy;
                // Code 19 and code 25 both return the fingerprint from the transfer options, so
                // either code yields the same string for a given policy.
                String fingerprint = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        fingerprint = tranOptions.getFingerprint();
                    }
                }
                return b_2.u(fingerprint == null ? "" : fingerprint);
            }
            case 20: {
                KLPolicy policy = this.policy;
                // The reality flag defaults to false; the public key, SNI, short ID and server
                // name follow at codes 21 to 24 and the spider path at 26, all with null-to-empty
                // handling.
                boolean reality = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        reality = tranOptions.getReality();
                    }
                }
                return b_2.u(reality);
            }
            case 21: {
                KLPolicy policy = this.policy;
                String publicKey = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // The public key is returned as stored; like the other strings, it is not
                        // trimmed.
                        publicKey = tranOptions.getPublicKey();
                    }
                }
                return b_2.u(publicKey == null ? "" : publicKey);
            }
            case 22: {
                KLPolicy policy = this.policy;
                String sni = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        sni = tranOptions.getSni();
                    }
                }
                return b_2.u(sni == null ? "" : sni);
            }
            case 23: {
                KLPolicy policy = this.policy;
                String shortId = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        shortId = tranOptions.getShortId();
                    }
                }
                return b_2.u(shortId == null ? "" : shortId);
            }
            case 24: {
                KLPolicy policy = this.policy;
                String serverName = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // Server name is a separate field from the SNI at code 22, and each is
                        // read from its own getter.
                        serverName = tranOptions.getServerName();
                    }
                }
                return b_2.u(serverName == null ? "" : serverName);
            }
            case 25: {
                KLPolicy policy = this.policy;
                String fingerprint = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        fingerprint = tranOptions.getFingerprint();
                    }
                }
                return b_2.u(fingerprint == null ? "" : fingerprint);
            }
            case 26: {
                KLPolicy policy = this.policy;
                String spiderX = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // The spider path at 26 follows the same null-to-empty rule.
                        spiderX = tranOptions.getSpiderX();
                    }
                }
                return b_2.u(spiderX == null ? "" : spiderX);
            }
            case 27: {
                KLPolicy policy = this.policy;
                // The gRPC enable flag at 27, the service name at 28 and the multi-mode flag in
                // the default branch use the same null guards as the other fields.
                boolean grpcEnable = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        grpcEnable = tranOptions.getGrpcEnable();
                    }
                }
                return b_2.u(grpcEnable);
            }
            case 28: {
                KLPolicy policy = this.policy;
                String grpcServiceName = null;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        // A null service name or a missing options object yields an empty string.
                        grpcServiceName = tranOptions.getGrpcServiceName();
                    }
                }
                return b_2.u(grpcServiceName == null ? "" : grpcServiceName);
            }
            default: {
                KLPolicy policy = this.policy;
                // Because this is the default branch, an out-of-range code such as 29 or -1 also
                // returns the multi-mode flag rather than failing.
                boolean grpcMultiMode = false;
                if (policy != null) {
                    KLPolicyTransferOptions tranOptions = policy.getTranOptions();
                    if (tranOptions != null) {
                        grpcMultiMode = tranOptions.getGrpcMultiMode();
                    }
                }
                // The result is passed to b_2.u as a boolean, as for the other flag codes 11, 20
                // and 27.
                return b_2.u(grpcMultiMode);
            }
        }
    }

}
