/*
 * Zero-argument function whose kind picks one of four actions on the application. Kind 0 reads the
 * certificate string from the legacy license preferences. Kind 1 deletes that preferences file.
 * Kind 2 schedules a renewal retry with the NETWORK trigger. Any other kind returns the
 * PowerManager system service.
 */
package app.license;

import android.os.PowerManager;

import androidx.work.Constraints;
import com.calreza.chute.ChuteApplication;
import com.calreza.chute.license.ChuteLicenseRenewalWorker;
import com.calreza.chute.license.KLNativeUtil;

import java.util.concurrent.CountDownLatch;

public final class LicenseSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final ChuteApplication application;

    public LicenseSupplier(ChuteApplication value, int i) {
        this.kind = i;
        application = value;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                final ChuteApplication app = application;
                // Opens the preferences file named by legacyLicensePreferencesName() in private
                // mode 0; a missing certificate entry yields the default given.
                String string = app.getApplicationContext()
                        .getSharedPreferences(KLNativeUtil.INSTANCE.legacyLicensePreferencesName(), 0)
                        .getString("certificate", "");
                // Never returns null: a null string is replaced with the empty string.
                return string != null ? string : "";
            }
            case 1: {
                // Removes the whole preferences file, not only the certificate entry.
                application.getApplicationContext().deleteSharedPreferences(KLNativeUtil.INSTANCE.legacyLicensePreferencesName());
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                final ChuteApplication value = application;
                final Constraints renewalConfig = ChuteLicenseRenewalWorker.Companion.getRenewalConfig();
                // The retry goes through the worker companion's scheduleRetry with the application
                // as context.
                ChuteLicenseRenewalWorker.Companion.scheduleRetry(value, RenewalTrigger.NETWORK);
                return kotlin.Unit.INSTANCE;
            }
        }
        final CountDownLatch latch = ChuteApplication.startLatch;
        // Kinds other than 0, 1 and 2 fall out of the switch to here.
        return (PowerManager) application.getSystemService(PowerManager.class);
    }
}
