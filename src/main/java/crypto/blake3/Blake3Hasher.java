/*
 * Computes BLAKE3 hashes of any output length, either plainly or with a key derived from a context
 * string. update splits input into 1024-byte chunks of 64-byte blocks held in a ChunkState. It
 * compresses each finished chunk to an 8-word chaining value and merges completed subtrees on
 * cvStack. digest folds the open chunk and the stack into a root node and expands that root to the
 * requested length. compress, round, gMix and permute form the compression function that both
 * paths share.
 */
package crypto.blake3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Blake3Hasher {
    /**
     * Key for the plain constructor and source of compress's fixed state words 8 to 11.
     */
    public static final int[] IV = new int[]{1779033703, -1150833019, 1013904242, -1521486534, 1359893119, -1694144372, 528734635, 1541459225};

    public static final int[] MSG_PERMUTATION = new int[]{2, 6, 3, 10, 7, 0, 4, 13, 1, 11, 12, 5, 9, 14, 15, 8};
    /**
     * Chunk currently receiving input; replaced by a fresh one with the next counter when a full
     * chunk is finalized.
     */
    public ChunkState chunkState;
    /**
     * Mode flags, 0 or 64 here (32 for the inner context hasher), OR-ed into every chunk and
     * parent compression.
     */
    public int chunkFlags;
    /**
     * Starting chaining value of every chunk and the key of every parent node.
     */
    public int[] key;
    /**
     * Chaining values of finished subtrees, oldest at the bottom; after each push, stackSize
     * equals the number of set bits in the finished chunk count.
     */
    public final int[][] cvStack = new int[54][];
    public byte stackSize = 0;

    public Blake3Hasher() {
        this.key = IV;
        this.chunkState = new ChunkState(IV, 0, 0);
        this.chunkFlags = 0;
    }

    // The context string is hashed with flag 32 first; its digest becomes the key for hashing with flag 64.
    public Blake3Hasher(String context) {
        Blake3Hasher contextHasher = new Blake3Hasher();
        contextHasher.chunkState = new ChunkState(IV, 0, 32);
        contextHasher.key = IV;
        contextHasher.chunkFlags = 32;
        contextHasher.update(context.getBytes(StandardCharsets.UTF_8));
        // digest(32) gives 32 bytes, read back as 8 little-endian words to form the new key.
        int[] contextKey = bytesToWords(contextHasher.digest(32));
        this.chunkState = new ChunkState(contextKey, 0, 64);
        this.key = contextKey;
        this.chunkFlags = 64;
    }

    /**
     * The counter is split into low and high words at positions 12 and 13, the block length and
     * flags at 14 and 15. Returns all 16 words: callers keep the first 8 as chaining value, and
     * digest uses all 16 as output.
     */
    public static int[] compress(int[] chainingValue, int[] blockWords, long counter, int blockLength, int flags) {
        // Example: counter 0x100000002 gives a low word of 2 and a high word of 1.
        int counterLow = (int) (counter & 4294967295L);
        int counterHigh = (int) (counter >> 32 & 4294967295L);
        int[] state = new int[16];
        state[0] = chainingValue[0];
        state[1] = chainingValue[1];
        state[2] = chainingValue[2];
        state[3] = chainingValue[3];
        state[4] = chainingValue[4];
        state[5] = chainingValue[5];
        state[6] = chainingValue[6];
        state[7] = chainingValue[7];
        state[8] = IV[0];
        state[9] = IV[1];
        state[10] = IV[2];
        state[11] = IV[3];
        state[12] = counterLow;
        state[13] = counterHigh;
        state[14] = blockLength;
        state[15] = flags;
        // Seven rounds run, with the message permuted between rounds but never before the first.
        round(state, blockWords);
        int[] permute = permute(blockWords);
        round(state, permute);
        int[] permute2 = permute(permute);
        round(state, permute2);
        int[] permute3 = permute(permute2);
        round(state, permute3);
        int[] permute4 = permute(permute3);
        round(state, permute4);
        int[] permute5 = permute(permute4);
        round(state, permute5);
        round(state, permute(permute5));
        // Words 0 to 7 become the new chaining value, and words 8 to 15 are XOR-ed with the input
        // chaining value for extended output.
        for (int i = 0; i < 8; i++) {
            int high = i + 8;
            state[i] = state[i] ^ state[high];
            state[high] = state[high] ^ chainingValue[i];
        }
        return state;
    }

    /**
     * Additions wrap modulo 2^32 through int overflow, and the shift pairs rotate right by 16, 12,
     * 8 and then 7 bits.
     */
    public static void gMix(int[] state, int a, int b, int c, int d, int mx, int my) {
        state[a] = state[a] + state[b] + mx;
        int toRotate16 = state[d] ^ state[a];
        state[d] = (toRotate16 >>> 16) | (toRotate16 << 16);
        state[c] = state[c] + state[d];
        int toRotate12 = state[b] ^ state[c];
        state[b] = (toRotate12 << 20) | (toRotate12 >>> 12);
        state[a] = state[a] + state[b] + my;
        int toRotate8 = state[d] ^ state[a];
        state[d] = (toRotate8 >>> 8) | (toRotate8 << 24);
        state[c] = state[c] + state[d];
        int toRotate7 = state[b] ^ state[c];
        state[b] = (toRotate7 << 25) | (toRotate7 >>> 7);
    }

    /**
     * Each child must hold 8 words, or blockWords overflows or stays partly zero. The counter is
     * 0, the length is a full 64 bytes, and flag 4 marks the node as a parent.
     */
    public static Output newParentState(int[] leftChild, int[] rightChild, int[] key, int flags) {
        int[] blockWords = new int[16];
        int position = 0;
        for (int word : leftChild) {
            blockWords[position] = word;
            position++;
        }
        for (int word : rightChild) {
            blockWords[position] = word;
            position++;
        }
        return new Output(key, blockWords, 0, 64, flags | 4);
    }

    /**
     * Returns a new array and leaves message untouched; for example, position 0 takes old word 2.
     */
    public static int[] permute(int[] message) {
        int[] permuted = new int[16];
        for (int i = 0; i < 16; i++) {
            permuted[i] = message[MSG_PERMUTATION[i]];
        }
        return permuted;
    }

    /**
     * The first four calls mix the columns and the next four the diagonals, each call consuming
     * the next two message words.
     */
    public static void round(int[] state, int[] message) {
        gMix(state, 0, 4, 8, 12, message[0], message[1]);
        gMix(state, 1, 5, 9, 13, message[2], message[3]);
        gMix(state, 2, 6, 10, 14, message[4], message[5]);
        gMix(state, 3, 7, 11, 15, message[6], message[7]);
        gMix(state, 0, 5, 10, 15, message[8], message[9]);
        gMix(state, 1, 6, 11, 12, message[10], message[11]);
        gMix(state, 2, 7, 8, 13, message[12], message[13]);
        gMix(state, 3, 4, 9, 14, message[14], message[15]);
    }

    /**
     * Reads little-endian; trailing bytes past a multiple of 4 are dropped, so a 64-byte block
     * gives 16 words.
     */
    public static int[] bytesToWords(byte[] bytes) {
        int[] words = new int[bytes.length / 4];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < words.length; i++) {
            words[i] = buffer.getInt();
        }
        return words;
    }

    /**
     * Assigns no field of the hasher. The open chunk is finalized here: its last block gets flag 2
     * and, when no block was compressed before it, flag 1.
     */
    public final byte[] digest(int length) {
        ChunkState chunkState = this.chunkState;
        Output output = new Output(chunkState.chainingValue, bytesToWords(chunkState.block), chunkState.counter, chunkState.blockLength, chunkState.flags | (chunkState.blocksCompressed == 0 ? 1 : 0) | 2);
        // Fold the pending subtree values into the root, top of the stack first.
        int depth = this.stackSize;
        while (depth > 0) {
            depth--;
            output = newParentState(this.cvStack[depth], Output.chainingValue(output), this.key, this.chunkFlags);
        }
        // Enough 64-byte blocks to cover length bytes. For example, 32 needs 1 and 64 computes 2, but
        // the loop returns after the first.
        int blockCount = Math.floorDiv(length, 64) + 1;
        // length must be at least 1: with 0, the first byte written falls past the empty array and
        // throws.
        byte[] out = new byte[length];
        int written = 0;
        int blockCounter = 0;
        while (blockCounter < blockCount) {
            // The block counter together with flag 8 (ROOT) produces successive 64-byte output
            // blocks.
            int[] words = compress(output.inputChainingValue, output.blockWords, blockCounter, output.blockLength, output.flags | 8);
            int word = 0;
            while (word < 16) {
                // Each word is emitted as 4 little-endian bytes, and output stops mid-word once
                // length bytes are written.
                byte[] wordBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(words[word]).array();
                int k = 0;
                while (k < wordBytes.length) {
                    out[written] = wordBytes[k];
                    k++;
                    written++;
                    if (written == out.length) {
                        return out;
                    }
                }
                word++;
            }
            blockCounter++;
        }
        throw new IllegalStateException("Uh oh something has gone horribly wrong. Please create an issue on https://git.example/blake3-java/blake3");
    }

    /**
     * A finished chunk or block is compressed only when further bytes arrive, so the last of each
     * stays pending until digest finalizes it with flag 2; empty input changes nothing.
     */
    public final void update(byte[] data) {
        int end;
        for (int start = 0; start < data.length; start = end) {
            ChunkState chunkState = this.chunkState;
            if (chunkState.blocksCompressed * 64 + chunkState.blockLength == 1024) {
                int[] chunkChainingValue = Arrays.copyOfRange(compress(chunkState.chainingValue, bytesToWords(chunkState.block), chunkState.counter, chunkState.blockLength, chunkState.flags | (chunkState.blocksCompressed == 0 ? 1 : 0) | 2), 0, 8);
                // Example: finishing the chunk with counter 3 gives chunkCount 4, binary 100, so
                // two merges pop two entries before the new value is pushed.
                long chunkCount = chunkState.counter + 1;
                long bits = chunkCount;
                // One parent merge per trailing zero bit of the completed chunk count.
                while ((1 & bits) == 0) {
                    this.stackSize = (byte) (this.stackSize - 1);
                    chunkChainingValue = Output.chainingValue(newParentState(this.cvStack[this.stackSize], chunkChainingValue, this.key, this.chunkFlags));
                    bits >>= 1;
                }
                this.cvStack[this.stackSize] = chunkChainingValue;
                this.stackSize = (byte) (this.stackSize + 1);
                this.chunkState = new ChunkState(this.key, chunkCount, this.chunkFlags);
            }
            ChunkState current = this.chunkState;
            // Example: a chunk holding 1000 bytes that receives 100 new bytes takes 24; the next
            // pass finalizes that chunk and the new one takes the remaining 76.
            int take = Math.min(1024 - (current.blocksCompressed * 64 + current.blockLength), data.length - start);
            end = take + start;
            byte[] input = Arrays.copyOfRange(data, start, end);
            int blockTake;
            for (int position = 0; position < input.length; position += blockTake) {
                if (current.blockLength == 64) {
                    int[] words = bytesToWords(current.block);
                    // An inner block gets flag 1 only when it is the chunk's first block; flag 2
                    // is left for finalization.
                    current.chainingValue = Arrays.copyOfRange(compress(current.chainingValue, words, current.counter, 64, current.flags | (current.blocksCompressed == 0 ? 1 : 0)), 0, 8);
                    current.blocksCompressed++;
                    current.block = new byte[64];
                    current.blockLength = 0;
                }
                blockTake = Math.min(64 - current.blockLength, input.length - position);
                System.arraycopy(input, position, current.block, current.blockLength, blockTake);
                current.blockLength += blockTake;
            }
        }
    }
}
