/*
 * Reports an upstream being passed over. consecutiveFailures and holdBack are read from health
 * when invoke runs, and holdBack is converted with toInt before the seconds suffix.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerUpstreamDidFailLockedKLLogNotify1(private val source: String, private val health: KLDNSManager.KLDNSUpstreamHealth) : () -> String {
            override fun invoke(): String =
                "DNS upstream "+KLLogManager.boundedString(source, 160)+" has not answered ${health.consecutiveFailures} question(s) in a row; passing it over for " +
health.holdBack.toInt()+"s"
        }
