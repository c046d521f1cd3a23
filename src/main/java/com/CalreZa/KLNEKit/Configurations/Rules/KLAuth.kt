/*
 * Stores one credential and compares candidate usernames and passwords against it.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

data class KLAuth(
    val username: String,
    val password: String? = null,

) {
    fun checkUsername (username: String?): Boolean {
        if (username == null || username.isEmpty()) return false
        return this.username == username
    }

    fun checkPassword (password: String?): Boolean {
        // A null stored password accepts only a null candidate; otherwise the values must be
        // equal.
        this.password?.let { if (password != it) return false } ?: password?.let { return false }
        return true
    }

}
