/*
 * One chunk of a RopeTree, linked to the next chunk; size counts the used slots of values, and max
 * caches their largest value.
 */
package app.rope;

public final class RopeNode {

    public int size;
    public int max;
    public RopeNode next;

    public final int[] values;
    public final RopeTree tree;

    public RopeNode(final RopeTree tree) {
        this.tree = tree;
        // Five slots beyond chunkLimit leave room for the single extra element that is inserted
        // before a split.
        this.values = new int[tree.chunkLimit + 5];
        this.size = 0;
    }

}
