/*
 * Acts as a one-argument function whose behaviour is fixed by mode at construction. Mode 0 passes
 * its String argument to Intrinsics.checkNotNullParameter and returns Unit.INSTANCE. Every other
 * mode returns two lowercase hex digits. For example, 255 narrows to byte -1, and %02x on a Byte
 * prints ff, not ffffffff.
 */
package app.attest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Mode 0 accepts a string and ignores it; the other modes format a byte as two hex digits.
public final class FormatFunction extends Lambda implements Function1 {
    public static final FormatFunction STRING_SINK = new FormatFunction(0);
    public static final FormatFunction HEX_BYTE = new FormatFunction(1);
    public static final FormatFunction HEX_BYTE_FALLBACK = new FormatFunction(2);
    public final int mode;

    public FormatFunction(int mode) {
        super(1);
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter((String) arg, "it");
                return Unit.INSTANCE;
            case 1:
                // byteValue keeps only the low 8 bits, so 256 formats as 00 and 0x1ab as ab.
                return String.format("%02x", ((Number) arg).byteValue());
            default:
                return String.format("%02x", ((Number) arg).byteValue());
        }
    }
}
