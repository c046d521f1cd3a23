/*
 * Lets an object list the keys under which a Registry files it.
 */
package registry;

public interface Named {
	public String[] keys();
}
