/*
 * Pairs a rope node with the absolute index of its first element; RopeTree keeps these as fingers
 * for lookups.
 */
package app.rope;

public final class NodeRef {
    public RopeNode node;
    public int offset;
}
