/*
 * Implements the empty BufferWriter interface and adds no members of its own.
 */
package app.depot.storage;

final class DefaultReporter implements BufferWriter {
}
