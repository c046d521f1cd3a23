/*
 * Two-argument callback whose kind picks one of six bodies. Kind 0 passes a stored
 * ComposeFunction3, byte array and flag, plus the call's byte array and Error, to
 * KLDoHUtils.completeWireResponse and returns its result. Kinds 1 to 5 treat the first argument as
 * a Composer and ignore the second. Each calls one composable (McpSection, ActionButtons, dnsItem,
 * EmptyAppList or ProxyModeButton) with the stored pair and flag, then returns Unit. Two
 * constructors fix the kind at 0 or 1, and two take it as a parameter.
 */
package com.CalreZa.KLNEKit.DNS;

import app.converter.StructuredConfigurationDraft;
import app.diagnostics.AppInfo;
import app.remote.RemotePolicyOption;
import app.settings.FormComponents;
import app.util2.AppListComposables;
import app.util2.DraftFormKt;
import app.util2.RemoteComposablesKt;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

public final class DNSBiTask implements functions.Function2 {
    // Selects which body invoke() runs.
    public final int kind;
    /**
     * first and second change type with kind; each branch casts them back, so a mismatch shows up
     * as ClassCastException only when invoke runs.
     */
    public final Object first;
    public final Object second;
    /**
     * Used in every branch: as the wire-response boolean for kind 0 and as the composable's
     * boolean argument for kinds 1 to 5.
     */
    public final boolean flag;

    public DNSBiTask(functions.ComposeFunction3 composeFunction3, byte[] bArr, boolean z) {
        this.kind = 0;
        this.first = composeFunction3;
        this.second = bArr;
        this.flag = z;
    }

    /**
     * The kind must pair first with the type its branch casts to: a Thunk for kind 2, a
     * RemotePolicyOption for 3, a String for 4, and an AppInfo for any other value.
     */
    public DNSBiTask(Object obj, boolean z, functions.Thunk thunk, int i, int kind) {
        this.kind = kind;
        this.first = obj;
        this.flag = z;
        this.second = thunk;
    }

    public DNSBiTask(StructuredConfigurationDraft structuredConfigurationDraft, functions.Function1 function1, boolean z, int i) {
        this.kind = 1;
        this.first = structuredConfigurationDraft;
        this.second = function1;
        this.flag = z;
    }

    public DNSBiTask(boolean z, Object obj, functions.Thunk thunk, int i, int kind) {
        this.kind = kind;
        this.flag = z;
        this.first = obj;
        this.second = thunk;
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // This is the only branch that uses both call arguments and returns the callee's
                // result rather than Unit.
                return KLDoHUtils.completeWireResponse((functions.ComposeFunction3) this.first, (byte[]) this.second, this.flag, (byte[]) obj, (Error) obj2);
            case 1:
                Unit unit = Unit.INSTANCE;
                // Each composable branch computes the same flag value from 1 and passes it last,
                // after the Composer.
                int code = ComposeUtils.changedFlags(1);
                DraftFormKt.McpSection((StructuredConfigurationDraft) this.first, (functions.Function1) this.second, this.flag, (Composer) obj, code);
                unit = Unit.INSTANCE;
                return unit;
            case 2:
                Unit unit2 = Unit.INSTANCE;
                int i = ComposeUtils.changedFlags(1);
                Composer composer = (Composer) obj;
                FormComponents.ActionButtons(this.flag, (functions.Thunk) this.first, (functions.Thunk) this.second, composer, i);
                unit2 = Unit.INSTANCE;
                return unit2;
            case 3:
                Unit unit3 = Unit.INSTANCE;
                int code2 = ComposeUtils.changedFlags(1);
                RemoteComposablesKt.dnsItem((RemotePolicyOption) this.first, this.flag, (functions.Thunk) this.second, (Composer) obj, code2);
                unit3 = Unit.INSTANCE;
                return unit3;
            case 4:
                Unit unit4 = Unit.INSTANCE;
                int i2 = ComposeUtils.changedFlags(1);
                Composer composer2 = (Composer) obj;
                AppListComposables.EmptyAppList(this.flag, (String) this.first, (functions.Thunk) this.second, composer2, i2);
                unit4 = Unit.INSTANCE;
                return unit4;
            default:
                Unit unit5 = Unit.INSTANCE;
                int code3 = ComposeUtils.changedFlags(1);
                AppListComposables.ProxyModeButton((AppInfo) this.first, this.flag, (functions.Thunk) this.second, (Composer) obj, code3);
                unit5 = Unit.INSTANCE;
                return unit5;
        }
    }
}
