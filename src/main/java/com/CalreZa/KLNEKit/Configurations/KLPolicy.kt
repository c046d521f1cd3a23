/*
 * Parses one policy line of a configuration, "name = type, fields, key=value options", into a
 * KLPolicy, checks it against the rules of its type and writes it back out as a line. The init
 * block reads the name, splits the rest on commas outside quotes and dispatches on the lowercased
 * type token. Each branch fills some of host, port, username, password, method and the obfs and
 * protocol fields, and hands other options to tranOptions. A refused line sets error and throws
 * KLPolicyParseException; some problems only set an advisory error and let the parse finish.
 * render and renderLine go the other way, using the quoting helpers at the end of the file and a
 * thread-local note that reports values no line can carry.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMonoAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMonoLiteAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopping
import com.CalreZa.KLNEKit.Configurations.Import.KLShareLinkImporter
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHHostKeyPin
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.regex.Pattern

/**
 * Constructing a KLPolicy runs the whole parse, so an instance exists only for a line that was
 * accepted, possibly with an advisory error. Each refusal in the branches sets error to the reason
 * before it throws KLPolicyParseException. The three parameters pass unchanged to KLLine.
 */
class KLPolicy(lineNum: Int = 0, oriString: String, noComment: Boolean = false) : KLLine(
    lineNum,
    oriString,
    noComment,
) {

    /**
     * For a line with no place in a file: the line number is -1 and noComment is false.
     */
    constructor(oriString: String) : this(-1, oriString, false)

    /**
     * Re-reads an already split KLLine as a policy, keeping its line number, its text and its
     * noComment flag.
     */
    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    @Volatile
    private var saidUnwritableValue = false

    /**
     * Stays Direct until a branch sets it. The tailscale branch and the unknown-type branch throw
     * without setting it, and a SCHEME share link takes the imported policy's type.
     */
    var type: KLPolicyType = KLPolicyType.Direct
    /**
     * Set from the text before the first '=', with one pair of surrounding quotes removed. The
     * custom branch overwrites it with the spaceless form, and adoptPolicyFields never changes it.
     */
    var name: String = String()
    var host: String = String()
    var username: String = String()
    /**
     * Holds more than a password: the VMess and VLESS id, the WireGuard private key, the Hysteria2
     * auth, the MASQUE token, and for mono and monolite both keys joined as "server-psk:user-psk".
     */
    var password: String = String()
    /**
     * Holds the cipher for SS, SSR and the mono types, the VMess encrypt-method, and the WireGuard
     * or AmneziaWG section-name; renderLine writes the section-name in place of the host and the
     * key.
     */
    var method: String = String()
    var protocol: String = String()
    var protocol_param: String = String()
    var obfs: String = String()
    var obfs_param: String = String()
    /**
     * Stays 0 until a branch reads a port. serverPortFromField accepts only 1-65535, but a
     * WireGuard line written with only a section-name leaves the port at 0.
     */
    var port: Int = 0

    /**
     * Branches keep some values in the fields above and pass options to this object through
     * setWithConfig or by setting its properties. adoptPolicyFields replaces this instance with
     * the imported policy's own.
     */
    var tranOptions: KLPolicyTransferOptions = KLPolicyTransferOptions()

    init {
        /* A policy line is "name = type, fields..., key=value options". */
        val simpleParse = string.split("=", limit = 2)
        if (simpleParse.size != 2) {
            error = "Policy illegal"
            throw KLPolicyParseException(error)
        }

        // The name comes from oriString, trimmed, and falls back to the first part of string only
        // when that is empty. For "Proxy A = ss, ..." the name is Proxy A, and
        // kLPolicyUnquotedName turns a quoted "A, B" into A, B.
        val n = oriString.split("=", limit = 2)[0].trim()
        val ni = if (n.isEmpty()) simpleParse[0].trim() else n
        this.name = kLPolicyUnquotedName(ni)

        val parse = simpleParse[1]
            .splitConfigList()
        if (parse.isEmpty()) {
            error = "Policy illegal"
            throw KLPolicyParseException(error)
        }
        // Lowercased, so "SS", "Ss" and "ss" pick the same branch; the direct/reject branch
        // compares this same value.
        val typeName = parse[0].lowercase()
        when (typeName) {
            "ss" -> {
                this.type = KLPolicyType.SS
                // With fewer than three fields there is no host and port, whichever form the rest
                // of the line uses.
                if (parse.size < 3) {
                    error = "SS policy parser fail: expected at least 5 fields " +
                        "(type,host,port,method,password), got ${parse.size}"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                /* The named form gives encrypt-method= and password= instead of two plain fields. */
                val isExperimental = (parse.size >= 4 && parse[3].kLPolicyFieldIsNamedOption())
                if (!isExperimental && parse.size < 5) {
                    error = "SS policy parser fail: expected at least 5 fields " +
                        "(type,host,port,method,password), got ${parse.size}"
                    throw KLPolicyParseException(error)
                }
                var index = 3
                if (isExperimental) {
                    index = 3
                } else {
                    this.method = parse[3]
                    this.password = parse[4]
                    index = 5
                }

                // Fields without '=' are skipped; each key=value field is split at its first '=',
                // so the value may itself hold more '='.
                while (index < parse.size) {
                    val substring = parse[index]
                    if (substring.contains("=")) {
                        val keyValue = substring.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else {
                            // Keys are lowercased before matching. The encrypt-method and obfs
                            // values are lowercased too, while password, path and the obfs host
                            // keep their case. path is renamed ws-path, and the four obfs-host
                            // spellings all land in obfs_param.
                            when (keyValue[0].lowercase()) {
                                "plugin" -> {
                                    // plugin=none is dropped; any other plugin value reaches
                                    // tranOptions as written.
                                    if (keyValue[1].lowercase() != "none") {
                                        tranOptions.setWithConfig(keyValue)
                                    }
                                }
                                "encrypt-method" -> this.method = keyValue[1].lowercase()
                                "password" -> this.password = keyValue[1]
                                "path" -> tranOptions.setWithConfig(listOf("ws-path", keyValue[1]))
                                "obfs" -> this.obfs = keyValue[1].lowercase()
                                "obfs-host", "obfsparam", "obfs-param", "obfs_param" -> this.obfs_param = keyValue[1]
                                else -> {
                                    tranOptions.setWithConfig(keyValue)
                                }
                            }
                        }
                    }
                    index += 1
                }

                // After the loop the named form must have given both values; the plain form
                // already has them from fields 3 and 4.
                if (isExperimental && (this.method.isEmpty() || this.password.isEmpty())) {
                    error = "SS policy parser fail: named form requires encrypt-method and password"
                    throw KLPolicyParseException(error)
                }

                // A shadow-tls password with a version other than 0 or 3 is refused; without a
                // shadow-tls password the version is not checked at all.
                if (tranOptions.shadowTLSPassword.isNotEmpty() &&
                    tranOptions.shadowTLSVersion != 0 &&
                    tranOptions.shadowTLSVersion != 3
                ) {
                    error = "SS policy parser fail: shadow-tls-version=${tranOptions.shadowTLSVersion} " +
                        "is not supported (ShadowTLS v3 only)"
                    throw KLPolicyParseException(error)
                }

                /* obfs=websocket is the v2ray-plugin WebSocket transport; the obfs host becomes its Host header. */
                if (this.obfs == "websocket" || this.obfs == "ws") {
                    // Example: "obfs=websocket, obfs-host=H" turns on ws and adds a Host header of
                    // H, unless ws-headers already named Host in any letter case.
                    tranOptions.setWithConfig(listOf("ws", "true"))
                    if (this.obfs_param.isNotEmpty() &&
                        tranOptions.wsHeader.keys.none { it.equals("Host", ignoreCase = true) }
                    ) {
                        tranOptions.wsHeader = tranOptions.wsHeader + ("Host" to this.obfs_param)
                    }
                    // obfs and obfs_param are cleared so that the checks below, the 2022 check at
                    // the end of init and renderLine no longer see them.
                    this.obfs = ""
                    this.obfs_param = ""
                }

                /* With WebSocket active the obfs= string is not read. */
                if (tranOptions.wsEnable) {
                    // With ws on, from either spelling, a remaining obfs such as http is recorded
                    // as an unsupported option rather than refused.
                    if (this.obfs.isNotEmpty()) tranOptions.recordUnsupportedOptionKey("obfs")
                } else if (this.obfs.isNotEmpty() && this.obfs !in KLPolicyShadowsocksObfsValues) {
                    // An obfs outside http, tls and none sets an advisory error: error is set and
                    // errorIsAdvisory marks it, but nothing is thrown, so the policy is kept.
                    error = "Shadowsocks over WebSocket (the v2ray-plugin transport) is written ws=true, " +
                        "with ws-path= and ws-headers=; obfs=${this.obfs} is not read, so this policy " +
                        "would connect as plain Shadowsocks"
                    this.errorIsAdvisory = true
                    // The same guard is used throughout the file: the warning is logged only when
                    // Warning is within the file log level and the log section mask is not None.
                    // The message is passed as a lambda.
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "SS policy asks for obfs=${this.obfs}; " +
                                "Shadowsocks over WebSocket is written ws=true"
                        }, KLLogLevel.Warning)
                    }
                } else if (tranOptions.tls) {
                    /* tls=true applies only to the WebSocket transport. */
                    error = "Shadowsocks tls=true only applies with ws=true " +
                        "(the v2ray-plugin transport); this policy connects without TLS"
                    // tls=true without ws is also only advisory; this branch is reached only when
                    // ws is off and obfs is empty or one of http, tls and none.
                    this.errorIsAdvisory = true
                }
            }
            "custom" -> {
                /* Spaces and a trailing module URL are dropped before the line is read. */
                val content = KLLine.contentStringOf(oriString).replace(" ", "")
                string = Pattern.compile(",https?://.*\\.module").matcher(content).replaceAll("")
                val nameParse = string.split("=", limit = 2)
                if (nameParse.size != 2) {
                    error = "Policy illegal"
                    throw KLPolicyParseException(error)
                }
                // Overwrites the name set above with the text before '=' as it stands after the
                // spaces were removed; no quotes are taken off here.
                this.name = nameParse[0]
                // fields[0] is "name=custom", so host, port, username and password sit at
                // positions 1 to 4, and five fields are the minimum.
                val fields = string.splitConfigList()
                if (fields.size < 5) {
                    error = "CUSTOM policy parser fail"
                    throw KLPolicyParseException(error)
                }
                // A custom line becomes an SS policy. Field 3 goes to username, not method, and
                // the obfs and obfs_param keys are matched case-sensitively.
                this.type = KLPolicyType.SS
                this.host = fields[1]
                this.port = serverPortFromField(fields[2])
                this.username = fields[3]
                this.password = fields[4]
                for (i in 5 until fields.size) {
                    val token = fields[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else if (keyValue[0] == "obfs") {
                            this.obfs = keyValue[1]
                        } else if (keyValue[0] == "obfs_param") {
                            this.obfs_param = keyValue[1]
                        } else {
                            tranOptions.setWithConfig(keyValue)
                        }
                    }
                }
            }
            "direct", "reject" -> {
                // typeName is already lowercase here, so "DIRECT" and "direct" both give Direct.
                this.type = if (typeName == "direct") KLPolicyType.Direct else KLPolicyType.Reject
                /* DIRECT and REJECT take no options; any given one is recorded as unsupported. */
                for (i in 1 until parse.size) {
                    val keyValue = parse[i].split("=", limit = 2)
                    // Each extra field is recorded by its lowercased key, or in whole when it has
                    // no '='; for "direct, tfo=true" the key tfo is recorded.
                    tranOptions.recordUnsupportedOptionKey(
                        (if (keyValue.size == 2) keyValue[0] else parse[i]).lowercase()
                    )
                }
            }
            "http" -> {
                this.type = KLPolicyType.HTTP
                // Host and port are required; the username and password are optional and are read
                // by defaultParser.
                if (parse.size < 3) {
                    error = "HTTP policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.defaultParser(parse)
            }
            "https", "h2-connect", "h2connect" -> {
                // Both spellings of h2-connect give the same HTTPS type. Only the h2Connect flag
                // tells them apart, and renderLine and typeString read it back.
                val https = parse[0].lowercase() == "https"
                val connect = !https
                this.type = KLPolicyType.HTTPS
                if (parse.size < 3) {
                    error = if (https) "HTTPS policy parser fail" else "H2-CONNECT policy parser fail"
                    throw KLPolicyParseException(error)
                }
                // defaultParser runs first, so tls is forced true afterwards whatever the line
                // said, and h2Connect is set from the token.
                this.defaultParser(parse)
                /* h2-connect is HTTPS with CONNECT carried over HTTP/2. */
                this.tranOptions.tls = true
                this.tranOptions.h2Connect = connect
            }
            "socks5" -> {
                this.type = KLPolicyType.SOCKS
                if (parse.size < 3) {
                    error = "Socks5 policy parser fail"
                    throw KLPolicyParseException(error)
                }
                // Same shape as HTTP: host, port, then an optional username and password, either
                // positional or named.
                this.defaultParser(parse)
            }
            "socks5-tls" -> {
                this.type = KLPolicyType.SOCKSTLS
                if (parse.size < 3) {
                    error = "Socks5-TLS policy parser fail"
                    throw KLPolicyParseException(error)
                }
                // SOCKS5 TLS reads its fields the same way; this branch does not force tls.
                this.defaultParser(parse)
            }
            "ssr" -> {
                this.type = KLPolicyType.SSR
                // Five fields are mandatory: type, host, port, method and password, all of them
                // positional.
                if (parse.size < 5) {
                    error = "SSR policy parser fail"
                    throw KLPolicyParseException(error)
                }
                // mandatory
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                this.method = parse[3]
                this.password = parse[4]

                for (i in 5 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else {
                            val normalizedKey = keyValue[0].lowercase()
                            // The obfs and protocol values are lowercased and their params keep
                            // their case; any other key reaches tranOptions.
                            when (normalizedKey) {
                                "obfs" -> this.obfs = keyValue[1].lowercase()
                                "protocol" -> this.protocol = keyValue[1].lowercase()
                                "obfs_param" -> this.obfs_param = keyValue[1]
                                "protocol_param" -> this.protocol_param = keyValue[1]
                                else -> {
                                    tranOptions.setWithConfig(keyValue)
                                }
                            }
                        }
                    }
                }
            }
            "trojan" -> {
                this.type = KLPolicyType.Trojan
                if (parse.size < 3) {
                    error = "Trojan policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else {
                            // The password key is matched exactly as written, so only a lowercase
                            // "password" is kept here. Any other key is offered first to
                            // kLPolicyApplyShadowrocketWebSocketOption and reaches setWithConfig
                            // only when that returns false.
                            when (keyValue[0]) {
                                "password" -> this.password = keyValue[1]
                                /* Shadowrocket's WebSocket spelling is read first. */
                                else -> if (
                                    !kLPolicyApplyShadowrocketWebSocketOption(keyValue[0], keyValue[1], this.tranOptions)
                                ) {
                                    this.tranOptions.setWithConfig(keyValue)
                                }
                            }
                        }
                    }
                }
                // The password is required, and it can only come from a password= field.
                if (this.password.isEmpty()) {
                    error = "Trojan policy with no password"
                    throw KLPolicyParseException(error)
                }
                // Runs after the option loop so that it sees the final transport options; it can
                // refuse the line or, for VLESS only, drop the vision flow.
                requireUsableTransportOptions()
                tranOptions.recordMuxRefused()
            }
            "vmess" -> {
                this.type = KLPolicyType.VMess
                if (parse.size < 3) {
                    error = "VMess policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else {
                            // uuid, username and password are all read as the VMess id and kept in
                            // password; encrypt-method keeps its case.
                            when (keyValue[0].lowercase()) {
                                "uuid", "username", "password" -> this.password = keyValue[1]
                                "encrypt-method" -> this.method = keyValue[1]
                                else -> if (!kLPolicyApplyShadowrocketWebSocketOption(
                                        keyValue[0], keyValue[1], this.tranOptions
                                    )
                                ) {
                                    this.tranOptions.setWithConfig(keyValue)
                                }
                            }
                        }
                    }
                }
                // Refused without an id; unlike TUIC, the id's format is not checked here.
                if (this.password.isEmpty()) {
                    error = "VMess policy with no UUID"
                    throw KLPolicyParseException(error)
                }
                requireUsableTransportOptions()
                tranOptions.recordMuxRefused()
            }
            "vless" -> {
                this.type = KLPolicyType.VLESS
                // Four fields are required, though the id itself may be in any field after the
                // port.
                if (parse.size < 4) {
                    error = "VLESS policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Policy parser error, bad parameter"
                        } else {
                            // Unlike the other branches, uuid and password are not consumed here:
                            // after being kept in password they are still offered to the WebSocket
                            // reader and to setWithConfig.
                            if (keyValue[0].lowercase() == "uuid" || keyValue[0].lowercase() == "password") {
                                this.password = keyValue[1]
                            }
                            if (!kLPolicyApplyShadowrocketWebSocketOption(
                                    keyValue[0], keyValue[1], this.tranOptions
                                )
                            ) {
                                this.tranOptions.setWithConfig(keyValue)
                            }
                        }
                    }
                }
                if (this.password.isEmpty()) {
                    error = "VLESS policy with no UUID"
                    throw KLPolicyParseException(error)
                }
                requireUsableTransportOptions()
                tranOptions.recordMuxRefused()
            }
            "ssh" -> {
                this.type = KLPolicyType.SSH
                if (parse.size < 4) {
                    error = "SSH policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                var startIndex = 3
                // The fourth field is the username unless it is a named option, as in "ssh, h, 22,
                // username=u"; in that case the options start at field 3.
                if (!parse[3].kLPolicyFieldIsNamedOption()) {
                    this.username = parse[3]
                    startIndex = 4
                }

                var index = startIndex
                while (index < parse.size) {
                    // Positional fields after the username are skipped.
                    if (!parse[index].contains("=")) {
                        index += 1
                        continue
                    }
                    val sub = parse[index].split("=", limit = 2)
                    if (sub.size != 2) {
                        error = "Policy parser error, bad parameter"
                    } else {
                        val normalizedKey = sub[0].lowercase()
                        // private-key has its spaces removed before it reaches tranOptions;
                        // username and password are kept on the policy and not passed on.
                        when (normalizedKey) {
                            "username" -> this.username = sub[1]
                            "password" -> this.password = sub[1]
                            "private-key" -> tranOptions.setWithConfig(listOf(sub[0], sub[1].replace(" ", "")))
                            "server-fingerprint" -> {
                                /* The fields up to the next named option are further
                                   fingerprint entries; each comma-separated entry is kept
                                   on its own. */
                                val raw = mutableListOf(sub[1])
                                // splitConfigList already split an unquoted fingerprint list at
                                // its commas, so this loop takes back the following fields until
                                // the next named option, moving index along. The outer index += 1
                                // then steps past the last field taken. For example
                                // "server-fingerprint=A, B, tfo=true" gathers A and B.
                                while (index + 1 < parse.size &&
                                    !parse[index + 1].kLPolicyFieldIsNamedOption()
                                ) {
                                    index += 1
                                    raw.add(parse[index])
                                }
                                val kept = mutableListOf<String>()
                                var usable = 0
                                for (field in raw) {
                                    // A quoted list keeps its commas, so each field is split again
                                    // here; entries that normalize to empty are dropped.
                                    for (entry in field.split(",")) {
                                        val shape = KLSSHHostKeyPin.normalizedEntry(entry)
                                        if (shape.isEmpty()) continue
                                        kept.add(shape)
                                        // Only entries for which pinnedDigest returns a digest
                                        // count as usable. The others are still kept in the list
                                        // and are logged with the reason pinnedDigest gave.
                                        val pinned = KLSSHHostKeyPin.pinnedDigest(shape)
                                        if (pinned.digest != null) {
                                            usable += 1
                                        } else {
                                            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                                                KLLogManager.logSection != KLLogSection.None.mask
                                            ) {
                                                KLLogManager.logFromCaller({
                                                    "SSH policy ${this.name}: " +
                                                        "server-fingerprint entry ignored, " +
                                                        pinned.reason +
                                                        ": $shape"
                                                }, KLLogLevel.Warning)
                                            }
                                        }
                                    }
                                }
                                // With no usable entry, the list is stored anyway and a warning is
                                // logged; the line itself is not refused.
                                if (usable == 0) {
                                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                                        KLLogManager.logSection != KLLogSection.None.mask
                                    ) {
                                        KLLogManager.logFromCaller({
                                            "SSH policy ${this.name}: server-fingerprint has no " +
                                                "usable entry; every connection through it will " +
                                                "be refused"
                                        }, KLLogLevel.Warning)
                                    }
                                }
                                tranOptions.setServerFingerprints(kept)
                            }
                            else -> {
                                tranOptions.setWithConfig(sub)
                            }
                        }
                    }
                    index += 1
                }
                // The username is required, whether it came from field 3 or from username=.
                if (this.username.isEmpty()) {
                    error = "SSH policy requires a username"
                    throw KLPolicyParseException(error)
                }
            }
            "tuic-v5", "tuic" -> {
                this.type = KLPolicyType.TUIC
                // Four fields are required: type, host, port and at least one more.
                if (parse.size < 4) {
                    error = "TUIC policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "TUIC Policy parser error, bad parameter"
                        } else {
                            // uuid or user goes to username and password to password; every key,
                            // these included, is also passed to setWithConfig.
                            when (keyValue[0].lowercase()) {
                                "uuid", "user" -> this.username = keyValue[1]
                                "password" -> this.password = keyValue[1]
                            }
                            tranOptions.setWithConfig(keyValue)
                        }
                    }
                }
                if (this.username.isEmpty() || this.password.isEmpty()) {
                    error = "TUIC policy requires uuid and password"
                    throw KLPolicyParseException(error)
                }
                // The uuid must parse with java.util.UUID.fromString; the password has no format
                // check.
                validateUUID(this.username, "TUIC")
            }
            "wireguard", "amneziawg", "awg" -> {
                // Only the exact token wireguard gives WireGuard; amneziawg and awg both give
                // AmneziaWG. There is no minimum field count, so a section-name alone is enough.
                this.type = if (parse[0].lowercase() == "wireguard")
                    KLPolicyType.WireGuard else KLPolicyType.AmneziaWG
                val typeHint = if (this.type == KLPolicyType.AmneziaWG) "AmneziaWG" else "WireGuard"
                // Fields 1 and 2 may be a plain host and port. The named server= and port= set the
                // same fields, and whichever of them comes later wins.
                for (i in 1 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "$typeHint Policy parser error, bad parameter"
                        } else {
                            when (keyValue[0].lowercase()) {
                                "server" -> {
                                    this.host = keyValue[1]
                                }
                                "port" -> {
                                    this.port = serverPortFromField(keyValue[1])
                                }
                                "section-name" -> {
                                    this.method = keyValue[1]
                                }
                                "private-key" -> {
                                    this.password = keyValue[1]
                                }
                            }
                            // ip is passed on as self-ip. Every other key, including those kept in
                            // fields above, reaches setWithConfig under its own name.
                            if (keyValue[0].lowercase() == "ip") {
                                tranOptions.setWithConfig(listOf("self-ip", keyValue[1]))
                            } else {
                                tranOptions.setWithConfig(keyValue)
                                /* Marks reserved-in-mac as given on the policy line itself. */
                                if (keyValue[0].trim().lowercase() == "reserved-in-mac") {
                                    tranOptions.reservedInMacOnPolicyLine = true
                                }
                            }
                        }
                    } else {
                        // A plain field at position 3 or later is ignored.
                        if (i == 1) {
                            this.host = token
                        } else if (i == 2) {
                            this.port = serverPortFromField(token)
                        }
                    }
                }
                // A section-name satisfies both checks. Without one, a private key and
                // tranOptions.peerPublicKey are both required. "wireguard, section-name=W" passes,
                // and "wireguard, h, 51820, private-key=k" still needs a peer-public-key.
                if (this.password.isEmpty() && this.method.isEmpty()) {
                    error = "$typeHint policy requires private-key or section-name"
                    throw KLPolicyParseException(error)
                }
                if (tranOptions.peerPublicKey.isEmpty() && this.method.isEmpty()) {
                    error = "$typeHint policy requires peer-public-key or section-name"
                    throw KLPolicyParseException(error)
                }
            }
            "anytls" -> {
                this.type = KLPolicyType.AnyTLS
                if (parse.size < 4) {
                    error = "AnyTLS policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                var startIndex = 3
                // The password may be the fourth field or a password= field; a base64 password
                // ending in "==" still counts as positional.
                if (!parse[3].kLPolicyFieldIsNamedOption()) {
                    this.password = parse[3]
                    startIndex = 4
                }
                // Set before the options are read, ahead of anything the loop passes to
                // setWithConfig.
                tranOptions.paddingStopCount = -1
                for (i in startIndex until parse.size) {
                    val token = parse[i]
                    if (token.contains("=").not()) continue
                    val keyValue = token.split("=", limit = 2)
                    if (keyValue.size != 2) {
                        error = "AnyTLS Policy parser error, bad parameter"
                    } else {
                        when (keyValue[0].lowercase()) {
                            "password" -> {
                                // A named password is kept here and is also passed on to
                                // tranOptions.
                                this.password = keyValue[1]
                                tranOptions.setWithConfig(keyValue)
                            }
                            else -> {
                                tranOptions.setWithConfig(keyValue)
                            }
                        }
                    }
                }
                if (this.password.isEmpty()) {
                    error = "AnyTLS policy requires a password"
                    throw KLPolicyParseException(error)
                }
                // completeCheck must pass before the line is accepted; a false result is reported
                // as a padding-scheme failure.
                if (!tranOptions.completeCheck()) {
                    error = "AnyTLS policy padding scheme parser fail"
                    throw KLPolicyParseException(error)
                }
            }
            "hysteria2" -> {
                this.type = KLPolicyType.Hysteria2
                // Four fields are required; the auth may come from any named field after the port.
                if (parse.size < 4) {
                    error = "Hysteria2 policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])

                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "Hysteria2 Policy parser error, bad parameter"
                        } else {
                            when (keyValue[0].lowercase()) {
                                "auth", "password" -> {
                                    // auth and password are the same credential here: the value is
                                    // kept in password and passed on under the key as written.
                                    // obfsparam is passed on renamed to obfs-password.
                                    this.password = keyValue[1]
                                    tranOptions.setWithConfig(keyValue)
                                }
                                "obfsparam" -> tranOptions.setWithConfig(listOf("obfs-password", keyValue[1]))
                                else -> {
                                    tranOptions.setWithConfig(keyValue)
                                }
                            }
                        }
                    }
                }
                if (this.password.isEmpty()) {
                    error = "Hysteria2 policy requires auth"
                    throw KLPolicyParseException(error)
                }
            }
            "tailscale" -> {
                // A tailscale line is always refused, with both the warning and the error pointing
                // to the separate section.
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "'tailscale' is not a policy type. Configure Tailscale under a " +
                            "separate [Tailscale] section instead."
                    }, KLLogLevel.Warning)
                }
                error = "'tailscale' is not a policy type; configure the [Tailscale] section instead"
                throw KLPolicyParseException(error)
            }
            "shadowtls" -> {
                this.type = KLPolicyType.ShadowTLS
                if (parse.size < 3) {
                    error = "ShadowTLS policy parser fail"
                    throw KLPolicyParseException(error)
                }

                // Host and port are read only from plain fields 1 and 2. Every named field goes to
                // tranOptions, the password included.
                for (i in 1 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "ShadowTLS Policy parser error, bad parameter"
                        } else {
                            if (keyValue[0].lowercase() == "password") {
                                this.password = keyValue[1]
                            }
                            tranOptions.setWithConfig(keyValue)
                        }
                    } else if (i == 1) {
                        this.host = token
                    } else if (i == 2) {
                        this.port = serverPortFromField(token)
                    }
                }

                // Catches a missing port: in "shadowtls, h, password=p" field 2 is named, so the
                // port stays 0 and the line is refused. A plain port was already range-checked.
                if (this.port !in (1..65535)) {
                    error = "Policy parser fail: the server port is outside 1-65535"
                    throw KLPolicyParseException(error)
                }
                if (this.password.isEmpty()) {
                    error = "ShadowTLS policy requires password"
                    throw KLPolicyParseException(error)
                }
            }
            "masque" -> {
                this.type = KLPolicyType.MASQUE
                if (parse.size < 3) {
                    error = "MASQUE policy parser fail"
                    throw KLPolicyParseException(error)
                }
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                for (i in 3 until parse.size) {
                    val token = parse[i]
                    if (token.contains("=")) {
                        val keyValue = token.split("=", limit = 2)
                        if (keyValue.size != 2) {
                            error = "MASQUE Policy parser error, bad parameter"
                        } else {
                            if (keyValue[0].equals("token", ignoreCase = true) ||
                                keyValue[0].equals("masque-token", ignoreCase = true)
                            ) {
                                // splitConfigList leaves the quotes on key="value" fields, so the
                                // token is unquoted here; the field still reaches setWithConfig as
                                // written.
                                this.password = keyValue[1].unquotedConfigValue()
                            }
                            tranOptions.setWithConfig(keyValue)
                        }
                    }
                }
                // The mode is read from tranOptions after the loop. Empty and connect-udp give
                // connect-udp and tcp gives tcp; anything else logs a warning and falls back to
                // connect-udp. The normalized value is written back below.
                val requestedMode = tranOptions.masqueMode.trim().lowercase()
                val normalizedMode = when (requestedMode) {
                    "", "connect-udp" -> "connect-udp"
                    "tcp" -> "tcp"
                    else -> {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "MASQUE policy requests mode=$requestedMode; only connect-udp and tcp are defined, using connect-udp"
                            }, KLLogLevel.Warning)
                        }
                        "connect-udp"
                    }
                }
                tranOptions.masqueMode = normalizedMode
            }
            "scheme" -> {
                val schemeParts = oriString.split("://", limit = 2)
                if (schemeParts.size < 2) {
                    error = "SCHEME policy parser fail"
                    throw KLPolicyParseException(error)
                }
                val typeSegment = schemeParts[0].replace(" ", "").split("=", limit = 2)
                if (typeSegment.size < 2) {
                    error = "SCHEME policy parser fail"
                    throw KLPolicyParseException(error)
                }
                val typeFields = typeSegment[1].split(",")
                if (typeFields.size < 2) {
                    error = "SCHEME policy parser fail"
                    throw KLPolicyParseException(error)
                }
                /* The link ends before a " //" comment and before its "#" label. */
                val linkString = schemeParts[1].split(" //")[0].replace(" ", "").substringBefore("#")
                val schemeType = typeFields[1]
                // Only shadowtls is read here. Any other scheme must be a share link that
                // KLShareLinkImporter accepts, or the line is refused as unsupported.
                if (schemeType.lowercase() == "shadowtls") {
                    // The password is the URI's user info and the host loses its IPv6 brackets. A
                    // link with no port gives -1, which requireServerPortFromLink refuses below.
                    val hostUri = parseHostUri(linkString)
                    this.type = KLPolicyType.ShadowTLS
                    this.password = hostUri.userInfo ?: ""
                    this.host = hostUri.host?.removeSurrounding("[", "]") ?: ""
                    this.port = hostUri.port
                    val fields = parseQuery(hostUri.rawQuery)
                    for (item in fields) {
                        val keyValue = arrayListOf(item.first, item.second)
                        // The link's insecure key is passed on as skip-cert-verify; every other
                        // query key reaches setWithConfig decoded but with its name unchanged.
                        if (keyValue[0] == "insecure") {
                            keyValue[0] = "skip-cert-verify"
                        }
                        tranOptions.setWithConfig(keyValue)
                    }
                    if (password.isEmpty()) {
                        error = "ShadowTLS scheme policy requires password"
                        throw KLPolicyParseException(error)
                    }
                } else if (!adoptShareLinkPolicy(schemeType)) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "Unsupported SCHEME type: '$schemeType'"
                        }, KLLogLevel.Warning)
                    }
                    error = "Unsupported SCHEME type: '$schemeType'"
                    throw KLPolicyParseException(error)
                }
                // Runs for both kinds of link, so an imported share link also needs a port in
                // 1-65535.
                requireServerPortFromLink()
            }
            "mono" -> {
                this.type = KLPolicyType.Mono
                if (parse.size < 3) {
                    error = "mono policy parser fail: expected at least 3 fields " +
                        "(type, host, port)"
                    throw KLPolicyParseException(error)
                }
                var serverPSK = ""
                var userPSK = ""
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])
                // The default method for mono. It is kept unless encrypt-method= changes it, and
                // renderLine leaves it out when unchanged.
                this.method = "2022-blake3-aes-128-gcm"

                for (i in 3 until parse.size) {
                    val token = parse[i]
                    val keyValue = token.split("=", limit = 2)
                    // A field without '=' is logged and skipped, and the parse goes on.
                    if (keyValue.size != 2) {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "mono policy parser dropped a bad parameter, " +
                                    "the parse continues but the tranOptions might be missing."
                            }, KLLogLevel.Warning)
                        }
                        continue
                    }
                    val value = keyValue[1]
                    // path, version and the other mono keys set tranOptions properties directly,
                    // and download-mode is lowercased; any other key goes through setWithConfig.
                    when (keyValue[0].lowercase()) {
                        "server-psk" -> serverPSK = value
                        "user-psk" -> userPSK = value
                        "path" -> tranOptions.monoPath = value
                        "version" -> tranOptions.monoVersion = value
                        "op-paths" -> tranOptions.monoOperationPaths = value
                        "download-mode" -> tranOptions.monoDownloadMode = value.lowercase()
                        "identity-context" -> tranOptions.monoIdentityContext = value
                        "session-context" -> tranOptions.monoSessionContext = value
                        "encrypt-method" -> this.method = value.lowercase()
                        else -> tranOptions.setWithConfig(keyValue)
                    }
                }

                /* The factory checks the method and the keys, so a bad line is refused here. */
                val refusal = KLMonoAdapterFactory.configuration(
                    this.method, serverPSK, userPSK, tranOptions
                ).refusal
                if (refusal != null) {
                    // The factory's refusal text becomes part of error.
                    error = "mono policy refused: $refusal"
                    throw KLPolicyParseException(error)
                }

                // The two keys are stored joined by ':' in password; renderLine and the comment
                // redaction split them back apart.
                this.password = "${serverPSK}:${userPSK}"
            }
            "monolite" -> {
                /* Refuses the policy line with the reason given. */
                fun refuse(reason: String): Nothing {
                    this.error = "monolite policy refused: $reason"
                    throw KLPolicyParseException(error)
                }

                /* A port written as up to five digits, or -1. */
                fun port(text: String): Int {
                    // Example: "443" gives 443, and "99999" gives 99999, which the caller's range
                    // check then rejects; "", "4a3" and "123456" give -1.
                    if (text.isNotEmpty() && text.length <= 5) {
                        for (c in text) {
                            if (c !in '0'..'9') return -1
                        }
                        return text.toInt()
                    }
                    return -1
                }

                this.type = KLPolicyType.MonoLite
                if (parse.size < 3) {
                    error = "monolite policy parser fail: expected at least 3 fields " +
                        "(type, host, port)"
                    throw KLPolicyParseException(error)
                }
                var serverPSK = ""
                var userPSK = ""
                /* No method defaults in here -- the factory has the only copy, below. */
                var encryptMethod: String? = null
                this.host = parse[1]
                this.port = serverPortFromField(parse[2])

                for (i in 3 until parse.size) {
                    val token = parse[i]
                    val keyValue = token.split("=", limit = 2)
                    // A field without '=' is logged and skipped, as in mono.
                    if (keyValue.size != 2) {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "monolite policy parser dropped a bad parameter, " +
                                    "the parse continues but the tranOptions might be missing."
                            }, KLLogLevel.Warning)
                        }
                        continue
                    }
                    val value = keyValue[1]
                    when (keyValue[0].lowercase()) {
                        "server-psk" -> serverPSK = value
                        "user-psk" -> userPSK = value
                        "identity-context" -> tranOptions.monoIdentityContext = value
                        "session-context" -> tranOptions.monoSessionContext = value
                        "encrypt-method" -> encryptMethod = value.lowercase()
                        "ascii-padding-min", "ascii-padding-max" -> {
                            // At most five ASCII digits, so toInt cannot overflow. "64" is kept,
                            // while "-1", "1e3" and "" refuse the line. The min or max property is
                            // chosen by whether the key ends in min.
                            val isASCII = value.isNotEmpty() && value.length <= 5 && value.all { it in '0'..'9' }
                            if (isASCII) {
                                if (keyValue[0].lowercase().endsWith("min")) {
                                    tranOptions.monoASCIIPaddingMin = value.toInt()
                                } else {
                                    tranOptions.monoASCIIPaddingMax = value.toInt()
                                }
                            } else {
                                refuse("${keyValue[0].lowercase()} is a byte count")
                            }
                        }
                        "ascii-first-request" -> {
                            // Accepts 0, off and false, or 1, on and true, in any letter case;
                            // anything else refuses the line.
                            when (value.lowercase()) {
                                "0", "off", "false" -> tranOptions.monoASCIIFirstRequest = false
                                "1", "on", "true" -> tranOptions.monoASCIIFirstRequest = true
                                else -> refuse("ascii-first-request is true or false")
                            }
                        }
                        "ascii-alphabet" -> {
                            val text = KLMonoLiteAdapterFactory.asciiAlphabetFromConfigValue(value)
                            // refuse returns Nothing, so past this check text is known to be
                            // non-null; the same holds for seconds and ports below.
                            if (text == null) {
                                refuse(
                                    "ascii-alphabet is 64 symbols, or hex: and 128 hex digits"
                                )
                            }
                            tranOptions.monoASCIIAlphabet = text
                        }
                        "udp-hop-interval" -> {
                            // parseInterval gives a (min, max) pair of seconds or null, and null
                            // refuses the line.
                            val seconds = KLSS2022UDPHopping.parseInterval(value)
                            if (seconds == null) {
                                refuse("udp-hop-interval is seconds, 15-45 or one value")
                            }
                            tranOptions.monoUDPHopIntervalMin = seconds.first
                            tranOptions.monoUDPHopIntervalMax = seconds.second
                        }
                        "udp-hop-grace" -> {
                            val seconds = KLSS2022UDPHopping.parseInterval(value)
                            // The grace must be a single value: a pair whose first and second
                            // differ is refused.
                            if (seconds == null || seconds.first != seconds.second) {
                                refuse("udp-hop-grace is seconds")
                            }
                            tranOptions.monoUDPHopGrace = seconds.first
                        }
                        "udp-hop-ports" -> {
                            var problem: String? = null
                            // portsFromString reports its problem through the callback; that text
                            // becomes the refusal reason, with a generic reason if none came.
                            val ports = KLSS2022UDPHopping.portsFromString(value) {
                                problem = it
                            }
                            if (ports == null) {
                                refuse(problem ?: "bad udp-hop-ports")
                            }
                            tranOptions.monoUDPHopPorts = ports
                        }
                        "udp-port" -> {
                            /* One port, or a range written first-last. */
                            val bounds = value.split("-")
                            // "4000" gives 4000 for both bounds and leaves monoUDPPortLast at 0.
                            // "4000-4010" gives 4000 and 4010. "4010-4000", "1-2-3" and "" are
                            // refused.
                            val lower = if (bounds.size in 1..2) port(bounds.first()) else -1
                            val upper = if (bounds.size in 1..2) port(bounds.last()) else -1

                            if (lower !in 1..65535 || upper !in 1..65535 || lower > upper) {
                                refuse("udp-port is a port (1-65535) or a range of them, first-last")
                            }

                            tranOptions.monoUDPPort = lower
                            // 0 marks a single port; registerServerInfo reads a larger last port
                            // as a range.
                            tranOptions.monoUDPPortLast = if (upper > lower) upper else 0
                        }
                        else -> tranOptions.setWithConfig(keyValue)
                    }
                }

                // methodFor resolves the method from the keys and options, even when encryptMethod
                // is null. Its refusal, or else the transport-option problem for this port,
                // refuses the line.
                val resolved = KLMonoLiteAdapterFactory.methodFor(
                    encryptMethod, serverPSK, userPSK, tranOptions,
                )
                val problem = resolved.refusal
                    ?: KLMonoLiteAdapterFactory.problemWithTransportOptions(tranOptions, this.port)
                if (problem != null) refuse(problem)
                // When neither check gives a problem, the resolved method is taken as present.
                this.method = resolved.method!!
                this.password = "${serverPSK}:${userPSK}"
            }
            else -> {
                // Any type token not matched above, including an empty one, is refused.
                error = "Unsupported Policy type"
                throw KLPolicyParseException(error)
            }
        }

        // Runs for every line that no branch refused, after the branch, so it sees the final type
        // and options.
        tranOptions.recordOptionsNotHonouredByPolicyType(type)

        /* A 2022 Shadowsocks method carries no obfs. */
        if (type == KLPolicyType.SS) {
            // A method starting with "2022-", such as 2022-blake3-aes-128-gcm, combined with any
            // obfs other than none records obfs as unsupported; the line is still accepted.
            val shadowsocksMethod = method.lowercase()
            if (shadowsocksMethod.startsWith("2022-") &&
                this.obfs.isNotEmpty() &&
                this.obfs != "none"
            ) {
                tranOptions.recordUnsupportedOptionKey("obfs")
            }
        }
    }

    private fun parseHostUri(linkString: String): URI {
        return URI("http://$linkString")
    }

    private fun parseQuery(query: String?): List<Pair<String, String>> {
        // "sni=a&insecure=1&x" gives (sni, a), (insecure, 1) and (x, ""). Empty items between '&'
        // signs are skipped, and each item is split at its first '='.
        if (query.isNullOrEmpty()) return emptyList()
        return query.split("&").filter { item -> item.isNotEmpty() }.map {
            val keyValue = it.split("=", limit = 2)
            percentDecode(keyValue[0]) to percentDecode(keyValue.getOrElse(1) { "" })
        }
    }

    /* Decodes %XX escapes; a '+' stays a plus, and an undecodable value is kept as is. */
    private fun percentDecode(value: String): String {
        // Without a '%' the value is returned untouched. Otherwise '+' becomes %2B first, because
        // URLDecoder would read it as a space, so "a+b%20c" gives "a+b c". A malformed escape such
        // as "%zz" makes decode throw, and the raw value is kept.
        if (value.indexOf('%') < 0) return value
        return runCatching {
            URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }

    /**
     * Copies every parsed field except the name and KLLine's own; tranOptions becomes the imported
     * object itself, shared by reference. An error from the import is taken along with its
     * advisory flag; otherwise this policy's error is left as it is.
     */
    private fun adoptPolicyFields(policy: KLPolicy) {
        type = policy.type
        host = policy.host
        port = policy.port
        username = policy.username
        password = policy.password
        method = policy.method
        protocol = policy.protocol
        protocol_param = policy.protocol_param
        obfs = policy.obfs
        obfs_param = policy.obfs_param
        tranOptions = policy.tranOptions
        if (policy.error != null) {
            this.error = policy.error
            this.errorIsAdvisory = policy.errorIsAdvisory
        }
    }

    /* Reads a SCHEME line whose link is a share link; false when it is not one. */
    private fun adoptShareLinkPolicy(schemeType: String): Boolean {
        val source = KLLine.contentStringOf(oriString)
        val separatorStart = source.indexOf("://")
        if (separatorStart < 0) return false

        val shareLink = schemeType + "://" + source.substring(separatorStart + 3)
        // False here means the text is not a share link, and the caller then refuses the line as
        // an unsupported type.
        if (!KLShareLinkImporter.isShareLink(shareLink)) return false

        // Only the first converted policy is used. With none, the first importer error, or a
        // default reason, is logged and the line is refused.
        val result = KLShareLinkImporter.importShareLink(shareLink, true)
        val imported = result.policies.firstOrNull()
        if (imported == null) {
            val reason = result.errors.firstOrNull() ?: "the link did not convert to a policy."
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "SCHEME policy ${this.name}: $reason"
                }, KLLogLevel.Warning)
            }
            error = "SCHEME policy parser fail: $reason"
            throw KLPolicyParseException(error)
        }
        // After the copy, the SCHEME line keeps its own name and line data but takes the imported
        // type, server, credentials and options.
        adoptPolicyFields(imported)
        return true
    }

    private fun defaultParser(parse: List<String>) {
        /* A named field may appear anywhere; the unnamed ones after the port are, in order,
           the username and the password. */
        host = parse[1]
        port = serverPortFromField(parse[2])
        val unnamed = mutableListOf<String>()
        for (i in 3 until parse.size) {
            val token = parse[i]
            // Example: "http, h, 8080, u, p" gives username u and password p. "http, h, 8080,
            // password=p, u" gives the same result, since named fields may come first.
            if (!token.kLPolicyFieldIsNamedOption()) {
                unnamed.add(token)
                continue
            }
            val keyValue = token.split("=", limit = 2)
            if (keyValue.size != 2) {
                error = "Policy parser error, bad parameter"
                continue
            }
            when (keyValue[0].lowercase()) {
                "username" -> username = keyValue[1]
                "password" -> password = keyValue[1]
            }
            // Named username and password values are kept and are also passed on to setWithConfig,
            // along with every other key.
            tranOptions.setWithConfig(keyValue)
        }
        // A third plain field refuses the line; it is not dropped.
        if (unnamed.size > 2) {
            error = "Policy parser error, ${unnamed.size} unnamed fields after the port, " +
                "expected at most a username and password"
            throw KLPolicyParseException(error)
        }
        // Plain fields are applied after the loop, so they win over username= and password=:
        // "username=a, b" ends with username b.
        if (unnamed.size >= 1) username = unnamed[0]
        if (unnamed.size >= 2) password = unnamed[1]
    }

    private fun requireServerPortFromLink() {
        // A port of -1 from a link that has none, or any value outside 1-65535, is logged with the
        // policy name and refused.
        if (this.port !in (1..65535)) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "SCHEME policy parser fail: the server port is outside 1-65535. " +
                        "Policy: ${this.name}"
                }, KLLogLevel.Warning)
            }
            error = "SCHEME policy parser fail: the server port is outside 1-65535"
            throw KLPolicyParseException(error)
        }
    }

    /**
     * Checks that a transport option combination can actually connect, not merely that the
     * profile parsed.
     */
    private fun requireUsableTransportOptions() {
        /* Logs and refuses the policy with the reason given. */
        fun refuse(reason: String): Nothing {
            // Logs the reason, sets error and throws; since it returns Nothing, a call ends the
            // check.
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Policy ${this.name}: $reason"
                }, KLLogLevel.Warning)
            }
            this.error = "Policy parser fail: $reason"
            throw KLPolicyParseException(error)
        }

        val transport = tranOptions

        // REALITY needs a public key and a valid short id, and it cannot run over WebSocket. An
        // empty short id passes the check, since it has an even length of zero.
        if (transport.reality) {
            if (transport.publicKey.isEmpty()) {
                refuse("REALITY needs public-key")
            }
            if (!transport.shortId.kLPolicyShortIdIsValid()) {
                refuse("short-id must be up to 16 hex digits, an even number of them")
            }
            if (transport.wsEnable) {
                refuse("REALITY cannot carry WebSocket; use TCP, gRPC or XHTTP")
            }
        }
        // An empty xhttp-mode is accepted; any other value must be one of KL_XHTTP_MODES, compared
        // as written.
        if (transport.xhttpEnable &&
            transport.xhttpMode.isNotEmpty() &&
            transport.xhttpMode !in KL_XHTTP_MODES
        ) {
            refuse("xhttp-mode must be auto, packet-up, stream-up or stream-one")
        }
        /* Vision flow only runs over raw TCP; on another transport it is dropped. */
        if (type == KLPolicyType.VLESS && transport.flow == "xtls-rprx-vision" &&
            (transport.wsEnable || transport.grpcEnable || transport.xhttpEnable)
        ) {
            // The vision flow is cleared and recorded as unsupported, not refused, and xtls is
            // replaced by plain tls. Only the exact value "xtls-rprx-vision" is matched here.
            transport.flow = ""
            transport.recordUnsupportedOptionKey("flow")
            if (transport.xtls) {
                transport.xtls = false
                transport.tls = true
            }
        }
    }

    private fun serverPortFromField(raw: String): Int {
        // Trims before parsing, so " 443 " gives 443, while "0", "65536", "443a" and "" refuse the
        // line.
        val value = raw.trim().toIntOrNull()
        if (value == null || value !in (1..65535)) {
            error = "Policy parser fail: the server port is outside 1-65535"
            throw KLPolicyParseException(error)
        }
        return value
    }

    private fun validateUUID(value: String, protocolName: String): Unit {
        try {
            // UUID.fromString throws IllegalArgumentException for text it cannot read, and that
            // becomes a refusal naming the protocol.
            UUID.fromString(value)
        } catch (e: IllegalArgumentException) {
            error = "$protocolName policy with invalid UUID"
            throw KLPolicyParseException(error)
        }
    }

    /**
     * Registers with KLServerInfoRedactor the values that identify this policy's server: host and
     * port pairs, server-side names, paths and keys, Host headers and test URLs. Does nothing
     * unless KLConfiguration.redactServerInfo is set.
     */
    fun registerServerInfo(): Unit {
        if (!KLConfiguration.redactServerInfo) return
        KLServerInfoRedactor.run {
            registerHost(host, port)
            registerHost(tranOptions.xhttpDownloadServer, tranOptions.xhttpDownloadPort)
            // The control server is registered as a URL, and only when it is not blank.
            tranOptions.tailscaleControlServer.takeIf { it.isNotBlank() }?.let(::registerURLHost)
            listOf(
                tranOptions.sni, tranOptions.serverName, tranOptions.echPublicName,
                tranOptions.xhttpHost, tranOptions.wsPath, tranOptions.xhttpPath,
                tranOptions.grpcServiceName, tranOptions.publicKey, tranOptions.shortId,
                tranOptions.peerPublicKey, tranOptions.shadowTLSSNI,
                tranOptions.monoPath, tranOptions.monoIdentityContext,
                tranOptions.monoSessionContext,
            ).forEach(::registerServerValue)
            // Only the first Host header of each map is registered, with the key matched without
            // regard to case or surrounding spaces.
            listOf(tranOptions.wsHeader, tranOptions.xhttpHeader).forEach { headers ->
                headers.entries
                    .firstOrNull { it.key.trim().equals("Host", ignoreCase = true) }
                    ?.let { registerServerValue(it.value) }
            }
            // obfs_param is registered only when an obfs mode is set.
            if (obfs.isNotEmpty()) registerServerValue(obfs_param)
            if (tranOptions.monoUDPPort > 0) registerHost(host, tranOptions.monoUDPPort)
            /* Every hop port is registered ahead of time, unless the pool holds more than 64. */
            val hops = KLSS2022UDPHopping.merge(
                tranOptions.monoUDPHopPorts.orEmpty() +
                    if (tranOptions.monoUDPPort > 0 &&
                        tranOptions.monoUDPPortLast > tranOptions.monoUDPPort
                    ) {
                        // Example: monoUDPPort 4000 with monoUDPPortLast 4010 adds 4001..4010, and
                        // merge combines that range with monoUDPHopPorts. Port 4000 itself was
                        // registered just above.
                        listOf((tranOptions.monoUDPPort + 1)..tranOptions.monoUDPPortLast)
                    } else {
                        emptyList()
                    }
            )
            if (KLSS2022UDPHopping.countOf(hops) <= 64) {
                for (range in hops) {
                    // Each port of each merged range is registered against the policy's host.
                    for (hopPort in range) registerHost(host, hopPort)
                }
            }
            /* The alphabet is registered as given and in its config-value form. */
            tranOptions.monoASCIIAlphabet?.let {
                registerServerValue(it)
                registerServerValue(KLMonoLiteAdapterFactory.configValueForASCIIAlphabet(it))
            }
            registerProfileURLs(tranOptions.testURL)
        }
    }

    /**
     * hidePassword hides more than the password: the username for some types, both mono keys, the
     * SSR params and those same values in the line's comment.
     */
    fun toConfigurationString(hidePassword: Boolean): String = render(hidePassword)

    /**
     * Writes every secret in full; toConfigurationString(true) gives the redacted line.
     */
    override fun toString(): String = render(hideSensitive = false)

    private fun render(hideSensitive: Boolean): String {
        /* A value no config line can carry is announced once per policy. */
        val deferred = kLPolicyTakeUnwritableValueNote()
        val line = renderLine(hideSensitive)
        // The second take is true only if renderLine itself quoted an unwritable value, and the
        // warning is logged only while saidUnwritableValue is unset.
        if (kLPolicyTakeUnwritableValueNote() && !saidUnwritableValue) {
            saidUnwritableValue = true
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Policy $name: one of its values holds both kinds of quote, or needs quoting " +
                        "and ends in a backslash; no config line can carry it, so it is written " +
                        "in a form that reads back changed (the rest of the line is not affected)"
                }, KLLogLevel.Warning)
            }
        }
        // Puts back a note that was pending before this render, so a caller collecting notes
        // across several renders still sees it.
        if (deferred) kLPolicyNoteUnwritableValue()
        return line
    }

    private fun renderLine(hideSensitive: Boolean): String {
        /* Quotes a value the way a config line needs it. */
        fun q(value: String): String = value.kLPolicyQuotedValue()

        // A non-empty password becomes <redacted> when hiding; an empty one stays empty.
        val passwordValue = if (hideSensitive && password.isNotEmpty()) {
            "<redacted>"
        } else {
            password
        }
        val usernameValue = if (!hideSensitive || username.isEmpty()) {
            username
        } else {
            // When hiding, the username is redacted only for HTTP, HTTPS, SOCKS, SOCKS5 TLS and
            // TUIC; SSH keeps it.
            when (type) {
                KLPolicyType.HTTP,
                KLPolicyType.HTTPS,
                KLPolicyType.SOCKS,
                KLPolicyType.SOCKSTLS,
                KLPolicyType.TUIC,
                -> "<redacted>"
                else -> username
            }
        }
        // base is then reassigned to the whole per-type line, and the options string is appended
        // to it below.
        var base = "$name = "
        base = when (type) {
            KLPolicyType.Direct -> base + "DIRECT"
            KLPolicyType.Reject -> base + "REJECT"
            // The username and password are quoted only as needed by kLPolicyQuotedValue; an empty
            // one stays an empty field.
            KLPolicyType.HTTP -> base + "http, $host, $port, ${q(usernameValue)}, ${q(passwordValue)}"
            KLPolicyType.HTTPS -> base + (if (tranOptions.h2Connect) "h2-connect" else "https") +
                ", $host, $port, ${q(usernameValue)}, ${q(passwordValue)}"
            KLPolicyType.SOCKS -> base + "socks5, $host, $port, ${q(usernameValue)}, ${q(passwordValue)}"
            KLPolicyType.SOCKSTLS -> base + "socks5-tls, $host, $port, ${q(usernameValue)}, ${q(passwordValue)}"
            KLPolicyType.SS -> {
                // The method is written unquoted, and the SS obfs and protocol params are written
                // without redaction, unlike those of SSR.
                var line = base + "ss, $host, $port, $method, ${q(passwordValue)}"
                if (this.obfs.isNotEmpty()) line += ", obfs=${this.obfs}"
                if (this.obfs_param.isNotEmpty()) line += ", obfs_param=${q(this.obfs_param)}"
                if (this.protocol.isNotEmpty()) line += ", protocol=${this.protocol}"
                if (this.protocol_param.isNotEmpty()) line += ", protocol_param=${q(this.protocol_param)}"
                line
            }
            KLPolicyType.SSR -> {
                var line = base + "ssr, $host, $port, $method, ${q(passwordValue)}"
                if (this.obfs.isNotEmpty()) line += ", obfs=${this.obfs}"
                if (this.obfs_param.isNotEmpty()) {
                    line += ", obfs_param=${if (hideSensitive) "<redacted>" else q(this.obfs_param)}"
                }
                if (this.protocol.isNotEmpty()) line += ", protocol=${this.protocol}"
                if (this.protocol_param.isNotEmpty()) {
                    line += ", protocol_param=${if (hideSensitive) "<redacted>" else q(this.protocol_param)}"
                }
                line
            }
            KLPolicyType.Trojan -> base + "trojan, $host, $port, password=${q(passwordValue)}"
            KLPolicyType.VMess -> {
                // The uuid is written without quoting.
                var line = base + "vmess, $host, $port, uuid=$passwordValue"
                if (this.method.isNotEmpty()) line += ", encrypt-method=${this.method}"
                line
            }
            KLPolicyType.VLESS -> base + "vless, $host, $port, uuid=$passwordValue"
            KLPolicyType.SSH -> {
                // The username is always written; the password only when it is not empty.
                var line = base + "ssh, $host, $port, ${q(usernameValue)}"
                if (passwordValue.isNotEmpty()) {
                    line += ", password=${q(passwordValue)}"
                }
                line
            }
            KLPolicyType.AnyTLS -> base + "anytls, $host, $port, ${q(passwordValue)}"
            KLPolicyType.TUIC -> {
                base + "tuic, $host, $port, uuid=${q(usernameValue)}, password=${q(passwordValue)}"
            }
            KLPolicyType.Hysteria2 -> base + "hysteria2, $host, $port, auth=${q(passwordValue)}"
            KLPolicyType.WireGuard -> {
                // With a section-name only that is written. Otherwise host, port and the private
                // key are written, the key without passing through q.
                base + if (this.method.isNotEmpty()) {
                    "wireguard, section-name=${this.method}"
                } else {
                    "wireguard, $host, ${this.port}, private-key=$passwordValue"
                }
            }
            KLPolicyType.AmneziaWG -> {
                base + if (this.method.isNotEmpty()) {
                    "amneziawg, section-name=${this.method}"
                } else {
                    "amneziawg, $host, ${this.port}, private-key=$passwordValue"
                }
            }
            KLPolicyType.ShadowTLS -> {
                var line = base + "shadowtls, $host, $port"
                if (passwordValue.isNotEmpty()) {
                    line += ", password=${q(passwordValue)}"
                }
                line
            }
            // The token is not part of this base line.
            KLPolicyType.MASQUE -> base + "masque, $host, $port"
            KLPolicyType.Tailscale -> base + "tailscale"
            KLPolicyType.Mono -> {
                /* The password holds "server-psk:user-psk". */
                val credentials = password.split(":")
                // Exactly one ':' is needed: "a:b" gives a and b, while any other count renders
                // both keys empty.
                val serverPSK = if (credentials.size == 2) credentials[0] else ""
                val userPSK = if (credentials.size == 2) credentials[1] else ""

                val renderedServerPSK = if (hideSensitive) "<redacted>" else serverPSK
                val renderedUserPSK = if (hideSensitive) "<redacted>" else userPSK

                var line = base + "mono, $host, $port, server-psk=$renderedServerPSK, " +
                    "user-psk=$renderedUserPSK"
                // The default method is left out of the line, matching the default the parser
                // sets.
                if (this.method.isNotEmpty() && this.method != "2022-blake3-aes-128-gcm") {
                    line += ", encrypt-method=${this.method}"
                }
                line
            }
            KLPolicyType.MonoLite -> {
                val credentials = password.split(":")
                val serverPSK = if (credentials.size == 2) credentials[0] else ""
                val userPSK = if (credentials.size == 2) credentials[1] else ""

                val renderedServerPSK = if (hideSensitive) "<redacted>" else serverPSK
                val renderedUserPSK = if (hideSensitive) "<redacted>" else userPSK

                // monolite always writes encrypt-method, since its parser sets no default for it.
                base + "monolite, $host, $port, server-psk=$renderedServerPSK, " +
                    "user-psk=$renderedUserPSK, encrypt-method=${this.method}"
            }
        }
        // WireGuard and AmneziaWG lines with a section-name use policyLineOptionsString. Every
        // other line uses toString, whose first argument is true only for HTTPS, SOCKS5 TLS and
        // AnyTLS.
        val lineWithTransport = if ((type == KLPolicyType.WireGuard ||
                type == KLPolicyType.AmneziaWG) && this.method.isNotEmpty()
        ) {
            base + tranOptions.policyLineOptionsString(hideSensitive)
        } else {
            base + tranOptions.toString(
                type == KLPolicyType.HTTPS || type == KLPolicyType.SOCKSTLS || type == KLPolicyType.AnyTLS,
                hideSensitive,
            )
        }
        val lineComment = comment
        // Without a comment, the line ends with its options.
        if (lineComment.isNullOrEmpty()) return lineWithTransport
        /* Secrets the line redacts are redacted in its comment too. */
        val sensitiveValues = if (!hideSensitive) {
            // Unredacted output keeps the comment exactly as written.
            emptyList()
        } else {
            // Collects every value the line itself hid: the options' redacted values, the
            // password, each half of the mono keys, the SSR params, and the username when it was
            // redacted.
            tranOptions.redactedValues() +
                listOf(password).filter { it.isNotEmpty() } +
                when (type) {
                    KLPolicyType.Mono, KLPolicyType.MonoLite -> password.split(":").filter { it.isNotEmpty() }
                    else -> emptyList()
                } +
                when (type) {
                    KLPolicyType.SSR -> listOf(obfs_param, protocol_param).filter { it.isNotEmpty() }
                    else -> emptyList()
                } +
                // the username, where the line redacts it
                if (usernameValue != username && username.isNotEmpty()) {
                    listOf(username)
                } else {
                    emptyList<String>()
                }
        }
        // The comment follows " // ", with the collected values redacted by textRedactingValues.
        return lineWithTransport + " // " + KLLogManager.textRedactingValues(lineComment, sensitiveValues)
    }

    /**
     * Display name of the type; HTTPS shows as H2-CONNECT when the flag is set. For each token the
     * parser accepts, the name matches what kLPolicyCanonicalTypeToken gives.
     */
    fun typeString(): String {
        return when (type) {
            KLPolicyType.Direct -> "DIRECT"
            KLPolicyType.Reject -> "REJECT"
            KLPolicyType.HTTP -> "HTTP"
            KLPolicyType.HTTPS -> if (tranOptions.h2Connect) "H2-CONNECT" else "HTTPS"
            KLPolicyType.SOCKS -> "SOCKS5"
            KLPolicyType.SOCKSTLS -> "SOCKS5 TLS"
            KLPolicyType.SS -> "SS"
            KLPolicyType.SSR -> "SSR"
            KLPolicyType.Trojan -> "TROJAN"
            KLPolicyType.VMess -> "VMESS"
            KLPolicyType.VLESS -> "VLESS"
            KLPolicyType.SSH -> "SSH"
            KLPolicyType.AnyTLS -> "AnyTLS"
            KLPolicyType.TUIC -> "TUIC"
            KLPolicyType.Hysteria2 -> "Hysteria2"
            KLPolicyType.WireGuard -> "WireGuard"
            KLPolicyType.AmneziaWG -> "AmneziaWG"
            KLPolicyType.MASQUE -> "MASQUE"
            KLPolicyType.Tailscale -> "Tailscale"
            KLPolicyType.ShadowTLS -> "ShadowTLS"
            KLPolicyType.Mono -> "MONO"
            KLPolicyType.MonoLite -> "MONOLITE"
        }
    }

    companion object {
        /**
         * Null counts as the empty string, which holds no quotes and needs no quoting, so it is
         * reported as writable.
         */
        @JvmStatic
        fun lineCanCarryValue(value: String?): Boolean = !kLPolicyValueIsUnwritable(value ?: "")
    }
}

/** simple-obfs modes a Shadowsocks policy reads from obfs=. */
val KLPolicyShadowsocksObfsValues: Set<String> = setOf("http", "tls", "none")

/** Other spellings of transport options, mapped to the name setWithConfig dispatches on. */
val KLPolicyOptionAliases: Map<String, String> = mapOf(
    "servername" to "sni",
    "skip-cert-verification" to "skip-cert-verify",
    "fast-open" to "tfo",
    "udp" to "udp-relay",
    "ws-header" to "ws-headers",
)

/** Keys a policy type reads itself before it hands the option on to the transport options. */
val KLPolicyBranchConsumedKeys: Set<String> = setOf(
    "uuid", "user", "username", "password", "auth", "server", "port", "section-name",
)

/** The xhttp-mode values a policy accepts. */
val KL_XHTTP_MODES: Set<String> = setOf("auto", "packet-up", "stream-up", "stream-one")

/** Set when a value no config line can carry was quoted; read and cleared by kLPolicyTakeUnwritableValueNote. */
private val kLPolicyUnwritableValueNote = ThreadLocal<Boolean>()

/**
 * Called by kLPolicyQuoted when it quotes an unwritable value, and by render to restore a note it
 * took.
 */
fun kLPolicyNoteUnwritableValue() = kLPolicyUnwritableValueNote.set(true)

/** Returns whether an unwritable value was quoted on this thread since the last call, and clears the note. */
fun kLPolicyTakeUnwritableValueNote(): Boolean {
    // get() gives null on a thread that never set the note, so comparing with true covers that
    // case.
    val noted = kLPolicyUnwritableValueNote.get() == true
    kLPolicyUnwritableValueNote.set(false)
    return noted
}

/**
 * Splits a config list on the commas outside quotes. A backslash keeps the next character, both
 * quote kinds are honoured, and each field is trimmed. A field that is wholly one quoted run loses
 * its quotes; a key="value" field keeps them for the option reader. A blank list has no fields.
 */
fun String.splitConfigList(): List<String> {
    // Example: a, "b,c", k='x,y', d\,e gives the fields a, b,c, k='x,y' and d\,e. The backslash
    // stays in the field and only stops the comma from splitting. An unclosed quote runs to the
    // end of the text.
    if (isBlank()) return emptyList()
    val fields = ArrayList<String>()
    val current = StringBuilder()
    var quote = 0.toChar()
    var escaped = false
    for (ch in this) {
        if (escaped) {
            current.append(ch)
            escaped = false
            continue
        }
        when {
            ch == '\\' -> {
                current.append(ch)
                escaped = true
            }
            // Inside quotes, only the same quote kind closes the run; commas and the other quote
            // kind are kept as text.
            quote != 0.toChar() -> {
                if (ch == quote) quote = 0.toChar()
                current.append(ch)
            }
            ch == '"' || ch == '\'' -> {
                quote = ch
                current.append(ch)
            }
            ch == ',' -> {
                fields.add(unquotedConfigValue(current.toString()))
                current.setLength(0)
            }
            else -> current.append(ch)
        }
    }
    // The last field is added after the loop, so "a" gives one field and "a," gives two, the
    // second empty.
    fields.add(unquotedConfigValue(current.toString()))
    return fields
}

/** Trims the value and takes off one pair of matching quotes around it. */
fun unquotedConfigValue(value: String): String {
    val trimmed = value.trim()
    // A value wrapped in matching double or single quotes, such as "x" or 'x', gives x; a
    // mismatched pair or a lone quote stays as written. Only the outer pair goes, so a value
    // written "a"b" becomes a"b.
    if (trimmed.length >= 2 && (trimmed[0] == '"' || trimmed[0] == '\'') && trimmed.last() == trimmed[0]) {
        return trimmed.substring(1, trimmed.length - 1)
    }
    return trimmed
}

/**
 * JvmName keeps this extension from clashing on the JVM with the top-level function of the same
 * name, since both compile to a static method taking one String.
 */
@JvmName("unquotedConfigValueOf")
fun String.unquotedConfigValue(): String = unquotedConfigValue(this)

/** A policy name as written, without the quotes that protect it on a line. */
fun kLPolicyUnquotedName(name: String): String = unquotedConfigValue(name)

@JvmName("kLPolicyUnquotedNameOf")
fun String.kLPolicyUnquotedName(): String = kLPolicyUnquotedName(this)

/**
 * The key names are compared by: unquoted and without spaces, since a line drops the spaces
 * outside quotes. A null name gives an empty key.
 */
fun kLPolicyNameMatchKey(name: String?): String =
    if (name == null) "" else kLPolicyUnquotedName(name).replace(" ", "")

/**
 * Example: a quoted "My Proxy" and a bare My Proxy both give MyProxy, so names written either way
 * match.
 */
@JvmName("kLPolicyNameMatchKeyOf")
fun String.kLPolicyNameMatchKey(): String = kLPolicyNameMatchKey(this)

/**
 * An empty value needs no quotes. Leading or trailing whitespace, a start of #, ; or //, and any
 * comma, quote or inner whitespace all force quotes. '=' forces them only for a name, so p=q stays
 * bare as a value but is quoted as a name.
 */
private fun kLPolicyNeedsQuoting(value: String, name: Boolean): Boolean {
    if (value.isEmpty()) return false
    if (value.first().isWhitespace() || value.last().isWhitespace()) return true
    if (value.startsWith("#") || value.startsWith(";") || value.startsWith("//")) return true
    return value.any { it == ',' || it == '"' || it == '\'' || it.isWhitespace() || (name && it == '=') }
}

/** True when no config line can carry the value: it holds both quote kinds, or needs quoting and ends in a backslash. */
fun kLPolicyValueIsUnwritable(value: String): Boolean =
    (value.contains('"') && value.contains('\'')) ||
        (kLPolicyNeedsQuoting(value, false) && value.endsWith("\\"))

/**
 * Picks the quote kind the value does not contain, so say "hi" is wrapped in single quotes. An
 * unwritable value is still quoted, after the thread's note has been set.
 */
private fun kLPolicyQuoted(value: String, name: Boolean): String {
    if (!kLPolicyNeedsQuoting(value, name)) return value
    if (kLPolicyValueIsUnwritable(value)) kLPolicyNoteUnwritableValue()
    val quote = if (value.contains('"')) '\'' else '"'
    return "$quote$value$quote"
}

/** The value as a config line carries it, quoted when it would not read back otherwise. */
fun kLPolicyQuotedValue(value: String): String = kLPolicyQuoted(value, false)

@JvmName("kLPolicyQuotedValueOf")
fun String.kLPolicyQuotedValue(): String = kLPolicyQuotedValue(this)

/** A policy name as a line carries it; a name holding '=' is quoted too. */
fun kLPolicyQuotedName(name: String): String = kLPolicyQuoted(name, true)

@JvmName("kLPolicyQuotedNameOf")
fun String.kLPolicyQuotedName(): String = kLPolicyQuotedName(this)

/** True for a key=value field whose key is an option name, not for a positional value holding '=' (base64). */
fun kLPolicyFieldIsNamedOption(field: String): Boolean {
    // Example: "ws-path=/x" is named. "YWJjZA==" has another '=' right after the first, and "1a=b"
    // starts with a digit, so both count as positional values.
    val separator = field.indexOf('=')
    if (separator <= 0 || field.startsWith("=", separator + 1)) return false
    val key = field.substring(0, separator).trim()
    return key.isNotEmpty() && key[0].isLetter() && key.all { it.isLetterOrDigit() || it == '-' || it == '_' }
}

@JvmName("kLPolicyFieldIsNamedOptionOf")
fun String.kLPolicyFieldIsNamedOption(): Boolean = kLPolicyFieldIsNamedOption(this)

/** A key=value field with its value quoted as needed; any other field quoted as a value. */
fun kLPolicyQuotedField(field: String): String {
    // Example: k=a b becomes k="a b", and k="a b" is kept as it is. A value like "a"b" holds its
    // quote inside, so it is quoted again, with single quotes.
    if (!kLPolicyFieldIsNamedOption(field)) return kLPolicyQuotedValue(field)
    val separator = field.indexOf('=')
    val value = field.substring(separator + 1)
    // A value the caller already quoted is kept as it is.
    if (value.length >= 2 && (value[0] == '"' || value[0] == '\'') && value.last() == value[0] &&
        value.indexOf(value[0], 1) == value.length - 1
    ) return field
    return field.substring(0, separator + 1) + kLPolicyQuotedValue(value)
}

/** Joins raw fields into the part of a policy line after "name = ", quoting each; empty fields are left out. */
fun kLPolicyJoinedFields(fields: List<String>): String =
    fields.filter { it.isNotEmpty() }.joinToString(", ") { kLPolicyQuotedField(it) }

/** The policy type token as typeString() writes it, e.g. "ss" -> "SS"; an unknown token gives "". */
fun kLPolicyCanonicalTypeToken(token: String): String = when (token.trim().lowercase()) {
    "direct" -> "DIRECT"
    "reject" -> "REJECT"
    "http" -> "HTTP"
    "https" -> "HTTPS"
    "h2-connect", "h2connect" -> "H2-CONNECT"
    "socks5" -> "SOCKS5"
    "socks5-tls" -> "SOCKS5 TLS"
    "ss", "custom" -> "SS"
    "ssr" -> "SSR"
    "trojan" -> "TROJAN"
    "vmess" -> "VMESS"
    "vless" -> "VLESS"
    "ssh" -> "SSH"
    "anytls" -> "AnyTLS"
    "tuic", "tuic-v5" -> "TUIC"
    "hysteria2" -> "Hysteria2"
    "wireguard" -> "WireGuard"
    "amneziawg", "awg" -> "AmneziaWG"
    "masque" -> "MASQUE"
    "tailscale" -> "Tailscale"
    "shadowtls" -> "ShadowTLS"
    "mono" -> "MONO"
    "monolite" -> "MONOLITE"
    else -> ""
}

@JvmName("kLPolicyCanonicalTypeTokenOf")
fun String.kLPolicyCanonicalTypeToken(): String = kLPolicyCanonicalTypeToken(this)

/**
 * A token is known when kLPolicyCanonicalTypeToken gives a non-empty name, so custom, awg and
 * tuic-v5 count as known.
 */
fun kLPolicyTypeTokenIsKnown(token: String): Boolean = kLPolicyCanonicalTypeToken(token).isNotEmpty()

/** The VLESS flow as the adapters compare it: lower case, "none" as empty, the udp443 variant as plain vision. */
fun kLPolicyNormalizedFlow(flow: String): String {
    // " XTLS-RPRX-VISION-UDP443 " gives xtls-rprx-vision, and "None" gives "".
    val value = flow.trim().lowercase()
    return when (value) {
        "none" -> ""
        "xtls-rprx-vision-udp443" -> "xtls-rprx-vision"
        else -> value
    }
}

/** A REALITY short id: up to 16 hex digits, an even number of them. */
fun String.kLPolicyShortIdIsValid(): Boolean =
    length <= 16 && length % 2 == 0 && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** The message a refused policy line carries: the reason without a closing period, or a generic one. */
fun kLPolicyRefusalReason(reason: String?): String =
    reason?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() } ?: "Policy illegal"

/**
 * Reads the Shadowrocket spelling of a WebSocket transport (obfs=websocket, obfs-host=,
 * obfs-uri=) into the transport options. False when the key is not one of them.
 */
fun kLPolicyApplyShadowrocketWebSocketOption(key: String, value: String, options: KLPolicyTransferOptions): Boolean {
    // Keys are matched without regard to case. obfs is consumed only for websocket or ws, after
    // unquoting; any other mode returns false so the caller hands obfs on to setWithConfig.
    when (key.lowercase()) {
        "obfs" -> {
            val mode = unquotedConfigValue(value).lowercase()
            if (mode != "websocket" && mode != "ws") return false
            options.setWithConfig(listOf("ws", "true"))
        }
        "obfs-host" -> {
            // An obfs-host never overrides a Host header already present, yet it still returns
            // true, so the caller does not pass it on.
            if (options.wsHeader.keys.none { it.equals("Host", ignoreCase = true) }) {
                options.wsHeader = options.wsHeader + ("Host" to unquotedConfigValue(value))
            }
        }
        "obfs-uri", "obfs-path" -> options.setWithConfig(listOf("ws-path", value))
        else -> return false
    }
    // True tells the caller the option was consumed here.
    return true
}
