/*
 * Arithmetic over GF(2^m) using exponent and logarithm tables that the constructor builds from a
 * primitive polynomial. multiply and inverse turn products into additions of logs modulo size − 1.
 * The zero and one polynomials are created as k_2 values bound to this field. size must be a power
 * of two for the masking and table indexing to hold.
 */
package galois;

import i0.k_2;

/**
 * A Galois Field with an arbitrary primitive polynomial and size.
 */
public final class GaloisField {

    /**
     * Each constant's name is the decimal value of its hex polynomial, for example 0x1069 = 4201.
     * The third argument is stored as generatorBase.
     */
    public static final GaloisField FIELD_4201 =
            new GaloisField(0x1069, 4096, 1);

    public static final GaloisField FIELD_1033 =
            new GaloisField(0x409, 1024, 1);

    public static final GaloisField FIELD_67 =
            new GaloisField(0x43, 64, 1);

    public static final GaloisField FIELD_19 =
            new GaloisField(0x13, 16, 1);

    public static final GaloisField FIELD_285 =
            new GaloisField(0x11D, 256, 0);

    public static final GaloisField FIELD_301 =
            new GaloisField(0x12D, 256, 1);

    /**
     * These are aliases, so DEFAULT_FIELD == FIELD_301 and SMALL_FIELD == FIELD_67 are the same
     * instances.
     */
    public static final GaloisField DEFAULT_FIELD = FIELD_301;
    public static final GaloisField SMALL_FIELD = FIELD_67;

    public final int    primitive;
    public final int    size;
    public final int    generatorBase;
    public final int[]  expTable;
    public final int[]  logTable;

    public final k_2 zero;
    public final k_2 one;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.primitive     = primitive;
        this.size          = size;
        this.generatorBase = generatorBase;

        expTable = new int[size];
        logTable = new int[size];
        // Starting from 1, each step doubles x and, once it reaches size, XORs in the polynomial.
        // In FIELD_19 the table runs 1, 2, 4, 8, then 16 ^ 0x13 = 3.
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x ^= primitive;
                x &= size - 1;
            }
        }
        // Stopping before size − 1 leaves logTable[1] at 0 even though the last exponent entry
        // comes back to 1; logTable[0] stays 0 and is never used because zero is handled
        // separately.
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }

        // Created after the tables are filled, so k_2 already sees complete tables when it
        // receives this.
        zero = new k_2(this, new int[] { 0 });
        one  = new k_2(this, new int[] { 1 });
    }

    @Override
    public final String toString() {
        // FIELD_285 prints as "GF(0x11d,256)", because toHexString uses lowercase digits.
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }

    /**
     * In FIELD_19, multiply(2, 8) gives log 1 + log 3 = 4, and expTable[4] = 3.
     */
    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    /**
     * In FIELD_19, inverse(2) looks up expTable[16 − 1 − 1] = expTable[14] = 9, and 2 × 9 reduces
     * to 1. Zero has no inverse and throws.
     */
    public final int inverse(int a) {
        if (a == 0) throw new ArithmeticException();
        return expTable[size - logTable[a] - 1];
    }
}
