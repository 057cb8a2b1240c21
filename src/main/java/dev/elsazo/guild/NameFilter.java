package dev.elsazo.guild;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks guild names. A name must be 2 to 6 ASCII letters or digits, must not be
 * reserved and must not contain blocked words. Matching is case-insensitive, and
 * digit leetspeak ({@code f4g}) and repeated letters ({@code fuuck}) are folded
 * away before checking.
 */
public final class NameFilter {

    private NameFilter() {}

    /** Blocked anywhere, matched as a substring. */
    private static final List<String> BLOCKED_SUBSTRINGS = List.of(
            "fuck", "fuk", "fck", "shit", "cunt", "nigg", "nigr", "niga", "fag", "bitch", "btch",
            "dick", "cock", "pussy", "whore", "slut", "nazi", "hitler", "kkk", "retard", "twat",
            "wank", "porn", "penis", "vagina", "jizz", "tits", "titty", "boob", "chink", "kike",
            "gook", "tranny", "dyke", "negro", "jihad", "pedo", "incest", "dildo", "clit",
            "bastard", "prick", "piss", "thot", "wetback", "beaner", "raghead", "lesbo", "semen",
            "orgy"
    );

    /** Blocked only at the start of the name. */
    private static final List<String> BLOCKED_PREFIXES = List.of(
            "ass", "anal", "anus", "rape", "coon", "cum", "sex", "gay", "homo", "kys", "stfu",
            "wtf", "sux", "hoe", "isis"
    );

    /** Blocked only as the whole name. */
    private static final Set<String> EXACT_BLOCKED = Set.of("spic", "spics", "tit", "fu", "fuu", "hoes");

    /** Names that read as staff or the server itself. */
    private static final Set<String> RESERVED_NAMES = Set.of(
            "admin", "admins", "mod", "mods", "modz", "owner", "staff", "server", "helper",
            "dev", "devs", "op", "ops", "system", "console", "emc", "elsazo", "god", "gods"
    );

    /** @return the failing translation key, or {@code null} if the name is clean. */
    public static String validateName(String name) {
        // Null and length are checked first, so every later step can assume 2 to 6 characters.
        if (name == null || name.length() < 2 || name.length() > 6) {
            return "message.elsazo.guild.name_length";
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Only ASCII letters and digits pass. This makes Locale.ROOT lower-casing a plain A-Z
            // mapping, and the folding steps see nothing else.
            boolean ok = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
            if (!ok) return "message.elsazo.guild.name_chars";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Leetspeak is undone before collapsing, so a digit and the letter it maps to also merge:
        // "o0" becomes "oo", then "o".
        String collapsed = collapseRepeats(unleet(lower));
        if (RESERVED_NAMES.contains(lower) || RESERVED_NAMES.contains(collapsed)) {
            return "message.elsazo.guild.name_reserved";
        }
        if (EXACT_BLOCKED.contains(lower) || EXACT_BLOCKED.contains(unleet(lower)) || EXACT_BLOCKED.contains(collapsed)) {
            return "message.elsazo.guild.name_bad";
        }
        String deleet = unleet(lower);
        for (String bad : BLOCKED_SUBSTRINGS) {
            // also catch repeated-letter spellings: "fuuck" collapses to contain "fuck"
            if (deleet.contains(bad) || (collapseRepeats(bad).equals(bad) && collapsed.contains(bad))) {
                return "message.elsazo.guild.name_bad";
            }
        }
        for (String bad : BLOCKED_PREFIXES) {
            // Same collapsed-match rule as for substrings. A prefix with a doubled letter is
            // checked only against the de-leeted form.
            if (deleet.startsWith(bad) || (collapseRepeats(bad).equals(bad) && collapsed.startsWith(bad))) {
                return "message.elsazo.guild.name_bad";
            }
        }
        return null;
    }

    /** Converts common leetspeak digits to the letters they stand for. */
    static String unleet(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            sb.append(switch (ch) {
                case '0' -> 'o';
                case '1' -> 'i';
                case '2' -> 'z';
                case '3' -> 'e';
                case '4' -> 'a';
                case '5' -> 's';
                case '6' -> 'g';
                case '7' -> 't';
                case '8' -> 'b';
                // Both 6 and 9 map to 'g', so this mapping cannot be reversed.
                case '9' -> 'g';
                default -> ch;
            });
        }
        return sb.toString();
    }

    /** Collapses runs of a repeated character: {@code fuuuck} -> {@code fuck}. */
    static String collapseRepeats(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // A NUL never occurs in a validated name, so the first character is always kept. Example:
        // "aab" becomes "ab".
        char prev = 0;
        for (char ch : s.toCharArray()) {
            if (ch != prev) sb.append(ch);
            prev = ch;
        }
        return sb.toString();
    }
}
