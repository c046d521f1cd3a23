/*
 * Collects constants for the MCP control server in one holder class with no behaviour. Public
 * strings name an endpoint file, a state-change notification and a set of presentation keys.
 * Private values cover protocol versions, size and time limits, metadata keys and error codes.
 * Only the package-private version lists are built when the class loads, through Kotlin list
 * helpers.
 */
package com.CalreZa.KLNEKit.Control.MCP;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class KLMCPServerKt {
	/**
	 * Public String constants set from literals are compile-time constants, so other classes copy
	 * the value when they are compiled; after changing one, recompile every class that uses it.
	 */
	public static final String KLMCPEndpointFileName = "mcp-endpoint";

	public static final String KLMCPServerStateDidChangeNotification = "KLMCPServerStateDidChangeNotification";
	public static final String KLMCPPresentationRunningKey = "running";
	public static final String KLMCPPresentationConfiguredKey = "configured";
	public static final String KLMCPPresentationURLKey = "url";
	public static final String KLMCPPresentationLANURLKey = "lan_url";
	public static final String KLMCPPresentationErrorKey = "error";
	public static final String KLMCPPresentationPortKey = "port";
	public static final String KLMCPPresentationBindKey = "bind";
	public static final String KLMCPPresentationLoopbackKey = "loopback";
	public static final String KLMCPPresentationTokenKey = "token";
	public static final String KLMCPPresentationAnonymousKey = "anonymous";
	public static final String KLMCPPresentationMaskSecretsKey = "mask_secrets";

	private static final String MODERN_PROTOCOL_VERSION = "2026-07-28";
	private static final String HEADERLESS_PROTOCOL_VERSION = "2025-03-26";

	/**
	 * Must stay above SUPPORTED_PROTOCOL_VERSIONS, whose initializer reads it; static fields are
	 * initialised in source order. CollectionsKt.plus builds a new list, so the legacy list keeps
	 * its three entries.
	 */
	static final List<String> LEGACY_PROTOCOL_VERSIONS =
			CollectionsKt.listOf(new String[]{"2025-11-25", "2025-06-18", "2025-03-26"});

	private static final int MAX_REQUEST_BODY_SIZE = 1_048_576;
	private static final double HANDLER_TIMEOUT_SECONDS = 65.0;
	private static final int MAXIMUM_STREAMS = 4;
	private static final double MAXIMUM_STREAM_SECONDS = 60.0;

	private static final String META_PROTOCOL_VERSION_KEY =
			"io.modelcontextprotocol/protocolVersion";
	private static final String META_CLIENT_CAPABILITIES_KEY =
			"io.modelcontextprotocol/clientCapabilities";
	private static final String META_SERVER_INFO_KEY =
			"io.modelcontextprotocol/serverInfo";

	private static final int ERROR_PARSE = -32700;
	private static final int ERROR_INVALID_REQUEST = -32600;
	private static final int ERROR_METHOD_NOT_FOUND = -32601;
	private static final int ERROR_INVALID_PARAMS = -32602;
	private static final int ERROR_HEADER_MISMATCH = -32020;
	private static final int ERROR_UNSUPPORTED_VERSION = -32022;

	// The modern version first, followed by the legacy ones.
	static final List<String> SUPPORTED_PROTOCOL_VERSIONS = CollectionsKt.plus(
			CollectionsKt.listOf(MODERN_PROTOCOL_VERSION),
			LEGACY_PROTOCOL_VERSIONS);
}
