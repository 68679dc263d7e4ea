/*
 * Forwards edits in a text field to the presenter's search helper, calling beforeChange ahead of
 * each edit and afterChange once it is applied; onTextChanged does nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
   public SearchPresenter presenter;

   public final void afterTextChanged(Editable editable) {
      this.presenter.getSearchHelper().afterChange();
   }

   public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      this.presenter.getSearchHelper().beforeChange();
   }

   public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
   }
}
