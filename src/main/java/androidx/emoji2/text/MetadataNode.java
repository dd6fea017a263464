package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * Node of the emoji lookup trie (emoji2's MetadataRepo.Node; emoji2 is not served): children by
 * code point; the node reached by an emoji's last code point holds that emoji.
 */
public final class MetadataNode {
    public final SparseArray<MetadataNode> children;
    public EmojiMetadata data;

    public MetadataNode(int defaultChildrenSize) {
        this.children = new SparseArray<>(defaultChildrenSize);
    }

    /** Puts the emoji under the path of its code points start..end (both included). */
    public void put(EmojiMetadata metadata, int start, int end) {
        // Each call handles one code point and recurses, so the emoji ends up end - start + 1
        // levels below this node.
        int codepoint = metadata.getCodepointAt(start);
        MetadataNode node = children.get(codepoint);
        // Emojis that share a prefix reuse its nodes. A new child starts with room for one entry.
        if (node == null) {
            node = new MetadataNode(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.put(metadata, start + 1, end);
        } else {
            // A second emoji ending at the same node replaces the first.
            node.data = metadata;
        }
    }
}
