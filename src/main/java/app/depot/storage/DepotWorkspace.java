/*
 * A public final class that declares no members.
 */
package app.depot.storage;

public final class DepotWorkspace {
}
