/*
 * Builds three lookup tables, one each for KLHostType, KLRuleType and KLBodyRewriteType. Each
 * table is indexed by a constant's ordinal and gives that constant a fixed case number starting at
 * 1. Because the numbers are tied to constant names rather than ordinals, switching on them keeps
 * working if an enum is reordered. Each table is sized by values().length, so every ordinal is a
 * valid index, and any slot left unfilled reads 0. The tables are filled once, in the static
 * initializer, when the class is first used.
 */
package app.editor;

import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType;

public abstract class RuleTypeSwitchMaps {
   /**
    * Maps host type ordinals to case numbers 1 to 9, from Normal through Script.
    */
   public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHostType;
   /**
    * Maps rule type ordinals to case numbers 1 to 31, from Domain through Unknown; for example,
    * the slot at AND.ordinal() holds 28.
    */
   public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLRuleType;
   /**
    * Maps body rewrite ordinals to 1 for JQ_RESPONSE and 2 for JQ_REQUEST.
    */
   public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType;

   static {
      int[] hostTypes = new int[KLHostType.values().length];
      // Each assignment has its own try block. If a constant is absent from the enum at run time,
      // the NoSuchFieldError is swallowed, its slot stays 0, and the remaining constants are still
      // mapped instead of class initialization failing.
      try {
         hostTypes[KLHostType.Normal.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.Alias.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.DNSServer.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.DoHService.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.DoTService.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.DoQService.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.DoH3Service.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.Unknown.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
      try {
         hostTypes[KLHostType.Script.ordinal()] = 9;
      } catch (NoSuchFieldError e) {}
      // The field is assigned only after all host entries are set.
      $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHostType = hostTypes;
      // Sized by the current KLRuleType constant count, so a constant that has no line below still
      // gets a slot, holding 0.
      int[] ruleTypes = new int[KLRuleType.values().length];
      try {
         ruleTypes[KLRuleType.Domain.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DomainSuffix.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DomainKeyword.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.IPCIDR.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.GEOIP.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.UserAgent.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.URLRegex.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.ProcessName.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DestPort.ordinal()] = 9;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.SRCIP.ordinal()] = 10;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.InPort.ordinal()] = 11;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.RuleSet.ordinal()] = 12;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DomainSet.ordinal()] = 13;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.SRCPort.ordinal()] = 14;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DomainWildcard.ordinal()] = 15;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.DomainRegex.ordinal()] = 16;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.ProcessPath.ordinal()] = 17;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.Protocol.ordinal()] = 18;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.IPASN.ordinal()] = 19;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.Subnet.ordinal()] = 20;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.ProcessNameRegex.ordinal()] = 21;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.HostnameType.ordinal()] = 22;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.InType.ordinal()] = 23;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.InUser.ordinal()] = 24;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.InName.ordinal()] = 25;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.Script.ordinal()] = 26;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.Final.ordinal()] = 27;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.AND.ordinal()] = 28;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.OR.ordinal()] = 29;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.NOT.ordinal()] = 30;
      } catch (NoSuchFieldError e) {}
      try {
         ruleTypes[KLRuleType.Unknown.ordinal()] = 31;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLRuleType = ruleTypes;
      // Only two body rewrite constants are mapped; any others keep 0.
      int[] bodyRewriteTypes = new int[KLBodyRewriteType.values().length];
      try {
         bodyRewriteTypes[KLBodyRewriteType.JQ_RESPONSE.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         bodyRewriteTypes[KLBodyRewriteType.JQ_REQUEST.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLBodyRewriteType = bodyRewriteTypes;
   }
}
