/*
 * Keeps a list of KLAuth entries and reports whether any single entry accepts a username, or a
 * username and password together; an empty list matches nothing.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

class KLAuthArray {
    private val auths = mutableListOf<KLAuth>()

    fun checkUsername (username: String?): Boolean {
        auths.let {
            if (it.isEmpty()) return false
            for (auth in it) {
                if (auth.checkUsername(username))
                    return true
            }
        }
        return false
    }

    fun checkUsername (username: String?, password: String?): Boolean {
        auths.let {
            if (it.isEmpty()) return false
            for (auth in it) {
                // Both checks must pass on the same entry, so one entry's username cannot pair
                // with another entry's password.
                if (auth.checkUsername(username) && auth.checkPassword(password))
                    return true
            }
        }
        return false
    }

    fun addAuth(auth: KLAuth) {
        auths.add(auth)
    }

    fun removeAuth(auth: KLAuth) {
        auths.remove(auth)
    }

}
