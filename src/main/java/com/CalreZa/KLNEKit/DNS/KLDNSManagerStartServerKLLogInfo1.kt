/*
 * Reads KLDNSManager.host and port when invoked, not when constructed.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerStartServerKLLogInfo1 : () -> String {
                override fun invoke(): String = "Local DNS port: ${KLDNSManager.host}:${KLDNSManager.port}"
            }
