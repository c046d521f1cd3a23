/*
 * Holds one kind and a duration in seconds as an immutable value, with value-based equality,
 * hashing and a text form.
 */
package app.tunnel;

public final class TimingSegment {
   public final LinkConnector kind;
   public final float seconds;

   public TimingSegment(LinkConnector kind, float seconds) {
      this.kind = kind;
      this.seconds = seconds;
   }

   @Override
   public boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return true;
      } else {
         if (other instanceof TimingSegment) {
            TimingSegment segment = (TimingSegment)other;
            // kind is compared by reference, not with equals.
            if (this.kind != segment.kind) {
               return false;
            }

            // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which matches
            // Float.hashCode below.
            if (Float.compare(this.seconds, segment.seconds) == 0) {
               result = true;
            } else {
               result = false;
            }

            return result;
         } else {
            return false;
         }
      }
   }

   @Override
   public int hashCode() {
      // Adds the float hash to kind's hash times 31; a null kind throws NullPointerException here.
      return Float.hashCode(this.seconds) + this.kind.hashCode() * 31;
   }

   @Override
   public String toString() {
      return "TimingSegment(kind=" + this.kind + ", seconds=" + this.seconds + ")";
   }
}
