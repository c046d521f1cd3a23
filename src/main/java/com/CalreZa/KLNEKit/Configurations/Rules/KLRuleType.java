/*
 * Enum of rule kinds, from single-condition matchers on domain, address, port, process and
 * connection attributes to the composite AND, OR and NOT kinds and the Final action.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 规则类型：
 * 基础规则（DOMAIN / IP-CIDR / GEOIP …） + 动作（FINAL）+ 复合规则
 * （AND / OR / NOT）。
 */
public enum KLRuleType {
    /**
     * Declared first, so its ordinal is 0.
     */
    Unknown,
    Domain,
    DomainSuffix,
    DomainKeyword,
    IPCIDR,
    GEOIP,
    UserAgent,
    URLRegex,
    ProcessName,
    DestPort,
    SRCIP,
    InPort,
    RuleSet,
    DomainSet,
    SRCPort,
    DomainWildcard,
    DomainRegex,
    ProcessPath,
    Protocol,
    AND,
    OR,
    NOT,
    IPASN,
    Subnet,
    ProcessNameRegex,
    HostnameType,
    InType,
    InUser,
    InName,
    Script,
    Final;

    private static final EnumEntries<KLRuleType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLRuleType> getEntries() {
        return $ENTRIES;
    }
}
