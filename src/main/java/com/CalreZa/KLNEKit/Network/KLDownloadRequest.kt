package com.CalreZa.KLNEKit.Network

import java.net.URL

// One concrete HTTP request produced by the chain: the target URL plus the
// headers to send.
class KLDownloadRequest(
    val url: URL,
    val headers: Map<String, String>,
)
