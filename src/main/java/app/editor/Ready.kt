/*
 * A test response that pairs one policy with a list of upstream policies.
 */
package app.editor

import com.CalreZa.KLNEKit.Configurations.KLPolicy

data class Ready(val policy: KLPolicy, val upstreams: List<KLPolicy>) : TestResponse()
