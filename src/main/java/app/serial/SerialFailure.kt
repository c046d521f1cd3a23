/*
 * A DetailEntry carrying a message; the two-argument constructor ignores flags.
 */
package app.serial

class SerialFailure(message: String) : DetailEntry(message) {
  constructor(message: String, flags: Int) : this(message)
}
