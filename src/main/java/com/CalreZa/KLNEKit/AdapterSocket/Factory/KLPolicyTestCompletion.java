/*
 * Callback contract that receives one KLPolicyTestResult when completion is signalled.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public interface KLPolicyTestCompletion {
    void complete(KLPolicyTestResult result);
}
