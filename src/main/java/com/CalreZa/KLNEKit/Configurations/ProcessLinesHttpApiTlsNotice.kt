package com.CalreZa.KLNEKit.Configurations

/** Notice that http-api-tls is not supported. */
internal class ProcessLinesHttpApiTlsNotice : () -> String {
    /**
     * Fixed text; the class carries no state, so every instance builds the same message.
     */
    override fun invoke(): String = "http-api-tls is not supported; the HTTP controller listens in plain HTTP"
}
