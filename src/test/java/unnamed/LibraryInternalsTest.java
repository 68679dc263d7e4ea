/*
 * Robolectric tests for small library-internal classes, each building its own objects.
 * MessageListBuilder is fed raw protobuf bytes through CodedInput and ExtensionLookup wrappers.
 * CasFieldUpdater swaps the fields of AsyncResult only on the expected value. The other tests
 * cover TextMeasurer, the two modes of AnimatorUpdateHandler, an accessibility clickable span, the
 * path from SearchTextWatcher to SearchHelper, an int-keyed LRU cache and LocaleManagerCompat.
 * Views and the LocaleManager come from the Robolectric application context.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.LocaleManager;
import android.content.Context;
import android.os.LocaleList;
import android.text.TextPaint;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryInternalsTest {
    /**
     * The Robolectric application, used to create views and to get the LocaleManager service.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Merges the wire bytes into a fresh builder with an empty extension registry. It returns the
     * builder unbuilt, so a caller can build it or let the parse error surface.
     */
    static MessageListBuilder parse(byte[] wire) {
        MessageListBuilder builder = new MessageListBuilder();
        builder.mergeFrom(new CodedInput(CodedInputStream.newInstance(wire)), new ExtensionLookup(ExtensionRegistry.newInstance()));
        return builder;
    }

    @Test
    public void messageListParsesEntriesKeepsUnknownFieldsAndMerges() {
        // entry {1: 5}, unknown field 2 = 7, empty entry
        MessageList list = (MessageList) parse(new byte[] {10, 2, 8, 5, 16, 7, 10, 0}).build();
        // Tag bytes follow protobuf's fieldNumber << 3 | wireType. So 10 is field 1,
        // length-delimited; it appears twice and becomes the two entries. 16 is field 2, varint,
        // which goes to the unknown fields.
        assertEquals(2, list.entries.size());
        // Each entry keeps its body as a field set, so the first entry's field 1 reads as varint
        // 5.
        assertEquals(5L, (long) ((ListEntry) list.entries.get(0)).fields.getField(1).getVarintList().get(0));
        assertEquals(7L, (long) list.getUnknownFields().getField(2).getVarintList().get(0));

        MessageListBuilder target = new MessageListBuilder();
        target.mergeFromMessage(list);
        // Merging into an empty builder takes over the message's entry list itself, not a copy.
        assertSame(list.entries, target.items);
        target.mergeFromMessage(list);
        // The second merge appends the other 2 entries. The source message still holds 2
        // afterwards, so the append does not land in the list shared with it.
        assertEquals(4, target.buildPartial().entries.size());
        assertEquals(2, list.entries.size());
        // Unknown fields from the two merges are concatenated rather than replaced, giving field 2
        // the value 7 twice.
        assertEquals(List.of(7L, 7L), target.buildPartial().getUnknownFields().getField(2).getVarintList());

        MessageListBuilder child = new MessageListBuilder(() -> {});
        child.mergeFromMessage(list);
        // A builder created with a callback also merges the message's 2 entries.
        assertEquals(2, child.buildPartial().entries.size());
    }

    @Test
    public void messageListRethrowsTheEntryParseErrorUnwrapped() {
        // The entry body is tag 8 followed by 0x80, a varint byte whose continuation bit is set
        // but which has no next byte, so parsing the entry fails. The error must surface as
        // InvalidProtocolBufferException and not as a ProtoParseException.
        Exception e = assertThrows(InvalidProtocolBufferException.class, () -> parse(new byte[] {10, 2, 8, (byte) 0x80}));
        assertFalse(e instanceof ProtoParseException);
    }

    @Test
    public void casFieldUpdaterSwapsOnlyExpectedValues() {
        CasFieldUpdater updater = new CasFieldUpdater();
        AsyncResult result = new AsyncResult();
        // Each cas method swaps only while the field still holds the expected value: null becomes
        // "done", so the next swap from null fails and "done" stays.
        assertTrue(updater.casValue(result, null, "done"));
        assertFalse(updater.casValue(result, null, "other"));
        assertEquals("done", result.value);
        WaiterNode waiter = new WaiterNode();
        assertTrue(updater.casWaiters(result, null, waiter));
        assertFalse(updater.casWaiters(result, null, null));
        assertSame(waiter, result.waiters);
        // casListeners takes only the expected value; on success it stores ListenerNode.SENTINEL,
        // and a second swap from null then fails.
        assertTrue(updater.casListeners(result, null));
        assertSame(ListenerNode.SENTINEL, result.listeners);
        assertFalse(updater.casListeners(result, null));
    }

    @Test
    public void textMeasurerMeasuresStringsAndZeroesNull() {
        TextMeasurer measurer = new TextMeasurer();
        measurer.paint = new TextPaint();
        measurer.dirty = true;
        // With dirty set, measuring "Vault" stores the paint's measured width and clears the flag.
        measurer.measure("Vault");
        assertEquals(measurer.paint.measureText("Vault"), measurer.width, 0f);
        assertFalse(measurer.dirty);
        measurer.measure(null);
        // A null text must leave width plus ascent at 0.
        assertEquals(0f, measurer.width + measurer.ascent, 0f);
    }

    @Test
    public void animatorUpdateHandlerFadesOrInvalidatesParent() {
        View view = new View(context);
        AnimatorUpdateHandler fade = new AnimatorUpdateHandler(0);
        fade.target = new FadingViewItem(view);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // ValueAnimator treats a null interpolator as linear, so fraction 0.25 gives the value
        // 0.25 that the fade handler (mode 0) writes as the view's alpha.
        animator.setInterpolator(null);
        animator.addUpdateListener(fade);
        animator.setCurrentFraction(0.25f);
        assertEquals(0.25f, view.getAlpha(), 0.001f);

        FrameLayout parent = new FrameLayout(context);
        parent.addView(view);
        // Adding the view may already have marked the parent invalidated, so the flag is cleared
        // here. That way the assertion sees only what the mode 1 handler does.
        shadowOf(parent).clearWasInvalidated();
        AnimatorUpdateHandler redraw = new AnimatorUpdateHandler(1);
        redraw.target = new ViewHostRef(new ViewHost(view));
        redraw.onAnimationUpdate(animator);
        assertTrue(shadowOf(parent).wasInvalidated());
    }

    @Test
    public void clickableSpanPerformsItsActionWithSpanId() {
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        AccessibilityClickableSpan span = new AccessibilityClickableSpan();
        span.host = new NodeInfoWrapper(info);
        span.spanId = 3;
        span.virtualViewId = 42;
        // Clicking makes the wrapped node info perform an action, recorded with virtualViewId 42
        // and a bundle that carries spanId 3 under ACCESSIBILITY_CLICKABLE_SPAN_ID.
        span.onClick(null);
        var performed = shadowOf(info).getPerformedActionsWithArgs().get(0);
        assertEquals(42, (int) performed.first);
        assertEquals(3, performed.second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void searchTextWatcherReachesTheHelper() {
        EditText field = new EditText(context);
        List<String> queries = new ArrayList<>();
        SearchHelper helper = new SearchHelper(field, queries::add);
        SearchTextWatcher watcher = new SearchTextWatcher();
        // The watcher reaches the helper only through this presenter supplier.
        watcher.presenter = () -> helper;
        field.addTextChangedListener(watcher);
        field.setText("vpn");
        // Setting the same text again still notifies the watcher, but nothing more reaches the
        // query callback, so a repeated query is not passed on.
        field.setText("vpn");
        assertEquals(List.of("vpn"), queries);
    }

    @Test
    public void intKeyedCacheEvictsLeastRecentlyUsed() {
        IntKeyedCache cache = new IntKeyedCache(2);
        cache.put(1, "a");
        cache.put(2, "b");
        // Reading key 1 makes it the most recently used, so putting key 3 into the two-slot cache
        // evicts key 2 instead.
        cache.get(1);
        cache.put(3, "c");
        assertNull(cache.get(2));
        assertEquals("a", cache.get(1));
    }

    @Test
    public void localeManagerCompatSetsAndGetsAppLocales() {
        LocaleManager manager = context.getSystemService(LocaleManager.class);
        // Locales set through the compat helper must read back as the same language tags.
        LocaleManagerCompat.setApplicationLocales(manager, LocaleList.forLanguageTags("de-DE"));
        assertEquals("de-DE", LocaleManagerCompat.getApplicationLocales(manager).toLanguageTags());
    }
}
