/*
 * Declares a sequence of int values that is read by index and has a known size.
 */
package app.rope;

public interface IndexedSequence {

    int size();

    int get(int index);

}
