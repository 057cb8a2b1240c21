package dev.elsazo.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Typed EMC amounts: plain numbers with optional commas, or a number with a k/M/b/t/q suffix
 * (thousand, million, billion, trillion, quadrillion).
 */
public final class AmountFormat {
    private static final String SUFFIXES = "kmbtq";

    private AmountFormat() {}

    /** The amount typed, or null for anything that is not a positive whole amount. */
    @Nullable
    public static BigInteger parseAmount(String text) {
        if (text == null) return null;
        String s = text.replace(",", "").trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        int power = 0;
        int suffix = SUFFIXES.indexOf(s.charAt(s.length() - 1));
        if (suffix >= 0) {
            power = 3 * (suffix + 1);
            s = s.substring(0, s.length() - 1);
        }
        if (!s.matches("\\d+(\\.\\d+)?")) return null;
        try {
            BigInteger value = new BigDecimal(s).movePointRight(power).toBigIntegerExact();
            return value.signum() > 0 ? value : null;
        } catch (ArithmeticException e) {
            // A fraction left over after the suffix, such as "1.5" or "1.0005k".
            return null;
        }
    }

    /** Whether an input box may hold this text while it is being typed: digits, commas, one
     *  decimal point and a suffix, or the start of "all". */
    public static boolean isValidAmountInput(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        return "all".startsWith(s) || s.matches("[\\d,]*(\\.[\\d,]*)?[kmbtq]?");
    }

    /** The amount with grouping commas, e.g. 1,500,000. */
    public static String formatAmount(BigInteger value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
