// Stand-in for Hub's client library: a chainable list query.
package jetbrains.jetpass.client;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Filter extends BaseFilter {
    public Filter() {}
    public Filter(Function1<? super Filter, Unit> init) { init.invoke(this); }

    public Filter query(String query) { this.query = query; return this; }
    public Filter skip(int skip) { this.skip = skip; return this; }
    public Filter top(int top) { this.top = top; return this; }
    public Filter topAll() { this.top = -1; return this; }
}
