package app.printer.parcel;

import androidx.collection.ArrayMap;

/**
 * Base of a versioned parcel stream (androidx.versionedparcelable's VersionedParcel, which is not
 * served here): a stream of fields framed by id, with three caches shared by a stream and the
 * child streams made from it (read methods, write methods, parcelizer classes, by class name).
 */
public abstract class ParcelBase {
    /**
     * Final, so a stream keeps the same caches for its whole life.
     */
    public final ArrayMap slotA;
    public final ArrayMap slotB;
    public final ArrayMap slotC;

    /**
     * The maps are kept as passed in, so a child stream built with its parent's three maps shares,
     * and adds to, the same cached entries.
     */
    public ParcelBase(ArrayMap slotA, ArrayMap slotB, ArrayMap slotC) {
        this.slotA = slotA;
        this.slotB = slotB;
        this.slotC = slotC;
    }

    /** A stream over the current field, sharing this stream's caches. */
    public abstract ParcelBase createChild();

    /** Moves to the field with this id; false when the stream has none. */
    public abstract boolean seekField(int fieldId);

    /** Starts writing the field with this id. */
    public abstract void writeField(int fieldId);
}
