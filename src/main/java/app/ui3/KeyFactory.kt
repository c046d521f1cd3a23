/*
 * Both functions pass the name unchanged to the same r4.d call.
 */
package app.ui3

fun fileKey(name: String) = r4.d(name)

fun resourceKey(name: String) = r4.d(name)
