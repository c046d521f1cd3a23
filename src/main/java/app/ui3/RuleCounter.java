/*
 * Counts a configuration's rules other than RuleSet, DomainSet and Final entries, and returns 0
 * for a null configuration or null rule list; two helpers test single bits of a long flag word.
 */
package app.ui3;

import kotlin.collections.EmptyList;
import com.CalreZa.KLNEKit.Configurations.KLConfiguration;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType;

import java.util.List;

public abstract class RuleCounter {

    public static int countRules(KLConfiguration config) {
        List<KLRule> rules = config != null ? config.getRules() : null;
        // A null list becomes the empty list, so the early return covers both cases.
        if (rules == null) rules = EmptyList.INSTANCE;
        if (rules.isEmpty()) return 0;

        int count = 0;
        for (KLRule rule : rules) {
            if (rule.getType() != KLRuleType.RuleSet
                    && rule.getType() != KLRuleType.DomainSet
                    && rule.getType() != KLRuleType.Final) {
                // If the count passes Integer.MAX_VALUE it wraps below zero, and that case throws
                // instead of being returned.
                if (++count < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        return count;
    }

    /**
     * 0x4000000000 is 1L << 38.
     */
    public static boolean isFlag38Set(long flags) {
        return (flags & 0x4000000000L) != 0L;
    }

    /**
     * 0x8000000000 is 1L << 39.
     */
    public static boolean isFlag39Set(long flags) {
        return (flags & 0x8000000000L) != 0L;
    }
}
