/*
 * Clickable span that forwards a click to the host's info: it calls performAction with
 * virtualViewId and a Bundle carrying spanId under the clickable-span id key.
 */
package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    public NodeInfoWrapper host;
    public int spanId;
    public int virtualViewId;

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.host.info.performAction(this.virtualViewId, args);
    }
}
