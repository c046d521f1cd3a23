/*
 * Holds an immutable pair of a tag string and a work spec id string.
 */
package app.transport

class WorkSpecTag(@JvmField val tag: String, @JvmField val workSpecId: String)
