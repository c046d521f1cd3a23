package com.CalreZa.KLNEKit.Configurations.Rules

class KLSubnetPolicyEntry(val selector : KLNetworkSelector, val policyName : String){
    val dictionaryKey : String

    init{
        var key = selector.text
        /* Quote plain SSID keys that would otherwise parse as a different selector. */
        if(selector.kind == KLSSIDSelectorKind.SSID && !selector.prefixed && key.isNotEmpty()){
            val parsed = KLNetworkSelector.parse(key)
            if(parsed == null || parsed.kind != KLSSIDSelectorKind.SSID || parsed.prefixed){ key = "\"$key\"" }
        }
        dictionaryKey = key
    }
}
