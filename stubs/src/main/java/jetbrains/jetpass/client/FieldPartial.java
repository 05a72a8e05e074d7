// Stand-in for Hub's client library: the root of a field selection (Hub's "fields" parameter, see toString()).
package jetbrains.jetpass.client;

import java.util.Arrays;
import jetbrains.jetpass.client.accounts.Partial;

public class FieldPartial<T> extends Partial<T> {
    public FieldPartial(Partial<T> first, Partial<?>... rest) { super(null, join(first, rest)); }
    public FieldPartial(Partial<?> single) { super(null, new Partial<?>[]{single}); }
    private FieldPartial(Partial<?>[] fields, boolean root) { super(null, fields); }

    public static <T> FieldPartial<T> of(Partial<?>... fields) { return new FieldPartial<>(fields, true); }

    private static Partial<?>[] join(Partial<?> first, Partial<?>[] rest) {
        Partial<?>[] all = Arrays.copyOf(new Partial<?>[]{first}, rest.length + 1);
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
