/*
 * Integer helpers: an inclusive point-in-rectangle test, a division that rounds toward positive
 * infinity, and a base-2 logarithm that accepts only exact powers of two. Each numeric method
 * fixes a RoundingMode in a local variable and switches on it, so only the branch for that mode
 * runs.
 */
package app.ui3;

import geometry.Bounds;

import java.math.RoundingMode;

public abstract class IntMath {

    public static final boolean rectContains(Bounds bounds, float x, float y) {
            // All four edges are inclusive, so a point lying exactly on the right or bottom edge
            // counts as inside.
            return x <= bounds.right && bounds.left <= x && y <= bounds.bottom && bounds.top <= y;
    }

    public static int divideRounded(int dividend, int divisor) {
        // Fixed to CEILING. For 7/2, div is 3, rem is 1 and signum is 1, so it returns 4. For
        // -7/2, div is -3, rem is -1 and signum is -1, so it returns -3, the ceiling of -3.5.
        RoundingMode mode = RoundingMode.CEILING;
        mode.getClass();
        if(divisor == 0)
            throw new ArithmeticException("/ by zero");
        // Java division truncates toward zero, so div is already the answer when rem is 0 or when
        // the exact quotient is negative. Integer.MIN_VALUE / -1 wraps to Integer.MIN_VALUE with
        // rem 0 and is returned as is.
        int div = dividend / divisor;
        int rem = dividend - divisor * div;
        if(rem == 0)
            return div;
        // +1 or -1: the sign of the exact quotient
        int signum = (dividend ^ divisor) >> 31 | 1;
        switch(mode) {
            case UNNECESSARY:
                if(rem != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                return div;
            case DOWN:
                return div;
            case FLOOR:
                if(signum >= 0)
                    return div;
                else
                    return div + signum;
            case UP:
                return div + signum;
            case CEILING:
                if(signum > 0)
                    return div + signum;
                else
                    return div;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                int absRemainder = Math.abs(rem);
                int cmpRemainderToHalfDivisor = absRemainder - (Math.abs(divisor) - absRemainder);
                if(cmpRemainderToHalfDivisor == 0) {
                    return div;
                }
                if(cmpRemainderToHalfDivisor > 0)
                    return div + signum;
                else
                    return div;
            default:
                throw new AssertionError();
        }
    }

    public static int log2Floor(int value) {
        // Fixed to UNNECESSARY, so the result must be exact. For 8, 7 & 8 is 0, so it passes and
        // gives 31 - 28 = 3. For 12, 11 & 12 is 8, so it throws ArithmeticException.
        RoundingMode mode = RoundingMode.UNNECESSARY;
        boolean positive;

        int log;
        // Zero and negative values throw IllegalArgumentException before the mode is consulted.
        if(value > 0) {
            positive = true;
        } else {
            int x = value;
            String s = (new StringBuilder(27)).append("x (").append(x).append(") must be > 0").toString();
            throw new IllegalArgumentException(s);
        }
        switch(mode) {
            case DOWN:
            case FLOOR:
                log = 31 - Integer.numberOfLeadingZeros(value);
                break;
            case UP:
            case CEILING:
                log = 32 - Integer.numberOfLeadingZeros(value - 1);
                break;
            case UNNECESSARY:
                // only exact powers of two are accepted
                boolean powerOfTwo = positive & (value - 1 & value) == 0;
                if(!powerOfTwo)
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                log = 31 - Integer.numberOfLeadingZeros(value);
                break;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                int x = Integer.numberOfLeadingZeros(value);
                int cmp = (-1257966797 >>> x) - value;
                boolean flag = cmp < 0;
                int a = 31 - x;
                log = a + (flag ? 1 : 0);
                break;
            default:
                throw new AssertionError();
        }
        return log;
    }
}
