/*
 * Reads and writes fields in a Parcel as records made of a size int, a field-id int and the
 * field's data. writeField starts a record and fills in the previous record's size once the next
 * one begins. seekField walks the records from the current position until it finds the id.
 * createChild opens a nested stream on the same Parcel that shares the three maps and has a longer
 * prefix.
 */
package app.printer.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelVersionedStream extends ParcelBase {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final SparseIntArray fieldOffsets = new SparseIntArray();
    public final String prefix;
    /**
     * Offset of the next record to read; seekField moves it forward by each record's size.
     */
    public int position;
    public int fieldId = -1;
    public int currentField = -1;

    public ParcelVersionedStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap(), new ArrayMap(), new ArrayMap()
        );
    }

    public ParcelVersionedStream(Parcel parcel, int position, int endPosition, String prefix,
                                  ArrayMap slot1, ArrayMap slot2, ArrayMap slot3) {
        super(slot1, slot2, slot3);
        this.parcel = parcel;
        this.startPosition = position;
        this.endPosition = endPosition;
        this.position = position;
        this.prefix = prefix;
    }

    @Override
    public final ParcelVersionedStream createChild() {
        Parcel parcel = this.parcel;
        int startPos = parcel.dataPosition();
        // If nothing has been read yet, the child ends where this stream ends; otherwise it ends
        // at the next unread record.
        int endPos = position == startPosition ? endPosition : position;
        return new ParcelVersionedStream(parcel, startPos, endPos, prefix + "  ", slotA, slotB, slotC);
    }

    @Override
    public final boolean seekField(int fieldId) {
        while (position < endPosition) {
            if (this.fieldId == fieldId) {
                return true;
            } else if (String.valueOf(this.fieldId).compareTo(String.valueOf(fieldId)) > 0) {
                // Past the requested id in string order: the field is absent.
                return false;
            }
            parcel.setDataPosition(position);
            // The size covers the whole record, header ints included, so adding it moves position
            // to the next record. Reading the header leaves the parcel at the field's data.
            int size = parcel.readInt();
            this.fieldId = parcel.readInt();
            position += size;
        }
        return this.fieldId == fieldId;
    }

    @Override
    public final void writeField(int fieldId) {
        // Before the first field, currentField is -1, so no size is filled in. If a record starts
        // at offset 100 and the next starts at 140, 40 is written at offset 100.
        if (currentField >= 0) {
            final int last = fieldOffsets.get(currentField);
            final int current = parcel.dataPosition();
            parcel.setDataPosition(last);
            parcel.writeInt(current - last);
            parcel.setDataPosition(current);
        }
        currentField = fieldId;
        fieldOffsets.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0); // size placeholder, patched when the next field starts
        parcel.writeInt(fieldId);
    }
}
