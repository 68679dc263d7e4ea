/*
 * Parses protocol messages from a CodedInput, ByteBuffer, ByteString, byte array or InputStream.
 * Each source has an overload with and without an ExtensionLookup for extension fields. Every
 * method returns Object, so callers must cast the result. Only the delimited variants declare the
 * checked ProtoParseException, and parsePartialFrom exists only for CodedInput with a registry.
 */
package unnamed;

import java.io.InputStream;
import java.nio.ByteBuffer;

import com.google.protobuf.ByteString;

/**
 * Interface for parsing protocol messages.
 */
public interface MessageParser {

	Object parseFrom(final CodedInput input);

	Object parseFrom(final CodedInput input,
							 final ExtensionLookup extensionRegistry);

	Object parseFrom(final ByteBuffer data);

	Object parseFrom(final ByteBuffer data,
							 final ExtensionLookup extensionRegistry);

	Object parseFrom(final ByteString data);

	Object parseFrom(final ByteString data,
							 final ExtensionLookup extensionRegistry);

	Object parseFrom(final byte[] data);

	Object parseFrom(final byte[] data,
							 final ExtensionLookup extensionRegistry);

	Object parseFrom(final InputStream input);

	Object parseFrom(final InputStream input,
							 final ExtensionLookup extensionRegistry);

	Object parseDelimitedFrom(final InputStream input) throws ProtoParseException;

	Object parseDelimitedFrom(final InputStream input,
								final ExtensionLookup extensionRegistry) throws ProtoParseException;

	Object parsePartialFrom(final CodedInput input,
		final ExtensionLookup extensionRegistry);
}
