// Stand-in for the Hub client library's DAO error: the item is not in Hub (404).
package jetbrains.jetpass.dao.api;

public class ItemNotFoundException extends DataAccessException {
    public ItemNotFoundException(String message, Throwable cause) { super(message, cause); }
}
