// Stand-in for the library callback interface that VaultCallbacks extends; neither declares members.
package unnamed;

public interface BaseCallbacks {
}
