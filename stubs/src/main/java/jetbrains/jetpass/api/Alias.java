// Stand-in for Hub's client library: the id of a merged item and what became of it.
package jetbrains.jetpass.api;

public interface Alias {
    String getId();
    String getAction();
}
