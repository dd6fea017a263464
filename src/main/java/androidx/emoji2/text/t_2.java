package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * Node of the emoji lookup trie (emoji2's MetadataRepo.Node; emoji2 is not served): children by
 * code point; the node reached by an emoji's last code point holds that emoji.
 */
public final class t_2 {
    public final SparseArray<t_2> children;
    public w_2 data;

    public t_2(int defaultChildrenSize) {
        this.children = new SparseArray<>(defaultChildrenSize);
    }

    /** Puts the emoji under the path of its code points start..end (both included). */
    public void a(w_2 metadata, int start, int end) {
        int codepoint = metadata.getCodepointAt(start);
        t_2 node = children.get(codepoint);
        if (node == null) {
            node = new t_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(metadata, start + 1, end);
        } else {
            node.data = metadata;
        }
    }
}
