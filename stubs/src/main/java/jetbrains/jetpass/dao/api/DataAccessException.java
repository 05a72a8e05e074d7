// Stand-in for the Hub client library's DAO error: a remote DAO call that Hub refused.
package jetbrains.jetpass.dao.api;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message, Throwable cause) { super(message, cause); }
}
