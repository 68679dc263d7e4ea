// Stand-in for protobuf-java's Message.Builder (parameter type of FieldAccessor): the real one.
package unnamed;

import com.google.protobuf.Message;

public interface MessageBuilder extends Message.Builder {
}
