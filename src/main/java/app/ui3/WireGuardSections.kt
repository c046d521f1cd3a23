/*
 * Builds the WireGuard editing column and supplies permission and colour-state-list helpers. The
 * composable splits the draft's WireGuard text into non-empty lines and shares them with three
 * cards, while the text-field states live in remember so they persist across recompositions. The
 * permission helpers handle the notification permission specially on releases before API 33. The
 * check answers from the notifications-enabled test, and the request drops that permission. The
 * colour loader looks in a lock-guarded cache keyed by resources and theme, inflates and stores
 * the list on a miss, and otherwise hands off to a fallback.
 */
package app.ui3

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.chute.R
import app.config.StructuredConfigDraft
import app.ui.ProfileSection
import app.ui.ProfileSectionContent
import app.ui.SectionCard
import app.ui.WireGuardSectionContent
import app.ui.toNonEmptyLines
import java.util.Arrays
import java.util.HashSet
import java.util.WeakHashMap

// Cards for adding a section, adding a key-value pair and listing the current WireGuard config lines.
@Composable
fun renderWireGuardSections(
    draft: StructuredConfigDraft,
    onDraftChange: (StructuredConfigDraft) -> Unit,
) {
    // Lines are derived from the draft on each recomposition, so every card sees the current
    // config whenever a new draft is passed in after onDraftChange.
    val lines = draft.wireGuardConfig.toNonEmptyLines()
    var kvKey by remember { mutableStateOf("") }
    var kvValue by remember { mutableStateOf("") }
    var newSectionType by remember { mutableStateOf("") }
    // These four values are local to this composable and are lost when it leaves composition, and
    // the new section name starts as WireGuard.
    var newSectionName by remember { mutableStateOf("WireGuard") }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCard(stringResource(R.string.ef_wg_section_add_section)) {
            // This card gets only the section type and name state, and the next card gets only the
            // key and value state.
            WireGuardSectionContent(
                lines = lines,
                draft = draft,
                onDraftChange = onDraftChange,
                value = newSectionType,
                onValueChange = { newSectionType = it },
                sectionName = newSectionName,
                onSectionNameChange = { newSectionName = it },
            )
        }
        SectionCard(stringResource(R.string.ef_wg_add_key_value)) {
            WireGuardSectionContent(
                lines = lines,
                draft = draft,
                onDraftChange = onDraftChange,
                kvKey = kvKey,
                onKvKeyChange = { kvKey = it },
                kvValue = kvValue,
                onKvValueChange = { kvValue = it },
            )
        }
        SectionCard(stringResource(R.string.ef_wg_section_current)) {
            ProfileSectionContent(
                section = ProfileSection.WIREGUARD_CONFIG,
                lines = lines,
                draft = draft,
                onDraftChange = onDraftChange,
            )
        }
    }
}

// Before API 33 the notification permission is granted exactly when notifications are enabled.
fun checkSelfPermission(context: Context, permission: String?): Int {
    // A null permission fails at once with a NullPointerException instead of reaching the
    // framework check.
    if (permission == null) {
        throw NullPointerException("permission must be non-null")
    }
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
        // The result mirrors PackageManager's values, 0 for granted and -1 for denied, without
        // asking the framework.
        if (q3.t_2.a(q3.u_2(context).a)) {
            return 0
        }
        return -1
    }
    // Every other permission, and the notification permission from API 33 on, is checked against
    // the calling process and user ids.
    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
}

// Loads a colour state list through a per-resources/theme cache, falling back to the framework.
fun loadColorStateList(context: Context, id: Int): ColorStateList? {
    val resources = context.resources
    val theme: Resources.Theme? = context.theme
    // The cache key pairs the resources with the theme, which may be null.
    val key = s3.l_2(resources, theme)
    val cached: ColorStateList? = synchronized(s3.m_2.c) {
        val entries = s3.m_2.b.get(key) as SparseArray<s3.k_2>?
        var found: ColorStateList? = null
        if (entries != null && entries.size() > 0) {
            val entry = entries.get(id)
            if (entry != null) {
                // A cached entry is reused only if it was stored for an equal configuration and a
                // matching theme hash, where 0 stands for no theme. A stale entry is removed, so
                // the next lookup inflates again.
                if (entry.b.equals(resources.configuration)
                    && (theme == null && entry.c == 0 || theme != null && entry.c == theme.hashCode())
                ) {
                    found = entry.a
                } else {
                    entries.remove(id)
                }
            }
        }
        found
    }
    if (cached != null) {
        return cached
    }
    // The TypedValue is kept per thread and reused, so concurrent callers never share one
    // instance.
    val typedValues = s3.m_2.a as ThreadLocal<TypedValue>
    var value = typedValues.get()
    if (value == null) {
        value = TypedValue()
        typedValues.set(value)
    }
    // References are resolved, so an id that points at another resource reports the type of the
    // final value.
    resources.getValue(id, value, true)
    val type = value.type
    var list: ColorStateList? = null
    // Plain colour values are not XML and are left to the framework
    if (type < 28 || type > 31) {
        val parser: XmlResourceParser = resources.getXml(id)
        // An inflation failure is logged and leaves list null, which sends the call to the
        // framework fallback below.
        try {
            list = s3.c_2.a(resources, parser, theme)
        } catch (e: Exception) {
            Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e)
        }
    }
    if (list != null) {
        val inflated: ColorStateList = list
        synchronized(s3.m_2.c) {
            val cache = s3.m_2.b as WeakHashMap<Any, SparseArray<s3.k_2>>
            var entries = cache.get(key)
            if (entries == null) {
                entries = SparseArray()
                cache.put(key, entries)
            }
            // Only inflated lists are cached, and fallback results are never stored, so those ids
            // reach the fallback on every call.
            entries.append(id, s3.k_2(inflated, key.a.configuration, theme))
        }
    } else {
        list = s3.j.b(resources, id, theme)
    }
    return list
}

fun requestPermissions(activity: Activity, permissions: Array<String?>, requestCode: Int) {
    // Indices to drop are collected first, so the remaining permissions keep their original order.
    val excluded = HashSet<Int>()
    for (index in permissions.indices) {
        // Validation covers the whole array before any filtering, so one null or empty entry
        // rejects the entire request.
        if (TextUtils.isEmpty(permissions[index])) {
            throw IllegalArgumentException(
                "Permission request for permissions " + Arrays.toString(permissions) +
                    " must not contain null or empty values"
            )
        }
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permissions[index], "android.permission.POST_NOTIFICATIONS")) {
            excluded.add(index)
        }
    }
    val size = excluded.size
    val filtered: Array<String?> = if (size > 0) arrayOfNulls(permissions.size - size) else permissions
    if (size > 0) {
        // When every requested permission was dropped, no request is sent.
        if (size == permissions.size) {
            return
        }
        // For example, CAMERA followed by POST_NOTIFICATIONS below API 33 yields a one-element
        // array holding only CAMERA.
        var next = 0
        for (index in permissions.indices) {
            if (!excluded.contains(index)) {
                filtered[next] = permissions[index]
                next++
            }
        }
    }
    if (activity is q3.d) {
        val validator: q3.d = activity
    }
    // When nothing was excluded, the original array is passed on as it is.
    q3.a_2.b(activity, filtered, requestCode)
}
