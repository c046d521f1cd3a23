/*
 * Builds a warning that the named download policy is undefined, so the download is refused instead
 * of sent directly.
 */
package com.CalreZa.KLNEKit.Manager

class KLPolicyManagerDownloadTextThroughPolicyLambda20KLLogWarning1(private val name: String) : () -> String {
    override fun invoke(): String {
        return "Download policy '$name' is not defined; the download is refused rather than sent directly"
    }
}
