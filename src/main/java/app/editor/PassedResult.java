/*
 * A TestResult variant for a passing run that holds its integer status code and its duration in
 * milliseconds, with value equality over both fields.
 */
package app.editor;

public final class PassedResult extends TestResult {
   public final int statusCode;
   public final long durationMillis;

   public PassedResult(int statusCode, long durationMillis) {
      super();
      this.statusCode = statusCode;
      this.durationMillis = durationMillis;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PassedResult)) {
         return false;
      } else {
         PassedResult result = (PassedResult)other;
         if (this.statusCode != result.statusCode) {
            return false;
         } else {
            return this.durationMillis == result.durationMillis;
         }
      }
   }

   public int hashCode() {
      // Equals statusCode*31 + Long.hashCode(durationMillis); for status 200 and 150 ms this is
      // 6200 + 150 = 6350.
      return Long.hashCode(this.durationMillis) + Integer.hashCode(this.statusCode) * 31;
   }

   /**
    * Prints under the label Passed, for example Passed(statusCode=200, durationMillis=150).
    */
   public String toString() {
      StringBuilder builder = new StringBuilder("Passed(statusCode=");
      builder.append(this.statusCode);
      builder.append(", durationMillis=");
      builder.append(this.durationMillis);
      builder.append(")");
      return builder.toString();
   }
}
