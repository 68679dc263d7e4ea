/*
 * Builds a MessageList whose single repeated field of ListEntry messages is held either as a plain
 * list in items or inside a RepeatedBuilder in fieldBuilder. Every append path checks fieldBuilder
 * first and uses items only when it is null. Bit 0 of bitField makes items copy-on-write: the list
 * is copied before the first mutation and frozen again when a message is built. mergeFromMessage
 * and readFields both append to whichever store is in use, and buildPartial hands that store to
 * the new message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageListBuilder extends ExtendableMessageBuilder {
   // Bit 0 set: items is a private mutable copy.
   public int bitField;
   public List items;
   public RepeatedBuilder fieldBuilder;

   @Override
   public final MessageDescriptor getDescriptorForType() {
      return ProtoSchema.messageListDescriptor;
   }

   @Override
   public final AccessorTable internalGetFieldAccessorTable() {
      AccessorTable table = ProtoSchema.messageListAccessorTable;
      // Binds the shared table to MessageList and this builder class before returning it.
      table.ensureInitialized(MessageList.class, MessageListBuilder.class);
      return table;
   }

   public MessageListBuilder() {
      // Starts from the shared immutable empty list with bit 0 clear, so the first append copies
      // it rather than mutating it.
      this.items = Collections.EMPTY_LIST;
   }

   public MessageListBuilder(ProtoBuilderParent builderParent) {
      super(builderParent);
      this.items = Collections.EMPTY_LIST;
   }

   @Override
   public final ProtoMessage build() {
      MessageList result = this.buildPartial();
      // buildPartial never checks initialization, so build adds that check and throws rather than
      // return an incomplete message.
      if (!(result.isInitialized())) {
         throw AbstractProtoBuilder.newUninitializedMessageException(result);
      } else {
         return result;
      }
   }

   @Override
   public final MessageList buildPartial() {
      MessageList result = new MessageList(this);
      result.memoizedIsInitialized = -1;
      RepeatedBuilder builder = this.fieldBuilder;
      if (builder == null) {
         if ((this.bitField & 1) != 0) {
            // Wrapping the list as unmodifiable and clearing bit 0 lets the message and the
            // builder share it read-only; a later append copies it again instead of changing the
            // built message's entries.
            this.items = Collections.unmodifiableList(this.items);
            this.bitField = (this.bitField & -2);
         }

         result.entries = this.items;
      } else {
         result.entries = builder.build();
      }

      this.onBuilt();
      return result;
   }

   @Override
   public final ProtoMessageLite getDefaultInstanceForType() {
      return MessageList.DEFAULT_INSTANCE;
   }

   @Override
   public final ProtoMessage getDefaultMessageForType() {
      return MessageList.DEFAULT_INSTANCE;
   }

   @Override
   public final AbstractProtoBuilder mergeFromAnyMessage(ProtoMessage other) {
      if (other instanceof MessageList) {
         this.mergeFromMessage((MessageList)other);
         return this;
      } else {
         super.mergeFromAnyMessage(other);
         return this;
      }
   }

   @Override
   public final ProtoMessageBuilder mergeFrom(ProtoMessage other) {
      if (other instanceof MessageList) {
         this.mergeFromMessage((MessageList)other);
         return this;
      } else {
         super.mergeFromAnyMessage(other);
         return this;
      }
   }

   public final void mergeFromMessage(MessageList other) {
      // Merging the default instance is a no-op and skips even the unknown-field merge and
      // onChanged.
      if (other == MessageList.DEFAULT_INSTANCE) {
         return;
      } else {
         if ((this.fieldBuilder == null)) {
            if (!(other.entries.isEmpty())) {
               if ((this.items.isEmpty())) {
                  // With no local entries, other's list is adopted without copying, and bit 0 is
                  // cleared to mark it as shared.
                  this.items = other.entries;
                  this.bitField = (this.bitField & -2);
               } else {
                  if ((this.bitField & 1) == 0) {
                     // Copy-on-write: 2 local entries merged with 3 incoming produce a new
                     // ArrayList of 5, and other's list is left untouched.
                     this.items = new ArrayList(this.items);
                     this.bitField = (this.bitField | 1);
                  }

                  this.items.addAll(other.entries);
               }

               this.onChanged();
            }
         } else {
            if (!(other.entries.isEmpty())) {
               boolean empty = this.fieldBuilder.messages.isEmpty();
               RepeatedBuilder builder = this.fieldBuilder;
               // An empty field builder is detached from its parent and dropped, and other's list
               // is adopted directly; if alwaysUseFieldBuilders is set, a fresh RepeatedBuilder
               // wraps that list and items becomes null.
               if (empty) {
                  builder.parent = null;
                  builder = null;
                  this.fieldBuilder = null;
                  this.items = other.entries;
                  this.bitField = (this.bitField & -2);
                  if ((GeneratedProtoMessage.alwaysUseFieldBuilders)) {
                     builder = (this.fieldBuilder = new RepeatedBuilder(this.items, this.getParentForChildren(), this.isClean()));
                     this.items = null;
                  }

                  this.fieldBuilder = builder;
               } else {
                  builder.addAllMessages(other.entries);
               }
            }
         }

         // Extension and unknown fields merge whether or not any entries were added.
         this.mergeExtensionFields(other);
         this.mergeUnknownFields(other.getUnknownFields());
         this.onChanged();
         return;
      }
   }

   @Override
   public final boolean isInitialized() {
      return extensionsAreInitialized();
   }

   /**
    * Appends entries read from input to the store in use, keeping existing entries, until tag 0 or
    * an unhandled tag ends the loop.
    */
   public final void readFields(CodedInput input, ExtensionLookup extensionRegistry) {
      try {
         // A null registry throws NullPointerException here, before any input is read.
         extensionRegistry.getClass();

         boolean done = false;
         while (!done) {
            try {
               try {
                  int tag = input.readTag();
                  if (tag != 0) {
                     // Tag 10 carries one ListEntry message; every other nonzero tag goes to
                     // parseUnknownField.
                     if (tag == 10) {
                        ListEntry entry = (ListEntry)input.readMessage(ListEntry.PARSER, extensionRegistry);
                        RepeatedBuilder builder = this.fieldBuilder;
                        if (builder == null) {
                           if ((this.bitField & 1) == 0) {
                              this.items = new ArrayList(this.items);
                              this.bitField = (this.bitField | 1);
                           }

                           this.items.add(entry);
                           continue;
                        }

                        builder.addMessage(entry);
                        continue;
                     }

                     // A false return ends reading just as tag 0 does.
                     if (this.parseUnknownField(input, extensionRegistry, tag)) {
                        continue;
                     }
                  }

                  done = true;
               } catch (ProtoParseException e) {
                  // The outer catch then calls onChanged, so entries appended before the failure
                  // are still reported as a change.
                  throw e.toIOException();
               }
            } catch (Throwable t) {
               this.onChanged();
               throw t;
            }
         }

         this.onChanged();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final ProtoMessageLiteBuilder mergeFrom(CodedInput input, ExtensionLookup extensionRegistry) {
      this.readFields(input, extensionRegistry);
      return this;
   }

   @Override
   public final AbstractProtoBuilder mergeFromInput(CodedInput input, ExtensionLookup extensionRegistry) {
      this.readFields(input, extensionRegistry);
      return this;
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
