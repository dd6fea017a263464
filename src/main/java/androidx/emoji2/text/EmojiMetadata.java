package androidx.emoji2.text;

import app.core.MetadataTable;
import app.font.MetadataList;
import app.net.NetDeviceManager;

/**
 * One emoji of an emoji font's metadata (emoji2's EmojiMetadata; emoji2 is not served): entry
 * index of the metadata list that the repository (NetDeviceManager's emoji form) keeps in socket.
 */
public final class EmojiMetadata {
    public final NetDeviceManager repo;
    public final int index;

    public EmojiMetadata(NetDeviceManager repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The emoji's metadata table. */
    public MetadataTable getMetadataItem() {
        MetadataList list = (MetadataList) repo.socket;
        // Field 6 of the root table holds the per-emoji vector. The slot's offset plus the table
        // position is where that vector's offset is stored.
        int vector = list.offset(6) + list.position;
        // This skips the vector's offset and its 4-byte length, then index 4-byte entries. For
        // example, index 2 starts 12 bytes past the length.
        int element = vector + list.buffer.getInt(vector) + 4 + index * 4;
        // Each entry is an offset relative to itself, so the table starts at element plus the
        // stored value.
        return new MetadataTable(list.buffer, element + list.buffer.getInt(element));
    }

    /** Number of code points of the emoji (field 16, a vector of ints). */
    public int getCodepointsLength() {
        MetadataTable item = getMetadataItem();
        int offset = item.offset(16);
        // A missing field counts as zero code points.
        if (offset == 0) {
            return 0;
        }
        int vector = offset + item.position;
        return item.buffer.getInt(vector + item.buffer.getInt(vector));
    }

    public int getCodepointAt(int i) {
        MetadataTable item = getMetadataItem();
        // There is no missing-field check here, so i must stay below getCodepointsLength.
        int vector = item.offset(16) + item.position;
        return item.buffer.getInt(vector + item.buffer.getInt(vector) + 4 + i * 4);
    }
}
