/*
 * Maps one argument through one of thirty static helpers picked by the constructor's mode, so one
 * class can stand in for many different ci.c_2 functions. The mode is fixed at construction, and
 * every invoke() on an instance takes the same branch.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardAllowedDestinations;
import com.CalreZa.KLNEKit.Communication.KLComPacket;
import com.CalreZa.KLNEKit.Communication.KLComServerSession;
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImporter;
import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter;
import com.CalreZa.KLNEKit.Configurations.KLConfiguration;
import com.CalreZa.KLNEKit.Configurations.KLConfigurationSections;
import com.CalreZa.KLNEKit.Configurations.KLPolicyKt;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost;
import com.CalreZa.KLNEKit.Control.MCP.KLMCPRoute;
import com.CalreZa.KLNEKit.Control.MCP.KLMCPSecretMasker;
import com.CalreZa.KLNEKit.Control.MCP.KLMCPServer;
import com.CalreZa.KLNEKit.Control.MCP.KLMCPTools;

import java.util.Map;

import ki.g_2;

import mc.o_2;

import nh.i;

public final class ConfigMappingFunction implements ci.c_2 {
    public final int mode;

    public ConfigMappingFunction(int i) {
        this.mode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each case casts obj to the type its helper takes, so an argument of the wrong type
        // throws ClassCastException before the helper runs.
        switch (this.mode) {
            case 0:
                return RateLimiter.createEntry((byte[]) obj);
            case 1:
                return ((KLWireGuardAllowedDestinations.Companion) null).parseDestination((String) obj);
            // Modes 2, 14, 22, 26 and 27 all take a Byte, and each sends it to the hexByte of a
            // different class.
            case 2:
                return KLComPacket.hexByte((Byte) obj);
            case 3:
                return KLComServerSession.onSendResult((Boolean) obj);
            case 4:
                return KLComServerSession.onReplyResult((Boolean) obj);
            case 5:
                return KLConfigImporter.trimLine((String) obj);
            case 6:
                return KLConfigImporter.formatQueryItem((i) obj);
            case 7:
                return KLProviderPayloadConverter.quoteRuleValue((String) obj);
            // Mode 8 is the only branch that passes obj on without a cast.
            case 8:
                return KLProviderPayloadConverter.stringifyValue(obj);
            case 9:
                return KLProviderPayloadConverter.convertJsonElement((o_2) obj);
            case 10:
                return KLProviderPayloadConverter.convertRuleCondition((KLProviderPayloadConverter.SingBoxRuleCondition) obj);
            case 11:
                return KLConfiguration.trimEntry((String) obj);
            case 12:
                return KLConfiguration.isNotBlankEntry((String) obj);
            case 13:
                return KLConfiguration.stripQuotes((String) obj);
            case 14:
                return KLConfiguration.hexByte((Byte) obj);
            case 15:
                return KLConfiguration.lowercaseEntry((String) obj);
            case 16:
                return KLConfiguration.describeHost((KLHost) obj);
            case 17:
                return KLConfiguration.formatPair((i) obj);
            case 18:
                return KLConfiguration.formatMapEntry((Map.Entry) obj);
            // Modes 19 to 21 take the same g_2 value type and pass it to three different
            // matched-result readers.
            case 19:
                return KLConfiguration.matchedValue((g_2) obj);
            case 20:
                return KLConfiguration.matchedName((g_2) obj);
            case 21:
                return KLConfiguration.matchedGroup((g_2) obj);
            case 22:
                return KLConfigurationSections.Companion.hexByte((Byte) obj);
            case 23:
                return KLPolicyKt.formatParameter((i) obj);
            case 24:
                return KLPolicyKt.quoteParameter((String) obj);
            case 25:
                return KLMCPRoute.formatHeader((Map.Entry) obj);
            case 26:
                return KLMCPSecretMasker.hexByte((Byte) obj);
            case 27:
                return KLMCPServer.hexByte((Byte) obj);
            case 28:
                return KLMCPTools.describeTool((Map) obj);
            // The default serves mode 29 and also any value outside 0 to 28, negatives included.
            default:
                return KLMCPTools.describeResource((Map) obj);
        }
    }
}
