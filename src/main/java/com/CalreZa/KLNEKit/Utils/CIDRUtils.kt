/*
 * Parses an "address/prefix" string into the first and last addresses of its block and tests
 * whether other addresses fall inside that block. The constructor checks the text and then calls
 * calculate, which fills startAddress and endAddress; the getters and isInRange read those fields
 * afterwards. IPv4 and IPv6 are both handled by treating an address as an unsigned big integer of
 * 4 or 16 bytes.
 */
package com.CalreZa.KLNEKit.Utils

import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteBuffer

class CIDRUtils constructor(private val cidr: String)
{
    private var inetAddress: InetAddress? = null
    private var startAddress: InetAddress? = null
    private var endAddress: InetAddress? = null
    private var prefixLength = 0
    private fun calculate()
    {
        val mask: ByteBuffer
        // The address family sets the mask width: a 4-byte address gets a 32-bit mask, and any
        // other address gets a 128-bit mask.
        val isIPv4 = inetAddress!!.address.size == 4
        mask = if (isIPv4) ByteBuffer.allocate(4)
            .putInt(-0x1) else ByteBuffer.allocate(16)
            .putLong(-0x1L)
            .putLong(-0x1L)
        // Applying not to the all-ones value gives a negative number, and the arithmetic right
        // shift keeps prefixLength extra high ones. For an IPv4 /24 this yields -256, so the and
        // below clears the low 8 bits and bitMask.not() is 255.
        val bitMask = BigInteger(1, mask.array()).not().shiftRight(prefixLength)
        val buffer = ByteBuffer.wrap(inetAddress!!.address)
        val ipVal = BigInteger(1, buffer.array())
        val startIp = ipVal.and(bitMask)
        val endIp = startIp.add(bitMask.not())
        val byteStartIp = startIp.toByteArray()
        val byteEndIp = endIp.toByteArray()
        val size = if (isIPv4) 4 else 16
        startAddress = InetAddress.getByAddress(toBytes(byteStartIp, size))
        endAddress = InetAddress.getByAddress(toBytes(byteEndIp, size))
    }

    /**
     * BigInteger.toByteArray can return fewer bytes than the address has, as when 0 becomes a
     * single byte. It can also return one extra leading sign byte when the top bit is set. This
     * keeps the low size bytes and left-pads with zeros, so for IPv4 /0 the five bytes of 2^32-1
     * become ff.ff.ff.ff.
     */
    private fun toBytes(address: ByteArray, size: Int): ByteArray
    {
        val list = mutableListOf<Byte>()
        var index = 0
        while (index < size)
        {
            if (address.count() - 1 - index < 0)
            {
                break
            }

            list.add(0, address[address.size - 1 - index])

            index++
        }

        val fillSize = size - list.count()

        for (i in 0 until fillSize)
        {
            list.add(0, 0)
        }

        val array = ByteArray(list.count())

        repeat(list.count()) {i ->
            array[i] = list[i]
        }

        return array
    }

    /**
     * This is the highest address of the block, in InetAddress text form.
     */
    val broadcastAddress: String
        get() = endAddress!!.hostAddress

    val networkAddress: String
        get() = startAddress!!.hostAddress

    init
    {
        // Only the first slash splits the text, and a non-numeric prefix makes toInt throw
        // NumberFormatException.
        if (!cidr.contains("/"))
        {
            throw IllegalArgumentException("not an valid CIDR format!")
        }
        val index = cidr.indexOf("/")
        val addressPart = cidr.substring(0, index)
        val networkPart = cidr.substring(index + 1)
        inetAddress = InetAddress.getByName(addressPart)
        prefixLength = networkPart.toInt()
        val maxPrefixLength = if (inetAddress!!.address.size == 4) 32 else 128
        if (prefixLength < 0 || prefixLength > maxPrefixLength)
        {
            throw IllegalArgumentException("not an valid CIDR prefix length!")
        }
        calculate()
    }

    /**
     * Both bounds are inclusive, so the network address and the last address both count as in
     * range.
     */
    fun isInRange(ipAddress: String?): Boolean {
        val address = InetAddress.getByName(ipAddress)
        var start = BigInteger(1, startAddress!!.address)
        val end = BigInteger(1, endAddress!!.address)
        val target = BigInteger(1, address.address)
        val st = start.compareTo(target)
        val te = target.compareTo(end)
        return ((st == -1 || st == 0) && (te == -1 || te == 0))
    }

}
