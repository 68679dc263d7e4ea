// Stand-in for the Material search view that owns the SearchHelper reached by SearchTextWatcher.
package unnamed;

public interface SearchPresenter {
    SearchHelper getSearchHelper();
}
