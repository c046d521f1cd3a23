package com.CalreZa.KLNEKit.DNS

/**
 * Reading aname or ofDomain before assignment throws UninitializedPropertyAccessException. atype
 * and aclass start at -1, which is outside the 16-bit range of real codes.
 */
class KLDNSAnswer {
    lateinit var aname: String       // record owner name
    lateinit var ofDomain: String    // name being resolved for
    var atype: Int = -1              // answer type (A/AAAA/SOA/...)
    var aclass: Int = -1             // answer class
    var ttl: Int = 60                // time-to-live (s)
    var data: String? = null         // presentation-format data
    var soaMinimum: Int? = null      // SOA minimum field
    var soaUncompressedRData: ByteArray? = null  // SOA rdata with embedded names uncompressed
    var rdLength: Int = 0            // rdata length
    var dataLen: Int = 0             // raw rdata length
    var rawRData: ByteArray? = null  // raw rdata bytes as received
}
