/*
 * A package-private final class that declares no fields, constructors or methods.
 */
package app.depot.storage;

final class ContextHolder {
}
