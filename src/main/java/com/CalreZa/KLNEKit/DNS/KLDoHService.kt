/*
 * Lists DNS-over-HTTPS providers, each with a display name, a short key, and endpoints stored as
 * host and path without a scheme.
 */
package com.CalreZa.KLNEKit.DNS

/**
 * jsonApi defaults to wireApi, so only Google has a separate JSON endpoint.
 */
public enum class KLDoHService(public val sName: String, public val service: String, public val wireApi: String, public val jsonApi: String = wireApi) {
    KLDoHServiceCloudFlare("CloudFlare", "cloudflare", "cloudflare-dns.com/dns-query"),
    KLDoHService1111("1.1.1.1", "1111", "1.1.1.1/dns-query"),
    KLDoHServiceGoogle("Google", "google", "dns.google/dns-query", "dns.google/resolve"),
    KLDoHServiceSecureDNS("SecureDNS", "securedns", "doh.securedns.eu/dns-query"),
    KLDoHServiceDNSSB("DNS.SB", "dnssb", "doh.dns.sb/dns-query")
}
