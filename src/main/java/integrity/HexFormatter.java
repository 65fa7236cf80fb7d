/*
 * Formats each byte with %02x for Kotlin's joinToString; a negative byte is taken as unsigned, so
 * -1 gives ff and 10 gives 0a.
 */
package integrity;

import kotlin.jvm.functions.Function1;

/**
 * IntegrityChecker's compiled lambda for joinToString: one byte as two lowercase hex digits. Only
 * index 1 is used.
 */
public final class HexFormatter implements Function1<Byte, CharSequence> {

    public HexFormatter(int index) {
    }

    @Override
    public CharSequence invoke(Byte b) {
        return String.format("%02x", b);
    }
}
