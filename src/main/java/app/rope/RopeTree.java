/*
 * Stores a growable sequence of ints as a singly linked chain of chunk nodes that starts at root,
 * so an insert shifts at most one chunk instead of the whole array. Every read or write first
 * calls locate, which walks the chain and leaves the matching node and the offset inside it in
 * cachedNode and cachedOffset for the caller to use at once. Fingers record where deep nodes
 * start, so later walks can begin there instead of at root. A node that grows past chunkLimit is
 * split, and each node keeps a running maximum of its values.
 */
package app.rope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

public final class RopeTree {

    public int length;
    public int modCount;

    public int pendingCount;
    public int pendingTotal;

    public final int chunkLimit;
    public RopeNode root;
    public RopeNode cachedNode;
    public int cachedOffset;
    public final ArrayList nodePool;

    public final ReentrantLock lock;

    // Remembered node start positions that shorten later lookups
    public final ExposedArrayList fingers;

    public RopeTree() {
        this.chunkLimit = 1000;
        this.length = 0;
        this.modCount = 0;
        this.root = new RopeNode(this);
        this.fingers = new ExposedArrayList(10);
        this.lock = new ReentrantLock();
        this.nodePool = new ArrayList();
    }

    /**
     * Index may equal length, which appends after the last element.
     */
    public final void insert(final int index, final int value) {
        if (index < 0 || index > length) {
            throw new ArrayIndexOutOfBoundsException(
                "index = " + index + ", length = " + length
            );
        }
        locate(index);
        // A finger starting at or after the insert point would be off by one once the element is
        // added, so it is dropped; i is decremented to recheck the slot that shifts down.
        for (int i = 0; i < fingers.size(); i++) {
            if (((NodeRef)fingers.get(i)).offset >= index) {
                fingers.remove(i--);
            }
        }
        RopeNode node = cachedNode;
        int offset = cachedOffset;
        // Moves on while the offset lies past this node's end; an offset equal to size is allowed,
        // so an insert right after a node's last element appends to that node.
        while (true) {
            int chunkSize = node.size;
            if (offset <= chunkSize)
                break;
            RopeNode next = node.next;
            if (next == null)
                break;
            offset -= chunkSize;
            node = next;
        }
        int[] chunkValues = node.values;
        // Shifts the tail of the chunk one slot right to open the gap; the array has spare slots
        // because size was at most chunkLimit before this insert.
        System.arraycopy(
            chunkValues, offset,
            chunkValues, offset + 1,
            node.size - offset
        );
        chunkValues[offset] = value;
        if (++node.size > chunkLimit) {
            // Move the upper quarter of the full node into a fresh or pooled node
            RopeNode next = node.next;
            ArrayList pool = node.tree.nodePool;
            RopeNode recycled;
            if (pool.isEmpty()) recycled = new RopeNode(node.tree);
            else recycled = (RopeNode) pool.remove(pool.size() - 1);
            // With chunkLimit 1000 the node reaches 1001, splitAt is 750, 251 values move to the
            // other node and 750 stay behind.
            int splitAt = node.tree.chunkLimit * 3 / 4;
            System.arraycopy(
                chunkValues, splitAt,
                recycled.values, 0,
                node.size - splitAt
            );
            recycled.size = node.size - splitAt;
            node.size = splitAt;
            node.next = recycled;
            recycled.next = next;
            // Both maxima are rescanned because values moved between the nodes.
            recomputeMax(node);
            recomputeMax(recycled);
        } else if (value > node.max) {
            // Without a split, max is only raised here, never lowered.
            node.max = value;
        }
        length++;
        modCount++;
    }

    // Finds the node holding index and stores it with the offset inside it
    public final void locate(final int index) {
        RopeNode lastNode = root;
        int remaining = index;
        int stepsTaken = 0;
        int fingerIdx = -1;
        // Picks the finger nearest to index that starts strictly before it; for index 5000 with
        // fingers at 4200 and 4900, 4900 is chosen and remaining becomes 100.
        for (int i = 0; i < fingers.size(); i++) {
            NodeRef finger = (NodeRef) fingers.get(i);
            int offset = finger.offset;
            if (offset < index) {
                int distance = index - offset;
                if (distance < remaining) {
                    lastNode = finger.node;
                    remaining = distance;
                    fingerIdx = i;
                }
            }
        }
        if (fingerIdx != -1) {
            // The finger that was used moves to the front, away from the tail, where entries are
            // removed when the list grows past 8.
            Collections.swap(fingers, 0, fingerIdx);
        }
        RopeNode currentNode = lastNode;
        while (true) {
            // Stops at the first node whose size exceeds remaining; the last node stops the walk
            // regardless, so remaining may equal its size at the append position.
            if (remaining < currentNode.size) {
                break;
            }
            RopeNode next = currentNode.next;
            if (next == null) {
                break;
            }
            remaining -= currentNode.size;
            stepsTaken++;
            currentNode = next;
        }
        // Only walks of 30 or more hops record a finger; index minus remaining is the absolute
        // start of the node reached.
        if (stepsTaken >= 30) {
            NodeRef f = new NodeRef();
            f.offset = index - remaining;
            f.node = currentNode;
            fingers.add(f);
        }
        if (fingers.size() > 8) {
            fingers.remove(fingers.size() - 1);
        }
        cachedOffset = remaining;
        cachedNode = currentNode;
    }

    public final int get(final int index) {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException(
                "index = " + index + ", length = " + length
            );
        }
        // The bounds check guarantees that the offset left by locate is a used slot.
        locate(index);
        RopeNode node = cachedNode;
        int offset = cachedOffset;
        return node.values[offset];
    }

    public final void set(final int index, final int value) {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException(
                "index = " + index + ", length = " + length
            );
        }
        locate(index);
        RopeNode node = cachedNode;
        int offset = cachedOffset;
        int[] chunkValues = node.values;
        int oldValue = chunkValues[offset];
        chunkValues[offset] = value;
        // If the old value was the maximum and the new one is smaller, another element may now be
        // largest, so the node is rescanned; setting 9 to 4 where 9 was the maximum takes that
        // path.
        if (oldValue == node.max) {
            if (value >= oldValue) {
                node.max = value;
            } else {
                recomputeMax(node);
            }
        } else if (value > node.max) {
            node.max = value;
        }
        modCount++;
    }

    /**
     * Starts from 0, so an empty node, or one holding only negative values, ends with max 0.
     */
    private static void recomputeMax(RopeNode node) {
        node.max = 0;
        for (int i = 0; i < node.size; i++) {
            node.max = Math.max(node.max, node.values[i]);
        }
    }
}
