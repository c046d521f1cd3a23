/*
 * Acts as a Compose content lambda that calls RemoteComposablesKt.editProfileDialog with the
 * title, options, both lists, enabled flag, action and listener captured at construction. Each
 * invocation forwards these together with the Composer, a changed value and the count. The second
 * invoke argument is not used.
 */
package app.settings;

import androidx.compose.runtime.Composer;
import app.util2.RemoteComposablesKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TaskInvoker implements Function2 {
  public final String title;
  public final List options;
  public final ArrayList entries;
  public final ArrayList extras;
  public final boolean enabled;
  public final Function0 action;
  public final Function1 listener;
  public final int flags;
  public final int count;

  public TaskInvoker(String title, List options,
                     ArrayList entries,
                     ArrayList extras,
                     boolean enabled,
                     Function0 action,
                     Function1 listener,
                     int flags, int count) {
    this.title = title;
    this.options = options;
    this.entries = entries;
    this.extras = extras;
    this.enabled = enabled;
    this.action = action;
    this.listener = listener;
    this.flags = flags;
    this.count = count;
  }

  @Override
  public Object invoke(Object composerObject, Object changedObject) {
    // The first argument must be a Composer, or the cast throws ClassCastException.
    Composer composer = (Composer) composerObject;

    // Bit 0 is set in the stored flags before they pass through u0.b_2.C, so 6 becomes 7 and 7
    // stays 7.
    int changed = u0.b_2.C(this.flags | 0x1);
    RemoteComposablesKt.editProfileDialog(title,
                                          options,
                                          entries,
                                          extras,
                                          enabled,
                                          action,
                                          listener,
                                          composer,
                                          changed,
                                          count);

    return Unit.INSTANCE;
  }
}
