/*
 * Validates receipt lines into one newline-joined string and encodes text as Windows-1252 bytes
 * for Bluetooth printers. Both methods report bad input as an IllegalArgumentException with a
 * user-facing message.
 */
package eu.minovo.orderterminal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

final class ReceiptPolicy {
    /**
     * Accepts 1 to 500 lines of at most 256 chars each, with no control, surrogate, line-separator
     * or paragraph-separator characters. Each line gets a trailing '\n', so ["A", ""] gives
     * "A\n\n". The 32768 limit is checked after each append: 128 lines of 256 chars reach 128×257
     * = 32896 and fail on the 128th line. At least one non-whitespace char is needed, so ["  "]
     * fails as empty.
     */
    static String text(String[] lines) {
        if (lines == null || lines.length == 0 || lines.length > 500) {
            throw new IllegalArgumentException("Ungültige Bonlänge (maximal 500 Zeilen).");
        }
        StringBuilder receipt = new StringBuilder();
        boolean visible = false;
        for (String line : lines) {
            if (line == null || line.length() > 256)
                throw new IllegalArgumentException("Ungültige Bonzeile (maximal 256 Zeichen).");
            for (int index = 0; index < line.length(); index++) {
                char current = line.charAt(index);
                if (Character.isISOControl(current) || Character.isSurrogate(current)
                        || current == '\u2028' || current == '\u2029') {
                    throw new IllegalArgumentException("Der Bon enthält nicht unterstützte Steuerzeichen.");
                }
                visible |= !Character.isWhitespace(current);
            }
            receipt.append(line).append('\n');
            if (receipt.length() > 32_768)
                throw new IllegalArgumentException("Der Bon ist zu groß (maximal 32768 Zeichen).");
        }
        if (!visible) throw new IllegalArgumentException("Der Bon ist leer.");
        return receipt.toString();
    }

    /**
     * REPORT makes any malformed or unmappable character fail the whole text instead of being
     * replaced; the encoded buffer's remaining bytes are copied into an exact-size array.
     */
    static byte[] westernBytes(String text) throws Exception {
        try {
            ByteBuffer bytes = Charset.forName("windows-1252").newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
            byte[] result = new byte[bytes.remaining()];
            bytes.get(result);
            return result;
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("Dieser Bluetooth-Drucker unterstützt ein Zeichen im Bon nicht. Bitte Bestellung am Terminal prüfen.");
        }
    }
}
