package app.util2

import app.policy.collectPolicyNames
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import ji.t_2
import q.k0_2
import q.l0_2

/**
 * Scatter Map 工具类
 */
object ScatterMapUtils {

    /**
     * 打包两个浮点数为一个Long值
     *
     * @param x 第一个浮点数
     * @param y 第二个浮点数
     * @return 打包后的Long值
     */
    fun packFloats(x: Float, y: Float): Long {
        val xBits = x.toRawBits().toLong()
        val yBits = y.toRawBits().toLong()
        // The mask is required because toLong sign-extends: y = -1f has bits 0xBF800000, which
        // would otherwise fill the upper 32 bits with ones and overwrite x.
        return (xBits shl 32) or (yBits and 0xffffffffL)
    }

    /**
     * Scatter Map添加键值对方法，支持重复键累积值
     *
     * @param map Scatter映射表
     * @param key 键
     * @param value 值
     */
    fun putAccumulating(map: k0_2, key: Any?, value: Any?) {
        val index = map.f(key)
        val incomingValue: Any? =
            if (index >= 0) {
                val current = map.c[index]
                when (current) {
                    null -> value
                    // 多值列表：追加到已有列表中
                    is l0_2 -> {
                        current.a(value)
                        current
                    }
                    else -> if (current !== value) l0_2().apply {
                        a(current)
                        a(value)
                    } else current
                }
            } else {
                value
            }
        if (index < 0) {
            // A negative index is the bitwise inverse of the free slot, and the key is written
            // only for new entries.
            val insertIndex = index.inv()
            map.b[insertIndex] = key
            map.c[insertIndex] = incomingValue 
        } else {
            map.c[index] = incomingValue
        }
    }

    /**
     * 创建一个新的空 Scatter Map
     *
     * @return 新的 Scatter Map
     */
    fun newScatterMap(): k0_2 =
        k0_2()

    /**
     * 判断策略类型是否为代理类型
     *
     * @param type 策略类型字符串
     * @return 如果是代理类型返回true，否则返回false
     */
    fun isProxyType(type: String?): Boolean {
        val trimmed = type?.trim()
        // A null type trims to null, and the nullable equals then returns false, so null is never
        // a proxy type.
        return trimmed.equals("PROXY", ignoreCase = true)
    }

    /**
     * 检查是否具有代理规则
     *
     * 若任一策略类型或策略组名本身即为代理类型，返回 false；
     * 否则若任一策略组包含代理策略，或编辑内容映射出代理类型，返回 true。
     *
     * @param policyTypes 策略类型列表
     * @param policyGroups 策略组列表
     * @param content 编辑内容
     * @return 按上述规则得到的结果
     */
    fun hasProxyRule(policyTypes: ArrayList<String?>, policyGroups: List<KLPolicyGroup>, content: t_2): Boolean {
        val policyGroupList = policyGroups.toList()
        val groupNames = policyGroupList.map { group -> group.name }

        // 检查所有策略类型是否包含代理类型
        if (policyTypes.any { isProxyType(it) }) return false
        // 检查所有组名是否包含代理类型
        if (groupNames.any { isProxyType(it) }) return false
        // 检查策略组中的策略类型是否包含代理类型
        if (policyGroupList.any {
                val polices_names = collectPolicyNames(it)
                when {
                    // A group with no policy names counts as not containing a proxy.
                    polices_names.isEmpty() -> null
                    else -> polices_names.any { name -> isProxyType(name) }
                } ?: return@any false
            }) return true
        // 检查编辑内容中是否包含代理规则
        return content.a.any { isProxyType(content.b.invoke(it) as String?) }
    }

    /**
     * Remove a mapping from [map] only if the key currently maps to [value].
     * For single values, compares via equality (==). For multi-value lists, removes the
     * specific value from the list and deletes the key if the list becomes empty.
     * Returns true if any removal happened.
     */
    fun removeMapping(map: k0_2, key: Any?, value: Any?): Boolean {
        val current = map.g(key) ?: return false
        if (current is l0_2) {
            val removed = current.l(value)
            if (removed && current.g()) {
                map.k(key)
            }
            return removed
        }
        if (current == value) {
            map.k(key)
            return true
        }
        return false
    }

    /**
     * 根据值删除映射项
     *
     * @param scatterMap 包含映射的 Scatter Map
     * @param value 要查找并删除映射项的值
     */
    fun removeValue(scatterMap: k0_2, value: Any?) {
        val metadata = scatterMap.a
        // The final metadata word is never visited; with a single word, last is -1 and the loop
        // body never runs.
        val last = metadata.size - 2
        for (i in 0..last) {
            val slot = metadata[i]
            // A group is scanned unless every one of its eight bytes has the high bit set and bit
            // 0 clear.
            if (slot.inv() shl 7 and slot and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                // Gives 8 for every word before last and 7 for last: at i == last, (0).inv() ushr
                // 31 is 1, so 8 - 1 = 7.
                val slotBits = 8 - (i - last).inv().ushr(31)

                var bits = slot
                for (j in 0 until slotBits) {
                    // Only bytes below 128, with the high bit clear, are treated as occupied
                    // slots.
                    if (bits and 0xFFL < 128L) {
                        // Word i, byte j maps to slot i * 8 + j, e.g. i = 2, j = 3 gives slot 19.
                        val index = (i shl 3) + j
                        val valEntry = scatterMap.c[index]
                        val shouldRemove = when (valEntry) {
                            is l0_2 -> {
                                valEntry.l(value)
                                valEntry.g()
                            }
                            else -> valEntry === value
                        }
                        if (shouldRemove) {
                            scatterMap.l(index)
                        }
                    }
                    bits = bits shr 8
                }

                if (slotBits != 8) break
            }

            if (i == last) break
        }
    }
}
