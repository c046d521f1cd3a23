/*
 * Creating a registrar initializes AppContext, lazily creates the shared FeatureFlag instance
 * under a lock on the FeatureFlag class, sets libraryName to "common", and queues two tasks. It
 * then requests a download of the optional module if one is mapped to that name.
 */
package app.util;

import android.content.Context;

import app.layout.AppContext;
import app.layout.AutomationCallback;
import app.layout.TaskQueue;
import app.ui3.CallbackTask;
import app.ui3.RegistrarTask;
import modules.ModuleInstaller;

import java.util.HashMap;

public final class ModuleRegistrar {
    public static final SettingKey optionalModules = SettingKey.create(1,
            new Object[]{"optional-module-barcode", "com.google.android.gms.vision.barcode"}, null);
    public final String libraryName;

    public ModuleRegistrar(Context context, AutomationCallback automationCallback) {
        new HashMap();
        new HashMap();
        context.getPackageName();
        AppContext.init(context);
        // Lazily creates the shared instance.
        synchronized (FeatureFlag.class) {
            if (FeatureFlag.instance == null) {
                FeatureFlag.instance = new FeatureFlag(0);
            }
        }
        this.libraryName = "common";
        // libraryName is assigned before this task gets this, so the task sees the final name even
        // if it runs at once.
        TaskQueue.getInstance().execute(new RegistrarTask(1, this));
        TaskQueue.getInstance().execute(new CallbackTask(automationCallback, 1));
        // Requests the optional module registered for this library, if there is one.
        if (optionalModules.containsKey(this.libraryName)) {
            // The download request passes the value mapped to the library name and false.
            ModuleInstaller.requestDownload(context, (String) optionalModules.get(this.libraryName), false);
        }
    }
}
