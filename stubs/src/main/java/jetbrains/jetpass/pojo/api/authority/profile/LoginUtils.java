// Stand-in for Hub's client library: Hub's login rules (letters, digits and . _ - @ +).
package jetbrains.jetpass.pojo.api.authority.profile;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class LoginUtils {
    private static final Pattern INVALID = Pattern.compile("[^\\p{L}\\p{N}._@+\\-]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginUtils() {}

    // a valid login made from the given one, or null when nothing valid is left
    public static String fix(String login) {
        if (login == null) return null;
        String fixed = INVALID.matcher(login.trim()).replaceAll("_");
        return fixed.isEmpty() || fixed.chars().allMatch(c -> c == '_') ? null : fixed;
    }

    // the n-th variant of a login: "x_1", then "x_2" (a previous "_<n-1>" suffix is replaced)
    public static String increment(String login, int n) {
        String previous = "_" + (n - 1);
        String base = n > 1 && login.endsWith(previous) ? login.substring(0, login.length() - previous.length()) : login;
        return base + "_" + n;
    }

    // a fresh login derived from the given one, for a user that has to give its login up
    public static String generate(String login) {
        String base = fix(login);
        StringBuilder suffix = new StringBuilder();
        for (int i = 0; i < 6; i++) suffix.append(Character.forDigit(RANDOM.nextInt(36), 36));
        return (base == null ? "user" : base) + "_" + suffix;
    }
}
