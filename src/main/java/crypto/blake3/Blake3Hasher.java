package crypto.blake3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Incremental BLAKE3 with 1024-byte chunks, 64-byte blocks, seven rounds per compression and
 * output of any length. digest does not change state, so update may continue afterwards.
 */
public final class Blake3Hasher {
    /**
     * BLAKE3 initial value, also used as the key in the unkeyed mode.
     */
    public static final int[] IV = new int[]{1779033703, -1150833019, 1013904242, -1521486534, 1359893119, -1694144372, 528734635, 1541459225};

    static {
        "0123456789abcdef".toCharArray();
    }

    public static final int[] MSG_PERMUTATION = new int[]{2, 6, 3, 10, 7, 0, 4, 13, 1, 11, 12, 5, 9, 14, 15, 8};
    public ChunkState chunkState;
    public int chunkFlags;
    public int[] key;
    /**
     * 54 slots are enough: one value per set bit of the chunk counter, and 2^54 chunks of 1024
     * bytes equal 2^64 bytes.
     */
    public final int[][] cvStack = new int[54][];
    public byte stackSize = (byte) 0;

    public Blake3Hasher() {
        int[] iArr = IV;
        this.key = iArr;
        this.chunkState = new ChunkState(iArr, 0, 0);
        this.chunkFlags = 0;
    }

    // The context string is hashed with flag 32 first; its digest becomes the key for hashing with flag 64.
    public Blake3Hasher(String str) {
        Blake3Hasher blake3Hasher = new Blake3Hasher();
        int[] iArr = IV;
        blake3Hasher.chunkState = new ChunkState(iArr, 0, 32);
        blake3Hasher.key = iArr;
        blake3Hasher.chunkFlags = 32;
        blake3Hasher.update(str.getBytes(StandardCharsets.UTF_8));
        int[] bytesToWords = bytesToWords(blake3Hasher.digest(32));
        this.chunkState = new ChunkState(bytesToWords, 0, 64);
        this.key = bytesToWords;
        this.chunkFlags = 64;
    }

    /**
     * The counter is split into low and high words at positions 12 and 13; i is the block length
     * and i2 the flags. Returns all 16 words: callers keep the first 8 as chaining value, and
     * digest uses all 16 as output.
     */
    public static int[] compress(int[] iArr, int[] iArr2, long j, int i, int i2) {
        int i3 = (int) (j & 4294967295L);
        int i4 = (int) (j >> 32 & 4294967295L);
        int[] iArr3 = new int[16];
        iArr3[0] = iArr[0];
        iArr3[1] = iArr[1];
        iArr3[2] = iArr[2];
        iArr3[3] = iArr[3];
        iArr3[4] = iArr[4];
        iArr3[5] = iArr[5];
        iArr3[6] = iArr[6];
        iArr3[7] = iArr[7];
        int[] iArr4 = IV;
        iArr3[8] = iArr4[0];
        iArr3[9] = iArr4[1];
        iArr3[10] = iArr4[2];
        iArr3[11] = iArr4[3];
        iArr3[12] = i3;
        iArr3[13] = i4;
        iArr3[14] = i;
        iArr3[15] = i2;
        round(iArr3, iArr2);
        int[] permute = permute(iArr2);
        round(iArr3, permute);
        int[] permute2 = permute(permute);
        round(iArr3, permute2);
        int[] permute3 = permute(permute2);
        round(iArr3, permute3);
        int[] permute4 = permute(permute3);
        round(iArr3, permute4);
        int[] permute5 = permute(permute4);
        round(iArr3, permute5);
        round(iArr3, permute(permute5));
        // Feed-forward: the low half becomes the new chaining value, and the high half mixes in
        // the input chaining value for extended output.
        for (int i5 = 0; i5 < 8; i5++) {
            int i6 = iArr3[i5];
            int i7 = i5 + 8;
            iArr3[i5] = i6 ^ iArr3[i7];
            iArr3[i7] = iArr3[i7] ^ iArr[i5];
        }
        return iArr3;
    }

    /**
     * G function with right rotations 16, 12, 8 and 7. The left shifts by 20 and 25 are the same
     * rotations by 12 and 7.
     */
    public static void gMix(int[] iArr, int i, int i2, int i3, int i4, int i5, int i6) {
        iArr[i] = iArr[i] + iArr[i2] + i5;
        int i7 = iArr[i4] ^ iArr[i];
        iArr[i4] = (i7 >>> 16) | (i7 << 16);
        iArr[i3] = iArr[i3] + iArr[i4];
        int i8 = iArr[i2] ^ iArr[i3];
        iArr[i2] = (i8 << 20) | (i8 >>> 12);
        iArr[i] = iArr[i] + iArr[i2] + i6;
        int i9 = iArr[i4] ^ iArr[i];
        iArr[i4] = (i9 >>> 8) | (i9 << 24);
        iArr[i3] = iArr[i3] + iArr[i4];
        int i10 = iArr[i2] ^ iArr[i3];
        iArr[i2] = (i10 << 25) | (i10 >>> 7);
    }

    /**
     * The left child comes first, then the right child, forming the 64-byte block. Counter is 0
     * and flag 4 (PARENT) is added.
     */
    public static Output newParentState(int[] iArr, int[] iArr2, int[] iArr3, int i) {
        int[] iArr4 = new int[16];
        int i2 = 0;
        for (int i3 : iArr) {
            iArr4[i2] = i3;
            i2++;
        }
        for (int i4 : iArr2) {
            iArr4[i2] = i4;
            i2++;
        }
        return new Output(iArr3, iArr4, 0, 64, i | 4);
    }

    public static int[] permute(int[] iArr) {
        int[] iArr2 = new int[16];
        for (int i = 0; i < 16; i++) {
            iArr2[i] = iArr[MSG_PERMUTATION[i]];
        }
        return iArr2;
    }

    /**
     * Four column mixes, then four diagonal mixes.
     */
    public static void round(int[] iArr, int[] iArr2) {
        gMix(iArr, 0, 4, 8, 12, iArr2[0], iArr2[1]);
        gMix(iArr, 1, 5, 9, 13, iArr2[2], iArr2[3]);
        gMix(iArr, 2, 6, 10, 14, iArr2[4], iArr2[5]);
        gMix(iArr, 3, 7, 11, 15, iArr2[6], iArr2[7]);
        gMix(iArr, 0, 5, 10, 15, iArr2[8], iArr2[9]);
        gMix(iArr, 1, 6, 11, 12, iArr2[10], iArr2[11]);
        gMix(iArr, 2, 7, 8, 13, iArr2[12], iArr2[13]);
        gMix(iArr, 3, 4, 9, 14, iArr2[14], iArr2[15]);
    }

    /**
     * Reads little-endian words; trailing bytes beyond a multiple of 4 are ignored.
     */
    public static int[] bytesToWords(byte[] bArr) {
        int[] iArr = new int[bArr.length / 4];
        ByteBuffer order = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < iArr.length; i++) {
            iArr[i] = order.getInt();
        }
        return iArr;
    }

    public final byte[] digest(int i) {
        ChunkState chunkState = this.chunkState;
        // Flag 2 (chunk end) is always set, and flag 1 (chunk start) only when no block of this
        // chunk was compressed. Empty input still yields a valid root.
        Output output = new Output(chunkState.chainingValue, bytesToWords(chunkState.block), chunkState.counter, chunkState.blockLength, chunkState.flags | (chunkState.blocksCompressed == (byte) 0 ? 1 : 0) | 2);
        // Fold the pending subtree values into the root, top of the stack first.
        int i2 = this.stackSize;
        while (i2 > 0) {
            i2--;
            output = newParentState(this.cvStack[i2], Output.chainingValue(output), this.key, this.chunkFlags);
        }
        // Enough 64-byte blocks to cover i bytes. For example, 32 needs 1 and 64 computes 2, but
        // the loop returns after the first.
        int floorDiv = Math.floorDiv(i, 64) + 1;
        byte[] bArr = new byte[i];
        int i4 = 0;
        int i5 = 0;
        while (i5 < floorDiv) {
            // The block counter i5 together with flag 8 (ROOT) produces successive 64-byte output
            // blocks.
            int[] compress = compress(output.inputChainingValue, output.blockWords, (long) i5, output.blockLength, output.flags | 8);
            int i6 = 0;
            while (i6 < 16) {
                byte[] array = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(compress[i6]).array();
                int length = array.length;
                int i8 = 0;
                while (i8 < length) {
                    byte b = array[i8];
                    bArr[i4] = b;
                    i8++;
                    i4++;
                    if (i4 == bArr.length) {
                        return bArr;
                    }
                }
                i6++;
            }
            i5++;
        }
        throw new IllegalStateException("Uh oh something has gone horribly wrong. Please create an issue on https://git.example/blake3-java/blake3");
    }

    /**
     * A full chunk is closed only when more bytes arrive, so the last chunk stays open for digest
     * and can receive the root flags.
     */
    public final void update(byte[] bArr) {
        int i;
        for (int i1 = 0; i1 < bArr.length; i1 = i) {
            ChunkState chunkState = this.chunkState;
            if (chunkState.blocksCompressed * 64 + chunkState.blockLength == 1024) {
                int[] copyOfRange = Arrays.copyOfRange(compress(chunkState.chainingValue, bytesToWords(chunkState.block), chunkState.counter, chunkState.blockLength, chunkState.flags | (chunkState.blocksCompressed == (byte) 0 ? 1 : 0) | 2), 0, 8);
                // For example, after the 4th chunk (count 100 in binary) two merges leave one
                // value for the first four chunks.
                long j = chunkState.counter + 1;
                long j2 = j;
                // One parent merge per trailing zero bit of the completed chunk count.
                while ((1 & j2) == 0) {
                    this.stackSize = (byte) (this.stackSize - 1);
                    copyOfRange = Output.chainingValue(newParentState(this.cvStack[this.stackSize], copyOfRange, this.key, this.chunkFlags));
                    j2 >>= 1;
                }
                this.cvStack[this.stackSize] = copyOfRange;
                this.stackSize = (byte) (this.stackSize + 1);
                this.chunkState = new ChunkState(this.key, j, this.chunkFlags);
            }
            ChunkState current = this.chunkState;
            int min = Math.min(1024 - (current.blocksCompressed * 64 + current.blockLength), bArr.length - i1);
            i = min + i1;
            byte[] input = Arrays.copyOfRange(bArr, i1, i);
            int min1;
            for (int i2 = 0; i2 < input.length; i2 += min1) {
                // A full block is compressed only when more bytes follow, so the chunk's last
                // block stays buffered for the chunk-end flag.
                if (current.blockLength == 64) {
                    int[] words = bytesToWords(current.block);
                    current.chainingValue = Arrays.copyOfRange(compress(current.chainingValue, words, current.counter, 64, current.flags | (current.blocksCompressed == (byte) 0 ? 1 : 0)), 0, 8);
                    current.blocksCompressed++;
                    // A fresh zeroed block means a final partial block is zero-padded.
                    current.block = new byte[64];
                    current.blockLength = 0;
                }
                min1 = Math.min(64 - current.blockLength, input.length - i2);
                System.arraycopy(input, i2, current.block, current.blockLength, min1);
                current.blockLength += min1;
            }
        }
    }
}
