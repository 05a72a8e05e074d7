// Stand-in for the Hub client library's request validator (the module only passes it around).
package jetbrains.jetpass.client.resource;

public final class RequestValidator {
}
