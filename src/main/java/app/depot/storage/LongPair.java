/*
 * Two mutable longs, start and end, with no check on their order.
 */
package app.depot.storage;

final class LongPair {
    
    long start;
    
    long end;
}
