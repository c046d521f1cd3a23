/*
 * A marker interface that extends Tag and adds no members of its own.
 */
package app.net.tag;

public interface Tagged extends Tag {
}
