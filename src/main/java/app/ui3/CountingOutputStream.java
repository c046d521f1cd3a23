/*
 * OutputStream that keeps no bytes and only adds the number written to byteCount; in each write
 * method both mode branches add the same amount.
 */
package app.ui3;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {

    public final int mode;
    /**
     * Running total since construction, starting at zero; as a long it holds far more than any
     * single int-length write.
     */
    public long byteCount;

    public CountingOutputStream(int mode) {
        this.mode = mode;
    }

    @Override
    public final void write(int b) {
        switch (mode) {
            case 0:
                byteCount++;
                break;
            default:
                byteCount++;
                break;
        }
    }

    @Override
    public final void write(byte[] b) {
        switch (mode) {
            case 0:
                byteCount += b.length;
                break;
            default:
                byteCount += b.length;
                break;
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        switch (mode) {
            case 0:
                // Rejects ranges outside b before counting; off + len < 0 catches int overflow,
                // e.g. off 1 with len Integer.MAX_VALUE wraps negative.
                if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                }
                byteCount += len;
                break;
            default:
                if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                }
                byteCount += len;
                break;
        }
    }
}
