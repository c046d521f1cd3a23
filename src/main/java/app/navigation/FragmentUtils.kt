/*
 * Walks a fragment's parent chain, popping back stacks along the way, and builds and logs reuse
 * errors. throwFragmentReuse creates a FragmentReuseException, passes it to logReuseException,
 * then runs popAll on the same fragment.
 */
package app.navigation

import w4.FragmentLog
import w4.SettingGroup

@JvmField
val EMPTY: FragmentPopResult = FragmentPopResult.EMPTY

/**
 * Calls popBackStack on each fragment in the chain that has a back stack, moving up through
 * parentFragment until it is null; a null argument returns EMPTY at once.
 */
fun popAll(fragment: SettingGroup?): FragmentPopResult {
    var currentFragment = fragment
    while (currentFragment != null) {
        if (currentFragment.hasBackStack()) {
            currentFragment.popBackStack()
        }
        currentFragment = currentFragment.parentFragment
    }
    return EMPTY
}

fun logReuseException(exception: FragmentReuseException) {
    if (FragmentLog.isLoggable(3)) {
        exception.fragment.javaClass
    }
}

fun throwFragmentReuse(fragment: SettingGroup, previousFragmentId: String) {
    val exception = FragmentReuseException(
        fragment,
        "Attempting to reuse fragment $fragment with previous ID $previousFragmentId"
    )
    logReuseException(exception)
    popAll(fragment).javaClass
}
