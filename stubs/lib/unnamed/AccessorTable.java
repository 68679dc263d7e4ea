// Stand-in for protobuf-java's GeneratedMessage.FieldAccessorTable: binds the message and builder classes once.
package unnamed;

public final class AccessorTable {
    public Class messageClass;
    public Class builderClass;

    public synchronized AccessorTable ensureInitialized(Class messageClass, Class builderClass) {
        if (this.messageClass == null) {
            this.messageClass = messageClass;
            this.builderClass = builderClass;
        }
        return this;
    }
}
