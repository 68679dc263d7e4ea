// Stand-in for protobuf-java's CodedInputStream: the other name of CodedInput.
package unnamed;

import com.google.protobuf.CodedInputStream;

public final class ProtoInputStream extends CodedInput {
    public ProtoInputStream(CodedInputStream in) {
        super(in);
    }
}
