/*
 * Implements the AEGIS-128L and AEGIS-256 authenticated ciphers on 16-byte blocks, using an AES
 * round built from a generated S-box. Each public call checks key and nonce sizes, then passes a
 * VTable and a state size to the shared encrypt or decrypt routine. That routine runs init,
 * absorbs associated data in padded chunks of rate bytes, processes the message the same way, and
 * finishes with mac. The state is a fresh array of 16-byte blocks for each call, and every update
 * changes it in place. Calls must therefore run in the order init, absorb, message blocks, mac, or
 * the tags will not match.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD

/**
 * Holds no mutable fields; each call builds its own state array, so calls share only the read-only
 * S-box and constants.
 */
object KLAEGIS {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    const val AEGIS256_KEY_SIZE: Int = 32
    /**
     * aegis256Init splits the key and the nonce into two 16-byte halves, so both must be exactly
     * 32 bytes.
     */
    const val AEGIS256_NONCE_SIZE: Int = 32

    /**
     * AEGIS-128L uses the key and nonce as single 16-byte blocks; init uses copyOf(16), so only
     * the public size checks keep other lengths out.
     */
    const val AEGIS128L_KEY_SIZE: Int = 16
    const val AEGIS128L_NONCE_SIZE: Int = 16

    /**
     * Both variants append this many tag bytes after the ciphertext, and decrypt treats the last
     * 16 input bytes as the tag.
     */
    const val TAG_SIZE: Int = 16

    // -------------------------------------------------------------------------
    // AES S-box generation (GF(2^8) with 0x11b)
    // -------------------------------------------------------------------------

    private val SBOX: ByteArray = ByteArray(256) { i ->
            val x = i
            // Zero has no inverse, so it maps to 0 before the affine step; for any other x, gfInv
            // returns the multiplicative inverse.
            val y = if (x == 0) 0 else gfInv(x)
            // Affine step: y XOR its four left rotations XOR 0x63, cut to 8 bits by the mask
            // below.
            val s = y xor rotl8(y, 1) xor rotl8(y, 2) xor rotl8(y, 3) xor rotl8(y, 4) xor 0x63
            (s and 0xFF).toByte()
        }


    /**
     * Multiplies in GF(2^8) by shift-and-add: each set bit of b adds the current x, and x is
     * doubled and reduced by 0x11b when it reaches bit 8. Example: gfMul(0x80, 2) skips bit 0,
     * shifts x to 0x100 and reduces it to 0x1b, then adds that for bit 1, giving 0x1b.
     */
    private fun gfMul(a: Int, b: Int): Int {
        var x = a
        var y = b
        var p = 0

        while (y != 0) {
            if ((y and 1) != 0) p = p xor x
            y = y ushr 1
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor 0x11b
        }
        return p
    }

    /**
     * Computes x^254 by square-and-multiply. After k rounds, t = x^(2^k) and r = x^(2+4+...+2^k),
     * so seven rounds give exponent 254. That is the inverse, because x^255 = 1 for nonzero x.
     * Input 0 gives 0.
     */
    private fun gfInv(x: Int): Int {
        var r = 1
        var t = x
        repeat(7) {
            t = gfMul(t, t)
            r = gfMul(r, t)
        }
        return r
    }

    /**
     * Rotates an 8-bit value left by s; correct for s in 1..7 and inputs within 0..255.
     */
    private fun rotl8(x: Int, s: Int): Int = ((x shl s) or (x ushr (8 - s))) and 0xFF

    /**
     * Picks SBOX[x] by reading all 256 entries and OR-ing in only the one whose index equals x, so
     * which entries are read does not depend on x.
     */
    private fun sboxLookup(x: Int): Byte {
        var r = 0
        for (j in 0 until 256) {
            // The mask is 0xFF only when j equals x: 0 - 1 = -1 shifts to -1, while any value
            // 1..255 minus 1 stays below 256 and shifts to 0.
            val mask = (((j xor x) - 1) shr 8) and 0xFF
            // toInt sign-extends negative bytes; the mask cuts the value back to 0..255.
            r = r or (SBOX[j].toInt() and mask)
        }
        return r.toByte()
    }

    // -------------------------------------------------------------------------
    // 16-byte helpers
    // -------------------------------------------------------------------------

    private fun xor(a: ByteArray, b: ByteArray): ByteArray {
        // Each block helper reads 16 bytes from each input and returns a new 16-byte array,
        // leaving the inputs unchanged.
        val o = ByteArray(16)
        for (i in 0 until 16)
            o[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        return o
    }

    private fun xor3(a: ByteArray, b: ByteArray, c: ByteArray): ByteArray {
        val o = ByteArray(16)
        for (i in 0 until 16)
            o[i] = (a[i].toInt() xor b[i].toInt() xor c[i].toInt()).toByte()
        return o
    }

    /**
     * Supplies the S2 AND S3 and S6 AND S7 terms of the keystream.
     */
    private fun and(a: ByteArray, b: ByteArray): ByteArray {
        val out = ByteArray(16)
        for (i in 0 until 16)
            out[i] = (a[i].toInt() and b[i].toInt()).toByte()
        return out
    }

    /**
     * Returns false at once if the lengths differ. Otherwise it ORs together the XOR of every byte
     * pair, so it checks all bytes before answering and is true only if every pair matched.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var d = 0
        for (i in a.indices) d = d or (a[i].toInt() xor b[i].toInt())
        return d == 0
    }

    /**
     * Packs two 64-bit values little-endian into one block, y in bytes 0..7 and x in bytes 8..15.
     * The mac routines pass the message bit length as x and the AD bit length as y. For a 5-byte
     * message and no AD, byte 8 is 0x28 and all other bytes are 0.
     */
    private fun load64x2(x: Long, y: Long): ByteArray {
        val o = ByteArray(16)
        var tx = x; var ty = y
        for (i in 0 until 8) { o[i] = (ty and 0xFFL).toByte(); ty = ty ushr 8 }
        for (i in 0 until 8) { o[8+i] = (tx and 0xFFL).toByte(); tx = tx ushr 8 }
        return o
    }

    /**
     * Multiplies a byte by 2 in GF(2^8): shift left and fold the lost top bit back in with 0x1b,
     * so 0x80 becomes 0x1b.
     */
    private fun xtime(x: Int): Int {
        val hi = x and 0x80
        var r = x shl 1
        if (hi != 0) r = r xor 0x1b
        return r and 0xFF
    }

    /**
     * Runs one AES encryption round on a column-major block (index = column*4 + row): SubBytes
     * through sboxLookup, ShiftRows, MixColumns, then XOR with rk. It returns a new array and
     * leaves block and rk unchanged.
     */
    private fun aesRound(block: ByteArray, rk: ByteArray): ByteArray {
        val s = ByteArray(16)
        for (i in 0 until 16) s[i] = sboxLookup(block[i].toInt() and 0xFF)

        val out = ByteArray(16)
        // Row r is rotated left by r columns: output column c takes its row-r byte from input
        // column (c + r) mod 4.
        for (r in 0 until 4) for (c in 0 until 4) out[c * 4 + r] = s[((c + r) % 4) * 4 + r]

        val mixed = ByteArray(16)
        for (c in 0 until 4) {
            val col = IntArray(4) { r -> out[c * 4 + r].toInt() and 0xFF }
            // Each output byte is one MixColumns row, with coefficients 2, 3, 1, 1 rotated per
            // row; xtime(a) xor a gives 3*a.
            mixed[c * 4 + 0] = (xtime(col[0]) xor xtime(col[1]) xor col[1] xor col[2] xor col[3]).toByte()
            mixed[c * 4 + 1] = (col[0] xor xtime(col[1]) xor col[2] xor xtime(col[2]) xor col[3]).toByte()
            mixed[c * 4 + 2] = (col[0] xor col[1] xor xtime(col[2]) xor xtime(col[3]) xor col[3]).toByte()
            mixed[c * 4 + 3] = (xtime(col[0]) xor col[0] xor col[1] xor col[2] xor xtime(col[3])).toByte()
        }

        return xor(mixed, rk)
    }

    /**
     * Fixed constants that seed state blocks in both init routines; changing any byte changes
     * every ciphertext and tag.
     */
    private val C0: ByteArray = byteArrayOf(
        0x00, 0x01, 0x01, 0x02, 0x03, 0x05, 0x08, 0x0d,
        0x15, 0x22, 0x37, 0x59, 0x90.toByte(), 0xe9.toByte(), 0x79, 0x62
    )
    private val C1: ByteArray = byteArrayOf(
        0xdb.toByte(), 0x3d, 0x18, 0x55, 0x6d, 0xc2.toByte(), 0x2f, 0xf1.toByte(),
        0x20, 0x11, 0x31, 0x42, 0x73, 0xb5.toByte(), 0x28, 0xdd.toByte()
    )

    /**
     * Advances the eight-block state. Each new block i is an AES round of old block i-1 (block 7
     * when i = 0), keyed by old block i. Then m0 is XORed into block 0 and m1 into block 4.
     */
    private fun aegis128lUpdate(state: Array<ByteArray>, m0: ByteArray, m1: ByteArray) {
        // The snapshot is needed because state[i] is overwritten in the loop while block i+1 still
        // needs the old block i.
        val old = Array(8) { state[it].copyOf() }
        for (i in 0 until 8) {
            state[i] = aesRound(old[(i + 7) % 8], old[i])
        }

        // XOR message blocks
        state[0] = xor(state[0], m0)
        state[4] = xor(state[4], m1)
    }

    /**
     * Seeds eight blocks from key, nonce and the two constants, then runs ten updates with nonce
     * and key as the message halves.
     */
    private fun aegis128lInit(key: ByteArray, nonce: ByteArray, st: Array<ByteArray>) {
        val k = key.copyOf(16)
        val n = nonce.copyOf(16)
        val s0 = xor(k, n)
        val s1 = C1.copyOf()
        val s2 = C0.copyOf()
        val s3 = C1.copyOf()
        val s4 = s0.copyOf()
        val s5 = xor(k, C0)
        val s6 = xor(k, C1)
        val s7 = xor(k, C0)

        st[0] = s0; st[1] = s1; st[2] = s2; st[3] = s3; st[4] = s4; st[5] = s5; st[6] = s6; st[7] = s7

        repeat(10) {
            aegis128lUpdate(st, n, k)
        }
    }

    /**
     * Mixes one 32-byte associated-data chunk into the state; the caller must zero-pad the last
     * chunk to 32 bytes.
     */
    private fun aegis128lAbsorb(ai: ByteArray, st: Array<ByteArray>) {
        val m0 = ai.copyOfRange(0, 16)
        val m1 = ai.copyOfRange(16, 32)
        aegis128lUpdate(st, m0, m1)
    }

    /**
     * Encrypts one 32-byte block. Each half is XORed with a keystream taken from the current
     * state, and only then is the state updated with the plaintext halves. A zero-padded partial
     * final block also goes through here, and encrypt keeps only the needed ciphertext bytes.
     */
    private fun aegis128lEnc(cti: ByteArray, ai: ByteArray, st: Array<ByteArray>) {
        val t0 = ai.copyOfRange(0, 16)
        val t1 = ai.copyOfRange(16, 32)
        val xi0 = xor3(t0, st[6], st[1])
        val xi1 = xor3(t1, st[5], st[2])
        val ct0 = xor(xi0, and(st[2], st[3]))
        val ct1 = xor(xi1, and(st[6], st[7]))

        ct0.copyInto(cti, destinationOffset = 0)
        ct1.copyInto(cti, destinationOffset = 16)

        aegis128lUpdate(st, t0, t1)
    }

    /**
     * Uses the same keystream formula as aegis128lEnc and updates the state with the recovered
     * plaintext, which matches what encryption fed in.
     */
    private fun aegis128lDec(pti: ByteArray, cti: ByteArray, st: Array<ByteArray>) {
        val c0 = cti.copyOfRange(0, 16)
        val c1 = cti.copyOfRange(16, 32)

        val xi0 = xor3(c0, st[6], st[1])
        val xi1 = xor3(c1, st[5], st[2])

        val pt0 = xor(xi0, and(st[2], st[3]))
        val pt1 = xor(xi1, and(st[6], st[7]))

        pt0.copyInto(pti, destinationOffset = 0)
        pt1.copyInto(pti, destinationOffset = 16)

        aegis128lUpdate(st, pt0, pt1)
    }

    /**
     * Decrypts the zero-padded final block holding len real bytes (1..31) and writes len plaintext
     * bytes to pti. The padding bytes decrypt to keystream rather than zeros, so they are cleared
     * before the update. This feeds the state the same zero-padded plaintext that encryption used.
     * Example: len 18 copies all of pt0 and 2 bytes of pt1, then zeroes pt1[2..15].
     */
    private fun aegis128lDecLast(pti: ByteArray, cti: ByteArray, len: Int, st: Array<ByteArray>) {
        val c0 = cti.copyOfRange(0, 16)
        val c1 = cti.copyOfRange(16, 32)

        val pt0 = xor(xor3(c0, st[6], st[1]), and(st[2], st[3]))

        var pt1 = xor(xor3(c1, st[5], st[2]), and(st[6], st[7]))

        // With 16 or fewer bytes the second half holds no plaintext, so it is replaced by a zero
        // block.
        if (len <= 16) {
            pt0.copyInto(pti, destinationOffset = 0, startIndex = 0, endIndex = len)
            for (i in len until 16) pt0[i] = 0
            pt1 = ByteArray(16)
        } else {
            pt0.copyInto(pti, destinationOffset = 0, startIndex = 0, endIndex = 16)
            pt1.copyInto(pti, destinationOffset = 16, startIndex = 0, endIndex = len - 16)
            for (i in (len - 16) until 16) pt1[i] = 0
        }

        aegis128lUpdate(st, pt0, pt1)
    }

    /**
     * Finishes the state. The block of bit lengths XORed with block 2 is fed as both message
     * halves for seven updates. The tag is then the XOR of blocks 0 to 6, leaving block 7 out.
     * msgLen and adLen arrive as byte counts, and shl 3 turns them into bits.
     */
    private fun aegis128lMac(tag: ByteArray, msgLen: Long, adLen: Long, st: Array<ByteArray>) {
        val t = xor(load64x2((msgLen shl 3), (adLen shl 3)), st[2])
        repeat(7) {
            aegis128lUpdate(st, t, t)
        }

        var t0 = xor(st[6], st[5])
        t0 = xor(t0, st[4])
        t0 = xor(t0, st[3])
        t0 = xor(t0, st[2])
        t0 = xor(t0, st[1])
        t0 = xor(t0, st[0])
        t0.copyInto(tag)
    }

    /**
     * Six-block version of aegis128lUpdate: block i becomes an AES round of old block i-1 (block 5
     * when i = 0), keyed by old block i. The single message block goes into block 0, and the copy
     * keeps updated blocks from being read.
     */
    private fun aegis256Update(state: Array<ByteArray>, m: ByteArray) {
        val old = Array(6) { state[it].copyOf() }

        for (i in 0 until 6) {
            state[i] = aesRound(old[(i + 5) % 6], old[i])
        }

        state[0] = xor(state[0], m)
    }

    /**
     * Splits the 32-byte key and nonce into halves, seeds six blocks, then runs sixteen updates
     * cycling through k1, k2, k1 xor n1 and k2 xor n2. Updates store new arrays in st rather than
     * changing s0 and s1, so those message values stay fixed through the loop.
     */
    private fun aegis256Init(key: ByteArray, nonce: ByteArray, st: Array<ByteArray>) {
        val k1 = key.copyOfRange(0, 16)
        val k2 = key.copyOfRange(16, 32)
        val n1 = nonce.copyOfRange(0, 16)
        val n2 = nonce.copyOfRange(16, 32)

        val s0 = xor(k1, n1)
        val s1 = xor(k2, n2)
        val s2 = C1.copyOf()
        val s3 = C0.copyOf()
        val s4 = xor(k1, C0)
        val s5 = xor(k2, C1)

        st[0] = s0; st[1] = s1; st[2] = s2; st[3] = s3; st[4] = s4; st[5] = s5

        repeat(4) {
            aegis256Update(st, k1)
            aegis256Update(st, k2)
            aegis256Update(st, s0)
            aegis256Update(st, s1)
        }
    }

    /**
     * Absorbs one 16-byte AD chunk; the caller has already padded it.
     */
    private fun aegis256Absorb(ai: ByteArray, st: Array<ByteArray>) {
        val m = ai.copyOf(16)
        aegis256Update(st, m)
    }

    /**
     * Keystream is S1 xor S4 xor S5 xor (S2 and S3); the block is encrypted with it before the
     * state is updated with the plaintext.
     */
    private fun aegis256Enc(cti: ByteArray, ai: ByteArray, st: Array<ByteArray>) {
        val t = ai.copyOfRange(0, 16)
        val xi = xor3(t, st[5], st[4])
        var ct = xor(xi, st[1])
        ct = xor(ct, and(st[2], st[3]))

        ct.copyInto(cti)
        aegis256Update(st, t)
    }

    /**
     * Reverses aegis256Enc for a full block and updates the state with the recovered plaintext.
     */
    private fun aegis256Dec(pti: ByteArray, cti: ByteArray, st: Array<ByteArray>) {
        val c = cti.copyOfRange(0, 16)
        val xi = xor3(c, st[5], st[4])
        var pt = xor(xi, st[1])
        pt = xor(pt, and(st[2], st[3]))

        pt.copyInto(pti)
        aegis256Update(st, pt)
    }

    /**
     * For a final block of len real bytes (1..15), copies len plaintext bytes out. It zeroes the
     * rest of the block before the update, so the state sees the zero-padded plaintext that
     * encryption used.
     */
    private fun aegis256DecLast(pti: ByteArray, cti: ByteArray, len: Int, st: Array<ByteArray>) {
        val c = cti.copyOfRange(0, 16)
        val xi = xor3(c, st[5], st[4])
        var pt = xor(xi, st[1])
        pt = xor(pt, and(st[2], st[3]))
        pt.copyInto(pti, destinationOffset = 0, startIndex = 0, endIndex = len)

        val mpad = pt.copyOf(16)
        for (i in len until 16) mpad[i] = 0
        aegis256Update(st, mpad)
    }

    private fun aegis256Mac(
        tag: ByteArray,
        msgLen: Long,
        adLen: Long,
        st: Array<ByteArray>
    ) {
        // The length block (AD bits, then message bits) XOR block 3 is absorbed seven times; the
        // tag is then the XOR of all six blocks.
        val t = xor(load64x2((msgLen shl 3), (adLen shl 3)), st[3])
        repeat(7) {
            aegis256Update(st, t)
        }

        var t0 = xor(st[5], st[4])
        t0 = xor(t0, st[3])
        t0 = xor(t0, st[2])
        t0 = xor(t0, st[1])
        t0 = xor(t0, st[0])
        t0.copyInto(tag)
    }

    // -------------------------------------------------------------------------
    // V-tables
    // -------------------------------------------------------------------------

    interface VTable {
        /**
         * Number of bytes each absorb and block call takes; encrypt and decrypt step through AD
         * and message by this amount.
         */
        val rate: Int
        fun init(key: ByteArray, nonce: ByteArray, state: Array<ByteArray>)
        fun absorb(ai: ByteArray, state: Array<ByteArray>)
        fun encryptBlock(cti: ByteArray, ai: ByteArray, state: Array<ByteArray>)
        fun decryptBlock(pti: ByteArray, cti: ByteArray, state: Array<ByteArray>)
        /**
         * length is the count of real bytes in the padded final block, between 1 and rate - 1 as
         * decrypt calls it.
         */
        fun decryptLastBlock(pti: ByteArray, cti: ByteArray, length: Int, state: Array<ByteArray>)
        /**
         * msgLen and adLen are byte counts; each implementation converts them to bits.
         */
        fun mac(tag: ByteArray, msgLen: Long, adLen: Long, state: Array<ByteArray>)
    }

    /**
     * Binds the AEGIS-128L routines; these need an 8-block state, because the update reads blocks
     * 0..7.
     */
    private val V128L = object : VTable {
        override val rate: Int = 32
        override fun init(key: ByteArray, nonce: ByteArray, st: Array<ByteArray>) = aegis128lInit(key, nonce, st)
        override fun absorb(ai: ByteArray, st: Array<ByteArray>) = aegis128lAbsorb(ai, st)
        override fun encryptBlock(cti: ByteArray, ai: ByteArray, st: Array<ByteArray>) { aegis128lEnc(cti, ai, st) }
        override fun decryptBlock(pti: ByteArray, cti: ByteArray, st: Array<ByteArray>) = aegis128lDec(pti, cti, st)
        override fun decryptLastBlock(pti: ByteArray, cti: ByteArray, length: Int, st: Array<ByteArray>) =
            aegis128lDecLast(pti, cti, length, st)
        override fun mac(tag: ByteArray, msgLen: Long, adLen: Long, st: Array<ByteArray>) =
            aegis128lMac(tag, msgLen, adLen, st)
    }

    /**
     * Binds the AEGIS-256 routines; these need a 6-block state.
     */
    private val V256 = object : VTable {
        override val rate: Int = 16
        override fun init(key: ByteArray, nonce: ByteArray, st: Array<ByteArray>) = aegis256Init(key, nonce, st)
        override fun absorb(ai: ByteArray, st: Array<ByteArray>) = aegis256Absorb(ai, st)
        override fun encryptBlock(cti: ByteArray, ai: ByteArray, st: Array<ByteArray>) { aegis256Enc(cti, ai, st) }
        override fun decryptBlock(pti: ByteArray, cti: ByteArray, st: Array<ByteArray>) = aegis256Dec(pti, cti, st)
        override fun decryptLastBlock(pti: ByteArray, cti: ByteArray, length: Int, st: Array<ByteArray>) =
            aegis256DecLast(pti, cti, length, st)
        override fun mac(tag: ByteArray, msgLen: Long, adLen: Long, st: Array<ByteArray>) =
            aegis256Mac(tag, msgLen, adLen, st)
    }

    // -------------------------------------------------------------------------
    // Generic encrypt / decrypt
    // -------------------------------------------------------------------------

    /**
     * Generic AEGIS decrypt.
     * [input] = ciphertext ++ tag16.
     */
    private fun decrypt(v: VTable, stateSize:Int, input: ByteArray, key: ByteArray, nonce: ByteArray, associatedData: ByteArray?):ByteArray?{
        // stateSize must match the VTable: 8 for V128L, 6 for V256.
        val st = Array(stateSize) { ByteArray(16) }
        v.init(key, nonce, st)

        // A null AD is treated as empty, so both give the same tag.
        val ad = associatedData ?: byteArrayOf()
        // The public wrappers make sure input holds at least TAG_SIZE bytes, so ctlen is never
        // negative.
        val ctlen = input.size - TAG_SIZE
        val pt = ByteArray(ctlen)

        val stride = v.rate
        run {
            var i = 0
            var offset = 0
            // Full AD chunks are absorbed first, and i counts them, so i*stride equals offset
            // afterward. Example with stride 32 and 40 AD bytes: bytes 0..31 are one chunk, then
            // the 8 leftover bytes are zero-padded to 32.
            while (offset + stride <= ad.size) {
                v.absorb(ad.copyOfRange(offset, offset + stride), st)
                offset += stride
                i++
            }
            // Empty AD, or AD made only of whole chunks, absorbs nothing more.
            if (ad.size % stride != 0) {
                val pad = ByteArray(stride)
                ad.copyInto(pad, destinationOffset = 0, startIndex = i*stride, endIndex = ad.size)
                v.absorb(pad, st)
            }
        }

        run {
            var i = 0
            var offset = 0
            // Reads input only up to ctlen, so the tag bytes are never decrypted.
            while (offset + stride <= ctlen) {
                val cti = input.copyOfRange(offset, offset + stride)
                val tmp = ByteArray(stride)
                v.decryptBlock(tmp, cti, st)
                tmp.copyInto(pt, destinationOffset = offset, startIndex = 0, endIndex = stride)
                offset += stride
                i++
            }
            // Example: ctlen 50 with stride 32 gives one full block and an 18-byte remainder,
            // which is zero-padded and decrypted with length 18.
            if (ctlen % stride != 0) {
                val cti = ByteArray(stride)
                input.copyInto(cti, destinationOffset = 0, startIndex = i*stride , endIndex = ctlen)
                val tmp = ByteArray(stride)
                v.decryptLastBlock(tmp, cti, ctlen - i*stride, st)
                tmp.copyInto(pt, destinationOffset = i*stride, startIndex = 0, endIndex = ctlen - i*stride)
            }
        }

        val computedTag = ByteArray(16)
        // The full plaintext is built before the tag is computed, but it is returned only if the
        // tags match.
        v.mac(computedTag, ctlen.toLong(), ad.size.toLong(), st)
        val receivedTag = input.copyOfRange(ctlen, input.size)
        val ok = constantTimeEquals(computedTag, receivedTag)
        // On a mismatch the decrypted bytes are wiped and null is returned. Wrong key, nonce or
        // input sizes also give null.
        if (!ok) {
            pt.fill(0)
            return null
        }
        return pt
    }

    private fun encrypt(v: VTable, stateSize:Int, plaintext: ByteArray, key: ByteArray, nonce: ByteArray, associatedData: ByteArray?):ByteArray{
        // Allocate state: 8 blocks for 128L, 6 for 256.
        val st = Array(stateSize) { ByteArray(16) }
        v.init(key, nonce, st)

        val ad = associatedData ?: byteArrayOf()
        // Output is ciphertext of the plaintext's length followed by the 16-byte tag.
        val out = ByteArray(plaintext.size + TAG_SIZE)

        val stride = v.rate   // 32 for 128L, 16 for 256
        run {
            var i = 0
            var offset = 0
            while (offset + stride <= ad.size) {
                v.absorb(ad.copyOfRange(offset, offset + stride), st)
                offset += stride
                i++
            }
            // Same AD padding as decrypt: the leftover bytes go to the front of a zero block of
            // stride bytes.
            if (ad.size % stride != 0) {
                val pad = ByteArray(stride)
                ad.copyInto(pad, startIndex = offset, endIndex = ad.size)
                v.absorb(pad, st)
            }
        }

        run {
            // Full blocks
            var i = 0
            var offset = 0
            while (offset + stride <= plaintext.size) {
                val ai = plaintext.copyOfRange(offset, offset + stride)
                val cti = ByteArray(stride)
                v.encryptBlock(cti, ai, st)
                cti.copyInto(out, destinationOffset = offset)
                offset += stride
                i++
            }
            // A partial final block is zero-padded and encrypted as a full block; only
            // plaintext.size - offset ciphertext bytes are kept, which matches decryptLastBlock.
            if (plaintext.size % stride != 0) {
                val last = ByteArray(stride)
                plaintext.copyInto(last, startIndex = offset, endIndex = plaintext.size)
                val cti = ByteArray(stride)
                v.encryptBlock(cti, last, st)
                cti.copyInto(out, destinationOffset = offset, startIndex = 0, endIndex = plaintext.size - offset)
            }
        }

        val tag = ByteArray(16)
        // Passes plaintext and AD byte counts, which decrypt rebuilds from ctlen and ad.size.
        v.mac(tag, plaintext.size.toLong(), ad.size.toLong(), st)
        tag.copyInto(out, destinationOffset = plaintext.size)
        return out
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    fun aegis256Encrypt(plaintext: ByteArray, key: ByteArray, nonce: ByteArray, associatedData: ByteArray?):ByteArray?{
        // Returns null rather than throwing when the key or nonce size is wrong; otherwise it
        // returns ciphertext plus tag.
        if (key.size != AEGIS256_KEY_SIZE) return null
        if (nonce.size != AEGIS256_NONCE_SIZE) return null
        return encrypt(V256, 6, plaintext, key, nonce, associatedData)
    }

    /**
     * Decrypt AEGIS-256.
     * @param ciphertext  ciphertext concatenated with 16-byte authentication tag
     * @return plaintext, or null if authentication fails / invalid args.
     */
    fun aegis256Decrypt(
        ciphertext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        associatedData: ByteArray?
    ): ByteArray? {
        if (key.size != AEGIS256_KEY_SIZE) return null
        if (nonce.size != AEGIS256_NONCE_SIZE) return null
        // Anything shorter cannot hold a tag; this check keeps ctlen in decrypt non-negative.
        if (ciphertext.size < TAG_SIZE) return null
        return decrypt(V256, 6, ciphertext, key, nonce, associatedData)
    }

    // --- AEGIS-128L ---

    fun aegis128lEncrypt(
        plaintext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        associatedData: ByteArray?
    ):ByteArray?{
        // Same contract as aegis256Encrypt, with a 16-byte key and nonce and the 8-block state.
        if (key.size != AEGIS128L_KEY_SIZE) return null
        if (nonce.size != AEGIS128L_NONCE_SIZE) return null
        return encrypt(V128L, 8, plaintext, key, nonce, associatedData)
    }

    fun aegis128lDecrypt(
        ciphertext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        associatedData: ByteArray?
    ): ByteArray? {
        // Same checks as aegis256Decrypt, for a 16-byte key and nonce.
        if (key.size != AEGIS128L_KEY_SIZE) return null
        if (nonce.size != AEGIS128L_NONCE_SIZE) return null
        if (ciphertext.size < TAG_SIZE) return null
        return decrypt(V128L, 8, ciphertext, key, nonce, associatedData)
    }

}
