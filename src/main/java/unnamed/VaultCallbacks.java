/*
 * Marker interface that extends BaseCallbacks and declares no members of its own.
 */
package unnamed;

public interface VaultCallbacks extends BaseCallbacks {
}
