/*
 * An empty public interface: it declares no methods, and DefaultReporter implements it.
 */
package app.depot.storage;

public interface BufferWriter {
}
