/*
 * Resolves host names over DNS-over-HTTPS and relays raw DNS wire queries, sending each one
 * through an injected test handler, a caller-supplied policy transport or a KLURLSession POST. The
 * address path builds a single-question query with KLDNSObject, sends it on the KLURLSession path,
 * then keeps only answers of the requested record type and reports the TTL of the last one. Except
 * for replies from the injected handlers, each query and response must be 1 to 65536 bytes and
 * must parse, and a response must match its query by ID, question type, class and name. Known
 * KLDoHService names are replaced by their wire API host before the URL is built, and any other
 * value is used as the host itself. Early validation failures complete on the caller's thread;
 * other results complete from the session callback, the injected handler or the background
 * coroutine.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Network.KLURLRequest
import com.CalreZa.KLNEKit.Network.KLURLSession
import com.CalreZa.KLNEKit.Network.KLURLSessionResponseTooLargeException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object KLDoHUtils {
    
    /**
     * Receives the caller's service string before the wireHost mapping, and is called only after
     * the query passed validation, even when wireQueryHandler then takes the call.
     */
    @Volatile
    internal var directSkipCertVerifyObserverForTesting: ((String, Boolean) -> Unit)? = null
    private const val DNS_MESSAGE_CONTENT_TYPE = "application/dns-message"
    /**
     * Inclusive upper bound for queries and for responses on every path, and the byte cap handed
     * to KLURLSession.
     */
    private const val MAXIMUM_DNS_MESSAGE_BYTES = 65536
    /**
     * The same three-second limit in two units: seconds for KLURLSession, milliseconds for the
     * policy request.
     */
    private const val REQUEST_TIMEOUT_SECONDS = 3.0
    private const val REQUEST_TIMEOUT_MILLIS = 3000L
    /**
     * When set, takes every address query before any blank or service check, and ecsSubnet is not
     * passed to it.
     */
    @Volatile
    var queryHandler: ((String, String, Boolean, (List<String>?, Int, Error?) -> Unit) -> Unit)? = null
    /**
     * When set, receives validated direct wire queries as a copy; its reply is copied but not
     * checked against the query.
     */
    @Volatile
    var wireQueryHandler: ((String, ByteArray, (ByteArray?, Error?) -> Unit) -> Unit)? = null
    /**
     * Runs policy-transport requests on Dispatchers.Default; SupervisorJob keeps one failed launch
     * from cancelling the scope for later requests.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * ttl is -1 when no answer of the requested type was found.
     */
    data class ResponseData(
        val ips: List<String>,
        val ttl: Int
    )

    fun query(host: String, domain: String, isIPv6: Boolean, complete: (List<String>?, Int, Error?) -> Unit) {
        query(host, domain, isIPv6, null, complete)
    }

    /**
     * Completion receives either the addresses and TTL with a null error, or null, -1 and an
     * error.
     */
    fun query(host: String, domain: String, isIPv6: Boolean, ecsSubnet: String?, complete: (List<String>?, Int, Error?) -> Unit) {
        val injectedHandler = queryHandler
        if (injectedHandler != null) {
            injectedHandler(host, domain, isIPv6, complete)
            return
        }

        val serviceObject = findService(host)
        if (serviceObject == null) {
            queryWithHost(host, domain, isIPv6, ecsSubnet, complete)
        } else {
            queryWithService(serviceObject, domain, isIPv6, ecsSubnet, complete)
        }
    }

    private fun queryWithHost(
        host: String,
        domain: String,
        isIPv6: Boolean,
        ecsSubnet: String?,
        completion: (List<String>?, Int, Error?) -> Unit
    ) {
        // Domain is checked first, so when both values are blank the domain error is reported.
        if (domain.isBlank()) {
            completion(null, -1, Error("DoH Domain Blank"))
            return
        }

        if (host.isBlank()) {
            completion(null, -1, Error("DoH API Blank"))
            return
        }

        queryDNSWithHost(host, domain, isIPv6, ecsSubnet, completion)
    }

    private fun queryDNSWithHost(
        host: String,
        domain: String,
        isIPv6: Boolean,
        ecsSubnet: String?,
        completion: (List<String>?, Int, Error?) -> Unit
    ) {
        // The bytes from toData are both sent and later used to match the response.
        val dnsObject = KLDNSObject(domain, isIPv6)
        dnsObject.ecsSubnet = ecsSubnet
        val queryData = dnsObject.toData()
        // Calls the private KLURLSession path directly, so wireQueryHandler and the test observer
        // never see address queries.
        queryDNSWithHost(host, queryData) { data, e ->
            if (e != null || data == null) {
                completion(null, -1, e ?: Error("Empty DoH response"))
            } else {
                // Exceptions from parsing, including require failures, become the error with their
                // message.
                runCatching {
                    parseDNSResponse(data, queryData, isIPv6)
                }.onSuccess { response ->
                    completion(response.ips, response.ttl, null)
                }.onFailure { parseError ->
                    completion(null, -1, Error(parseError.message ?: "Invalid DoH response"))
                }
            }
        }
    }

    private fun queryWithService(
        service: KLDoHService,
        domain: String,
        isIPv6: Boolean,
        ecsSubnet: String?,
        completion: (List<String>?, Int, Error?) -> Unit
    ) {
        // Blank checks then apply to the service's wireApi value, not to the service name.
        queryWithHost(service.wireApi, domain, isIPv6, ecsSubnet, completion)
    }

    /** Queries a raw DNS wire message and returns the matching wire response. */
    fun query(service: String, queryData: ByteArray, complete: (ByteArray?, Error?) -> Unit) {
        query(service, queryData, null, complete = complete)
    }

    /** Queries a raw DNS wire message after validating it and copying callback data. */
    fun query(
        service: String,
        queryData: ByteArray,
        policyTransport: ((KLDoHPolicyRequest) -> KLDoHPolicyResponse?)?,
        skipCertVerify: Boolean = false,
        complete: (ByteArray?, Error?) -> Unit
    ) {
        // The validated result is a copy, so later changes to the caller's array do not affect the
        // bytes sent.
        val normalizedQuery = validatedWireQueryData(queryData)
        if (normalizedQuery == null) {
            complete(null, Error("Malformed DNS wire query"))
            return
        }
        val apiHost = findService(service)?.wireApi ?: service
        // The policy path takes precedence over both the observer and wireQueryHandler.
        if (policyTransport != null) {
            queryDNSWithHost(apiHost, normalizedQuery, policyTransport, skipCertVerify, complete)
            return
        }

        // Test observers only see direct queries, together with their certificate-verification setting.
        directSkipCertVerifyObserverForTesting?.invoke(service, skipCertVerify)
        val injectedHandler = wireQueryHandler
        if (injectedHandler != null) {
            // Copies in both directions, so the handler and the caller never share an array.
            injectedHandler(service, normalizedQuery.copyOf()) { data, e ->
                complete(data?.copyOf(), e)
            }
            return
        }

        queryDNSWithHost(apiHost, normalizedQuery, skipCertVerify, complete)
    }

    private fun queryDNSWithHost(host: String, queryData: ByteArray, completion: (ByteArray?, Error?) -> Unit) {
        queryDNSWithHost(host, queryData, skipCertVerify = false, completion)
    }

    private fun queryDNSWithHost(
        host: String,
        queryData: ByteArray,
        skipCertVerify: Boolean,
        completion: (ByteArray?, Error?) -> Unit
    ) {
        // Validated again because the address path reaches this method without passing the public
        // query.
        val normalizedQuery = validatedWireQueryData(queryData)
        if (normalizedQuery == null) {
            completion(null, Error("Malformed DNS wire query"))
            return
        }
        val site = serviceUrl(host)
        if (site == null) {
            completion(null, Error("Invalid DoH service URL"))
            return
        }
        val request = KLURLRequest(
            site,
            "POST",
            mapOf(
                "Content-Type" to DNS_MESSAGE_CONTENT_TYPE,
                "Accept" to DNS_MESSAGE_CONTENT_TYPE
            ),
            normalizedQuery
        )
        // The byte cap lets the session reject a body larger than 65536 bytes with
        // KLURLSessionResponseTooLargeException.
        val task = KLURLSession.dataTaskWithRequest(
            request,
            REQUEST_TIMEOUT_SECONDS,
            MAXIMUM_DNS_MESSAGE_BYTES.toLong()
        ) { result ->
            val error = result.error
            if (error != null) {
                val message = if (error is KLURLSessionResponseTooLargeException) {
                    "DoH response exceeded $MAXIMUM_DNS_MESSAGE_BYTES bytes"
                } else {
                    errorSummary(error)
                }
                completion(null, Error(message))
                return@dataTaskWithRequest
            }
            // A missing response counts as status 0, which gives the error "HTTP status 0".
            val status = result.response?.statusCode ?: 0
            if (status != 200) {
                completion(null, Error("DoH server returned HTTP status $status"))
                return@dataTaskWithRequest
            }
            // Missing data becomes an empty array, which fails the 1..65536 size check.
            val responseData = validatedWireResponseData(result.data ?: ByteArray(0), normalizedQuery)
            if (responseData == null) {
                completion(null, Error("Invalid DoH wire response"))
                return@dataTaskWithRequest
            }
            completion(responseData, null)
        }
        // Verification is skipped if either the caller asks for it or the manager-wide setting is
        // on.
        task.skipCertVerify = skipCertVerify || KLDNSManager.encryptedDNSSkipCertVerification
        task.reusesConnection = true
        // Nothing is sent until resume is called, so both flags must be set before this line.
        task.resume()
    }

    /** Queries through a caller-supplied policy transport on the background coroutine scope. */
    private fun queryDNSWithHost(
        host: String,
        queryData: ByteArray,
        policyTransport: (KLDoHPolicyRequest) -> KLDoHPolicyResponse?,
        skipCertVerify: Boolean,
        completion: (ByteArray?, Error?) -> Unit
    ) {
        // Unlike the session path, the query is not validated again here; the public query has
        // already validated it.
        val site = serviceUrl(host)
        if (site == null) {
            completion(null, Error("Invalid DoH service URL"))
            return
        }
        val request = KLDoHPolicyRequest(
            site,
            "POST",
            mapOf(
                "Content-Type" to DNS_MESSAGE_CONTENT_TYPE,
                "Accept" to DNS_MESSAGE_CONTENT_TYPE
            ),
            queryData,
            skipCertVerify,
            REQUEST_TIMEOUT_MILLIS
        )
        // The completion runs on the coroutine's thread, not on the caller's.
        coroutineScope.launch {
            // Any exception thrown by the transport is caught and reported through errorSummary.
            val outcome = runCatching { policyTransport(request) }
            val failure = outcome.exceptionOrNull()
            if (failure != null) {
                completion(null, Error(errorSummary(failure)))
                return@launch
            }
            val response = outcome.getOrNull()
            // A null result from the transport means the request did not finish.
            if (response == null) {
                completion(null, Error("DoH request through the policy did not complete"))
                return@launch
            }
            if (response.status != 200) {
                completion(null, Error("DoH server returned HTTP status ${response.status}"))
                return@launch
            }
            // The transport has no byte cap of its own, so the size is checked here to give a
            // specific message before the general validation.
            if (response.body.size > MAXIMUM_DNS_MESSAGE_BYTES) {
                completion(null, Error("DoH response exceeded $MAXIMUM_DNS_MESSAGE_BYTES bytes"))
                return@launch
            }
            val validatedResponse = validatedWireResponseData(response.body, queryData)
            if (validatedResponse == null) {
                completion(null, Error("Invalid DoH wire response"))
                return@launch
            }
            completion(validatedResponse, null)
        }
    }

    /**
     * Joins up to three non-blank messages from a throwable and its causes,
     * falling back to the type name or "Unknown error".
     */
    private fun errorSummary(error: Throwable): String {
        // Example: "timeout" caused by an exception with a blank message, caused by "reset", gives
        // "timeout: reset".
        val summary = generateSequence(error) { it.cause }
            .mapNotNull { it.message?.takeIf { message -> message.isNotBlank() } }
            .take(3)
            .joinToString(separator = ": ")
        // An anonymous class has an empty simpleName, which leads to "Unknown error".
        return summary.ifBlank { error.javaClass.simpleName.ifBlank { "Unknown error" } }
    }

    private fun findService(host: String): KLDoHService? {
        // Matches the service field exactly and case-sensitively, and the first matching entry
        // wins.
        return KLDoHService.entries.find { it.service == host }
    }

    private fun parseDNSResponse(resp: ByteArray, sourceData: ByteArray, isIPv6: Boolean): ResponseData {
        // Validated again so the method holds its own checks no matter which path supplied the
        // bytes.
        val validatedResponse = validatedWireResponseData(resp, sourceData)
        require(validatedResponse != null) { "Invalid DoH wire response" }
        val dnsObject = KLDNSObject(validatedResponse)
        val requestObject = KLDNSObject(sourceData)
        require(requestObject.questions.firstOrNull() != null) { "Malformed DoH wire query" }
        // AAAA for IPv6, A otherwise
        val targetType = if (isIPv6) 28 else 1
        // Answers of other types, such as aliases, and answers with empty data are dropped.
        val answers = dnsObject.answers?.filter { it.atype == targetType && !it.data.isNullOrEmpty() }.orEmpty()
        return ResponseData(
            ips = answers.mapNotNull { it.data },
            ttl = answers.lastOrNull()?.ttl ?: -1
        )
    }

    private fun serviceUrl(host: String): URL? {
        return KLDoHEndpoint.wireURL(host)
    }

    private fun validatedWireQueryData(queryData: ByteArray): ByteArray? {
        // An empty array or one of 65537 bytes is rejected before any parsing.
        if (queryData.size !in 1..MAXIMUM_DNS_MESSAGE_BYTES) return null
        // A parse exception counts as an invalid query.
        val dnsObject = runCatching { KLDNSObject(queryData) }.getOrNull()
        if (dnsObject == null || dnsObject.type != KLDNSObjectType.Query) return null
        // The header count and the parsed question list must each show exactly one question.
        if (dnsObject.qdCount != 1 || dnsObject.questions.size != 1) return null
        return queryData.copyOf()
    }

    private fun validatedWireResponseData(
        responseData: ByteArray,
        sourceData: ByteArray
    ): ByteArray? {
        if (responseData.size !in 1..MAXIMUM_DNS_MESSAGE_BYTES) return null
        // Both messages are parsed here, and any parse exception turns into a null result.
        val requestObject = runCatching { KLDNSObject(sourceData) }.getOrNull() ?: return null
        val responseObject = runCatching { KLDNSObject(responseData) }.getOrNull() ?: return null
        val requestQuestion = requestObject.questions.firstOrNull() ?: return null
        val responseQuestion = responseObject.questions.firstOrNull() ?: return null
        // ID bytes must be equal and the names are compared ignoring case, so "Example.com"
        // matches "example.com".
        if (
            requestObject.type != KLDNSObjectType.Query ||
            responseObject.type != KLDNSObjectType.Response ||
            requestObject.qdCount != 1 ||
            responseObject.qdCount != 1 ||
            !requestObject.id.contentEquals(responseObject.id) ||
            requestQuestion.qtype != responseQuestion.qtype ||
            requestQuestion.qclass != responseQuestion.qclass ||
            !requestQuestion.qname.equals(responseQuestion.qname, ignoreCase = true)
        ) {
            return null
        }
        // Returns a copy so the caller cannot change the array the transport handed over.
        return responseData.copyOf()
    }

    /** Returns the wire API host of a known service, or the given value unchanged. */
    fun wireHost(service: String): String {
        // Uses the same mapping the public wire query applies before building the URL.
        return findService(service)?.wireApi ?: service
    }

    internal fun wireHostOfServiceForTesting(service: KLDoHService): String {
        return service.wireApi
    }

    /**
     * True exactly when the private validator would accept the response for this query.
     */
    internal fun validateWireResponseForTesting(
        responseData: ByteArray,
        queryData: ByteArray
    ): Boolean = validatedWireResponseData(responseData, queryData) != null

}
