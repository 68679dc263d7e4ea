// Stand-in for protobuf-java's builder of a message field (FieldAccessor's result type): a real Message.Builder.
package unnamed;

import com.google.protobuf.Message;

public interface FieldBuilder extends Message.Builder {
}
