package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * 不支持类型的 Outbound Factory — 返回失败适配器（fallback）。
 *
 * 核心模块：处理不支持的 Outbound 类型
 * 1. 构造时接收类型名称，用于日志输出
 * 2. [getAdapterSocket] / [getUDPAdapter] 返回 [KLFailAdapterSocket] / [KLFailUDPAdapter]（请求失败）
 * 3. 异步版本同样立即调用回调并传入 fail 对象（TCP）或 null（UDP）
 *
 * 决策：
 * - 用于解析但不实现的 proxy 类型
 * - 不抛异常而是返回 fail 适配器
 *
 * @param policyType 策略类型名称
 * @param name 策略名称
 * @param serverPort 服务端口（可选）
 */
internal class KLUnsupportedAdapterFactory(
    private val policyType: String,
    name: String? = null,
    override var serverPort: Int? = null
) : KLAdapterFactory(name) {
    override val supportsUnderlyingProxy: Boolean = false

    override fun getAdapterSocket(): KLAdapterSocket {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "Policy type $policyType is parsed but not supported by Kotlin runtime"
            }, level)
        }
        // Every call returns the same shared failing socket object.
        return KLFailAdapterSocket
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        // Runs synchronously on the caller's thread. Each call logs the warning again.
        block(getAdapterSocket())
    }

    /**
     * Each call builds a new failing UDP adapter carrying this policy's name.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter? = KLFailUDPAdapter(policyType).also {
        it.name = name
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        // Unlike the synchronous path, the callback receives no adapter at all.
        block(null)
    }
}
