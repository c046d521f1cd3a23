package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * One direct-tcpip channel of a [KLSSHSession]. Events go to [delegate]; write echoes its tag in
 * sshChannelDidWrite.
 */
interface KLSSHChannel {
    var delegate: KLSSHChannelDelegate?
    val isOpen: Boolean
    val isClosed: Boolean

    fun open()

    fun close()

    fun pauseReading()

    fun resumeReading()

    fun write(data: ByteArray, tag: Int?)
}
