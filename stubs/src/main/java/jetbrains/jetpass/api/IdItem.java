// Stand-in for Hub's client library: an item with an id and the ids it was merged from.
package jetbrains.jetpass.api;

public interface IdItem {
    String getId();
    Iterable<? extends Alias> getAliases();
}
