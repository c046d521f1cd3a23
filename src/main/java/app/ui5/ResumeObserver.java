/*
 * Listens to lifecycle events and, on resume only, copies the license manager's current state into
 * a compose state and counts the resume.
 */
package app.ui5;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import app.license.LicenseManager;
import app.license.LicenseState2;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;

/** Observes activity resume events and pushes them into compose state and a counter. */
public final class ResumeObserver implements LifecycleEventObserver {
  public final LicenseManager settingsRepo;
  public final MutableState modeState;
  public final MutableIntState resumeCount;

  @Override
  public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
    if (event == Lifecycle.Event.ON_RESUME) {
      LicenseState2 licenseState2 = this.settingsRepo.current();
      MutableState mutableState = this.modeState;
      // The state is written only when the new value differs by equals, so an unchanged value
      // isn't set again; a null stored value always counts as different.
      if (!licenseState2.equals(mutableState.getValue())) {
        mutableState.setValue(licenseState2);
      }
      MutableIntState mutableIntState = this.resumeCount;
      // The counter rises on every resume, whether or not the state changed; for example 2 becomes
      // 3.
      mutableIntState.setIntValue(mutableIntState.getIntValue() + 1);
    }
  }

  public ResumeObserver(LicenseManager $settingsRepo, MutableState $modeState, MutableIntState $resumeCount) {
    this.settingsRepo = $settingsRepo;
    this.modeState = $modeState;
    this.resumeCount = $resumeCount;
  }
}
