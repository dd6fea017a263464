package app.core;

import java.nio.ByteBuffer;

/**
 * A table in a FlatBuffers buffer, the form in which an emoji font stores its metadata (emoji2's
 * flatbuffer Table / MetadataItem; emoji2 is not served). offset(field) gives the field's offset
 * from the table's position, or 0 when the table has no such field.
 */
public class MetadataTable {
    public final ByteBuffer buffer;
    public final int position;

    public MetadataTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /** vtableOffset is the field's slot in the table's vtable: 4 for the first field, 6, 8, ... */
    public int offset(int vtableOffset) {
        // A table starts with a signed offset back to its vtable. For example, position 100
        // holding 12 puts the vtable at 88.
        int vtable = position - buffer.getInt(position);
        // The vtable's first short is its byte size, so a slot at or past that size is an absent
        // field and reads as 0.
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
