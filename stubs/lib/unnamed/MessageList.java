// Stand-in for the generated message that MessageListBuilder builds: repeated ListEntry entries = 1, plus extensions.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class MessageList extends GeneratedProtoMessage {
    public static final MessageList DEFAULT_INSTANCE = new MessageList(new MessageListBuilder());
    public List entries = Collections.EMPTY_LIST;
    public byte memoizedIsInitialized = -1;

    public MessageList(MessageListBuilder builder) {
        super(builder);
    }

    @Override
    public MessageDescriptor getDescriptorForType() {
        return ProtoSchema.messageListDescriptor;
    }

    @Override
    public boolean isInitialized() {
        if (memoizedIsInitialized == -1) memoizedIsInitialized = (byte) (extensions.isInitialized() ? 1 : 0);
        return memoizedIsInitialized == 1;
    }
}
