/*
 * Wraps one identity string in a plain class without data-class equality.
 */
package app.license

class UserIdentity(
    val identity: String
)
