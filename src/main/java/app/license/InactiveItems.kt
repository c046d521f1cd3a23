/*
 * Counts the licensed features that have turned inactive and turns them into one localized
 * sentence for the user. isEmpty decides whether there is anything to report. describe lists the
 * items in a fixed order: HTTPS interception, body capture, rewrites, mocks, scripts, script
 * rules, DNS scripts, then LAN proxy. It skips zero counts and false flags.
 */
package app.license

import android.content.Context
import com.calreza.chute.R

/**
 * 授权失效时转为 inactive 的能力项统计。全为 0 / false 时 [isEmpty] 为 true。
 */
data class InactiveItems(
    /** 此刻为 inactive 的普通脚本数。 */
    val scripts: Int = 0,
    /** 此刻为 inactive 的脚本规则数。 */
    val scriptRules: Int = 0,
    /** 此刻为 inactive 的 DNS 脚本数。 */
    val dnsScripts: Int = 0,
    /** 此刻为 inactive 的重写项数。 */
    val rewrites: Int = 0,
    /** 此刻为 inactive 的 Mock（map local）项数。 */
    val mapLocals: Int = 0,
    /** HTTPS 拦截是否转为 inactive。 */
    val mitm: Boolean = false,
    /** 正文捕获是否转为 inactive。 */
    val bodyCapture: Boolean = false,
    /** 局域网代理是否转为 inactive。 */
    val lanProxy: Boolean = false,
) {
    /**
     * Only exact zeros count as empty. A negative count makes isEmpty false, while describe only
     * lists counts above zero.
     */
    val isEmpty: Boolean
        get() = (((((scripts == 0) && (scriptRules == 0) && (dnsScripts == 0) && (rewrites == 0) && (mapLocals == 0)) && !mitm) && !bodyCapture) && !lanProxy)

    /**
     * 面向用户的摘要：各项文案（%d 由计数填入）以本地分隔符串联后套入总文案。
     * [isEmpty] 时返回 null。
     */
    @Suppress("UnspecifiedLocale")
    fun describe(context: Context): String? {
        if (isEmpty) {
            return null
        }

        // Example: mitm=true and rewrites=2 give two parts, the interception text and then the
        // rewrites text with 2 filled in. The order of these checks is the order the user reads.
        val parts = buildList {
            if (mitm) add(context.getString(R.string.lic_inactive_mitm))
            if (bodyCapture) add(context.getString(R.string.lic_inactive_body_capture))
            if (rewrites > 0) add(context.getString(R.string.lic_inactive_rewrites, rewrites))
            if (mapLocals > 0) add(context.getString(R.string.lic_inactive_mock, mapLocals))
            if (scripts > 0) add(context.getString(R.string.lic_inactive_scripts, scripts))
            if (scriptRules > 0) add(context.getString(R.string.lic_inactive_script_rules, scriptRules))
            if (dnsScripts > 0) add(context.getString(R.string.lic_inactive_dns_scripts, dnsScripts))
            if (lanProxy) add(context.getString(R.string.lic_inactive_lan))
        }
        val sep = context.getString(R.string.lic_inactive_separator)
        val joined = parts.joinToString(sep)
        return context.getString(R.string.lic_inactive_summary, joined)
    }

    /**
     * Replaces the data-class default so that log lines carry the ChuteInactiveItems name with
     * every field.
     */
    override fun toString(): String =
        "ChuteInactiveItems(scripts=$scripts, scriptRules=$scriptRules, dnsScripts=$dnsScripts, rewrites=$rewrites, mapLocals=$mapLocals, mitm=$mitm, bodyCapture=$bodyCapture, lanProxy=$lanProxy)"
}
