/*
 * Declares abstract int start and end getters that subclasses must supply.
 */
package app.tunnel;

public abstract class TimingBounds {
   public abstract int getEnd();

   public abstract int getStart();
}
