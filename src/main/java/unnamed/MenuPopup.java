package unnamed;

/** Common interface for menu popups. **/
public interface MenuPopup {
  /** Returns true if this popup is currently showing. */
  boolean isShowing();

  /** Shows the popup. */
  void show();

  /** Dismisses the popup. */
  void dismiss();

  /** Returns the list view of the popup. */
  PopupListView getListView();
  /**
   * Sets the MultiCallback this popup reports to.
   */
  void setCallback(MultiCallback callback);
}
