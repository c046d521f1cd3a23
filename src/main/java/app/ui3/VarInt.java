/*
 * Writes and reads integers whose length tag leaves 6, 14, 30 or 62 value bits. varIntSize
 * predicts the byte count, and the put methods write the value big-endian and OR the tag into its
 * first byte. readVarLong reads the tag, re-reads from that byte with a wider get, then masks the
 * tag off; the two int readers wrap it and reject results above Integer.MAX_VALUE.
 */
package app.ui3;

import codec.InsufficientDataException;
import codec.ValueTooLargeException;

import java.nio.ByteBuffer;

/**
 * Variable-length integer encoding; the two high bits of the first byte
 * give the encoded length (1, 2, 4 or 8 bytes).
 */
public abstract class VarInt {

    public static volatile boolean initialized;

    public static int varIntSize(long intValue) {
        // The limits are 2^6-1, 2^14-1 and 2^30-1; a negative input falls into the first case and
        // gives 1.
        if (intValue <= 63L) {
            return 1;
        }
        else if (intValue <= 16383L) {
            return 2;
        }
        else if (intValue <= 1073741823L) {
            return 4;
        }
        else {
            return 8;
        }
    }

    public static int putVarInt(ByteBuffer buf, int intValue) {
        if (intValue <= 63) {
            buf.put((byte) intValue);
            return 1;
        } else if (intValue <= 16383) {
            // 300 becomes 0x41 (0x40 | 1) followed by 0x2C (44); when read back, 0x412C & 0x3FFF
            // gives 300.
            buf.put((byte) (0x40 | (intValue / 256)));
            buf.put((byte) (intValue % 256));
            return 2;
        } else if (intValue <= 1073741823) {
            int pos = buf.position();
            buf.putInt(intValue);
            // The tag is ORed into the byte at the start position, which is the top byte only in
            // big-endian order, ByteBuffer's default.
            buf.put(pos, (byte) (0x80 | buf.get(pos)));
            return 4;
        } else {
            // Ints from 2^30 up to Integer.MAX_VALUE take this 8-byte form.
            int pos = buf.position();
            buf.putLong(intValue);
            buf.put(pos, (byte) (0xC0 | buf.get(pos)));
            return 8;
        }
    }

    public static int putVarLong(ByteBuffer buf, long longValue) {
        if(longValue <= Integer.MAX_VALUE)
            return putVarInt(buf, (int) longValue);
        else if(longValue <= 0x3FFFFFFFFFFFFFFFL) {
            int pos = buf.position();
            buf.putLong(longValue);
            buf.put(pos, (byte) (0xC0 | buf.get(pos)));
            return 8;
        } else {
            throw new IllegalArgumentException("value cannot be encoded in variable-length integer");
        }
    }

    public static int readVarIntUnchecked(ByteBuffer buf) throws InsufficientDataException {
        long longRes;
        longRes = readVarLong(buf);

        if (longRes > Integer.MAX_VALUE) {
            // Both int readers consume the bytes before rejecting a large value; this one throws
            // IllegalArgumentException, where readVarIntChecked throws ValueTooLargeException.
            throw new IllegalArgumentException("value to large for Java int");
        } else {
            int result = (int) longRes;
            return result;
        }
    }

    public static int readVarIntChecked(ByteBuffer buf) throws ValueTooLargeException, InsufficientDataException {
        long longRes;
        longRes = readVarLong(buf);
        if(longRes > Integer.MAX_VALUE) {
            throw new ValueTooLargeException();
        } else {
            int result = (int) longRes;
            return result;
        }
    }

    public static long readVarLong(ByteBuffer buf) throws InsufficientDataException {
        if (buf.remaining() < 1) {
            throw new InsufficientDataException();
        }

        long longValue;
        byte firstByte = buf.get();

        // firstByte is sign-extended, but masking with 0xC0 and shifting by 6 always yields 0 to
        // 3, so the default case never runs.
        switch ((firstByte & 0xC0) >> 6) {
            case 0:
                longValue = (long) firstByte;
                break;
            case 1:
                // When a length check fails, the first byte has already been consumed and the
                // position stays one past it.
                if (buf.remaining() < 1) {
                    throw new InsufficientDataException();
                }
                // Stepping back one byte lets getShort read the tag byte together with the next
                // byte, and the mask then strips the tag bits.
                buf.position(buf.position()-1);
                longValue = (long) (buf.getShort() & 0x3FFF);
                break;
            case 2:
                if (buf.remaining() < 3) {
                    throw new InsufficientDataException();
                }
                buf.position(buf.position()-1);
                longValue = (long) (buf.getInt() & 0x3FFFFFFF);
                break;
            case 3:
                if (buf.remaining() < 7) {
                    throw new InsufficientDataException();
                }
                // re-read the first byte together with the 7 bytes that follow it
                buf.position(buf.position()-1);
                longValue = (buf.getLong() & 0x3FFFFFFFFFFFFFFFL);
                break;
            default:
                throw new RuntimeException();
        }
        return longValue;
    }

}
