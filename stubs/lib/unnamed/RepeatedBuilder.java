// Stand-in for protobuf-java's RepeatedFieldBuilder, as the app's files call it.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class RepeatedBuilder {
    public final List messages;
    public ProtoBuilderParent parent;
    public boolean clean;

    public RepeatedBuilder(List messages, ProtoBuilderParent parent, boolean clean) {
        this.messages = new ArrayList(messages);
        this.parent = parent;
        this.clean = clean;
    }

    public List build() {
        clean = true;
        return Collections.unmodifiableList(new ArrayList(messages));
    }

    /**
     * Unlike protobuf-java, which throws on a null message, this stub adds null.
     */
    public RepeatedBuilder addMessage(Object message) {
        messages.add(message);
        return onChanged();
    }

    public RepeatedBuilder addAllMessages(Collection values) {
        messages.addAll(values);
        return onChanged();
    }

    RepeatedBuilder onChanged() {
        if (clean && parent != null) {
            parent.markDirty();
            clean = false;
        }
        return this;
    }
}
