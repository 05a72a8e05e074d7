// Stand-in for the Hub client library's DAO error: a unique field (login, name, key) is taken in Hub (409).
package jetbrains.jetpass.dao.api;

public class NotUniqueFieldException extends DataAccessException {
    public NotUniqueFieldException(String message, Throwable cause) { super(message, cause); }
}
