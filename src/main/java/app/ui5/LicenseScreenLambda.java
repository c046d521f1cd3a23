/*
 * Defers the group-management part of the license screen. It captures a premium flag, a
 * ChuteManageActions value, an editable flag, four no-argument callbacks and base changed flags.
 * invoke passes all of them, with the supplied Composer, to LicenseActivity.renderGroupManage.
 */
package app.ui5;

import com.calreza.chute.LicenseActivity;

import app.license.ChuteManageActions;

import functions.Function0;
import functions.Function2;

import runtime.ComposeUtils;
import runtime.Composer;

import kotlin.Unit;

public final class LicenseScreenLambda implements Function2 {
    public final LicenseActivity activity;
    public final boolean premium;
    public final ChuteManageActions config;
    public final boolean editable;
    public final Function0 onEdit;
    public final Function0 onSave;
    public final Function0 onDelete;
    public final Function0 onShare;
    public final int flags;

    public LicenseScreenLambda(LicenseActivity activity, boolean premium, ChuteManageActions config, boolean editable, Function0 onEdit, Function0 onSave, Function0 onDelete, Function0 onShare, int flags) {
        this.activity = activity;
        this.premium = premium;
        this.config = config;
        this.editable = editable;
        this.onEdit = onEdit;
        this.onSave = onSave;
        this.onDelete = onDelete;
        this.onShare = onShare;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        int stability = LicenseActivity.STABILITY;
        // The four Function0 callbacks go in the order edit, save, delete, share; because they
        // share one type, swapping two of them here would still compile. flags gets its lowest bit
        // set before updateChangedFlags, so 4 becomes 5.
        this.activity.renderGroupManage(this.premium, this.config, this.editable, this.onEdit, this.onSave, this.onDelete, this.onShare, composer, ComposeUtils.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
