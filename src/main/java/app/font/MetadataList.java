package app.font;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.MetadataTable;

/**
 * Root table of an emoji font's metadata (emoji2's flatbuffer MetadataList): field 6 (vtable slot
 * 6) is the vector of per-emoji tables (MetadataTable; field 4 the id, field 16 the code points).
 */
public final class MetadataList extends MetadataTable {

    /** The root table of a FlatBuffers buffer, which starts with the root's offset. */
    public MetadataList(ByteBuffer buffer) {
        // order changes the byte order of buffer itself. The int at its position is the root's
        // offset from there, so 16 at position 0 puts the root at 16.
        super(buffer.order(ByteOrder.LITTLE_ENDIAN), buffer.position() + buffer.getInt(buffer.position()));
    }
}
