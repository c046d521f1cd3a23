/*
 * Gives each script type a fixed integer and a lowercase hyphenated label, and parses labels back
 * into types; typeString and fromString round-trip for all eight constants.
 */
package com.CalreZa.KLNEKit.Configurations

/**
 * value runs 0 to 7 in declaration order, so it always equals the constant's ordinal.
 */
enum class KLSJSScriptType(val value:Int) {
    HTTPRequest(0),
    HTTPResponse(1),
    Rule(2),
    DNS(3),
    Cron(4),
    Event(5),
    HTTPRequestBeforeSend(6),
    Generic(7);

    fun typeString(): String {
        return when (this) {
            HTTPRequest -> "http-request"
            HTTPResponse -> "http-response"
            Rule -> "rule"
            DNS -> "dns"
            Cron -> "cron"
            Event -> "event"
            HTTPRequestBeforeSend -> "http-request-before-send"
            Generic -> "generic"
        }
    }
    companion object {
        /**
         * Matching lowercases the input first, so "DNS" and "dns" both give DNS; any label not
         * listed falls back to HTTPRequest instead of throwing.
         */
        fun fromString(str:String): KLSJSScriptType {
            when (str.lowercase()) {
                "http-request" -> return HTTPRequest
                "http-response" -> return HTTPResponse
                "generic" -> return Generic
                "dns" -> return DNS
                "cron" -> return Cron
                "rule" -> return Rule
                "event" -> return Event
                "http-request-before-send" -> return HTTPRequestBeforeSend
            }
            return HTTPRequest
        }
    }
}
