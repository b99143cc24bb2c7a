/*
 * Acts as a one-argument function whose behaviour is fixed by mode at construction. Mode 0 passes
 * its String argument to U.a_2.h and returns O.f_2.c. Every other mode returns two lowercase hex
 * digits. For example, 255 narrows to byte -1, and %02x on a Byte prints ff, not ffffffff.
 */
package app.attest;

import java.util.Arrays;

// Mode 0 accepts a string and ignores it; the other modes format a byte as two hex digits.
public final class FormatFunction extends U.b_2 implements T.a_2 {
    public static final FormatFunction STRING_SINK = new FormatFunction(0);
    public static final FormatFunction HEX_BYTE = new FormatFunction(1);
    public static final FormatFunction HEX_BYTE_FALLBACK = new FormatFunction(2);
    public final int mode;

    public FormatFunction(int i) {
        super();
        this.mode = i;
    }

    @Override // T.a_2
    public final Object a(Object arg) {
        switch (mode) {
            case 0:
                U.a_2.h((String) arg, "it");
                return O.f_2.c;
            case 1:
                // byteValue keeps only the low 8 bits, so 256 formats as 00 and 0x1ab as ab.
                int b = ((Number) arg).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf((byte) b)}, 1));
            default:
                int b2 = ((Number) arg).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf((byte) b2)}, 1));
        }
    }
}
