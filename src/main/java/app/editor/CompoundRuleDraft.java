/*
 * Holds one compound rule under edit in five final fields: a type, its sub-rule strings, a
 * direction, a comment and an option list. Equality, hashing and the string form are all derived
 * field by field from those five values, so two drafts with equal contents act as the same map
 * key.
 */
package app.editor;

import java.util.ArrayList;
import java.util.List;

public final class CompoundRuleDraft {
   public final String type;
   public final List<String> subRules;
   public final String direction;
   public final String comment;
   public final ArrayList<String> options;

   public CompoundRuleDraft(String type, List<String> subRules, String direction, String comment, ArrayList<String> options) {
      super();
      this.type = type;
      this.subRules = subRules;
      this.direction = direction;
      this.comment = comment;
      this.options = options;
   }

   /**
    * Every field is dereferenced without a null check, so a draft built with any null field throws
    * NullPointerException here and in hashCode. List fields compare element by element, in order.
    */
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof CompoundRuleDraft) {
            CompoundRuleDraft draft = (CompoundRuleDraft)other;
            if (this.type.equals(draft.type) && this.subRules.equals(draft.subRules) && this.direction.equals(draft.direction) && this.comment.equals(draft.comment) && this.options.equals(draft.options)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Uses the usual 31-multiplier chain in field order, ((((type*31 + subRules)*31 + direction)*31
    * + comment)*31 + options, and int overflow simply wraps.
    */
   public int hashCode() {
      int hash = this.type.hashCode() * 31;
      int mixed = (((this.subRules.hashCode() + hash) * 31 + this.direction.hashCode()) * 31 + this.comment.hashCode()) * 31;
      return this.options.hashCode() + mixed;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("CompoundRuleDraft(type=");
      builder.append(this.type);
      builder.append(", subRules=");
      builder.append(this.subRules);
      builder.append(", direction=");
      builder.append(this.direction).append(", comment=").append(this.comment).append(", options=");
      return builder.append(this.options).append(")").toString();
   }
}
