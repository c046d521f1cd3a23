/*
 * Handles the result of a file pick. It takes the pending DatabaseType and clears it. If both a
 * file and a type are present, it marks the matching loading flag and starts a SuspendAction
 * coroutine in the given scope to import the file.
 */
package app.ui5;

import android.net.Uri;
import app.chute.core.DatabaseType;
import app.chute.license.SuspendAction;
import com.calreza.chute.GeoIpDatabaseActivity;
import coroutines.CoroutineBuilders;
import coroutines.CoroutineScope;
import functions.Function1;
import lang.Unit;
import runtime.MutableState;

/** Imports the picked file for the pending database type. */
public final class GeoIpImportCallback implements Function1 {
  public final CoroutineScope scope;
  public final MutableState pendingType;
  public final MutableState geoIpLoading;
  public final MutableState ipAsnLoading;
  public final GeoIpDatabaseActivity activity;
  public final MutableState importStatus;
  public final MutableState messageState;

  @Override
  public final Object invoke(Object p) {
    Uri uri = (Uri)p;
    MutableState mutableState = this.pendingType;
    DatabaseType databaseType3 = (DatabaseType)mutableState.getValue();
    // The pending type is cleared before the null checks. A cancelled pick (null uri) therefore
    // still resets it, and a repeated callback finds no type and does nothing.
    mutableState.setValue(null);
    if (uri != null && databaseType3 != null) {
      DatabaseType databaseType2 = DatabaseType.GEOIP;
      MutableState mutableState2 = this.geoIpLoading;
      MutableState mutableState3 = this.ipAsnLoading;
      // Only GEOIP sets geoIpLoading; any other type, IPASN included, sets ipAsnLoading. Example:
      // a pending IPASN with a picked uri sets ipAsnLoading to TRUE before the coroutine is
      // launched.
      if (databaseType3 == databaseType2) {
        mutableState2.setValue(Boolean.TRUE);
      } else {
        mutableState3.setValue(Boolean.TRUE);
      }
      SuspendAction it = new SuspendAction(databaseType3, this.activity, uri, this.importStatus, this.messageState, mutableState2, mutableState3, null, 2);
      CoroutineBuilders.launch(this.scope, null, null, it, 3);
    }
    return Unit.INSTANCE;
  }

  public GeoIpImportCallback(CoroutineScope $scope, MutableState $pendingType, MutableState $geoIpLoading, MutableState $ipAsnLoading, GeoIpDatabaseActivity $activity, MutableState $importStatus, MutableState $messageState) {
    this.scope = $scope;
    this.pendingType = $pendingType;
    this.geoIpLoading = $geoIpLoading;
    this.ipAsnLoading = $ipAsnLoading;
    this.activity = $activity;
    this.importStatus = $importStatus;
    this.messageState = $messageState;
  }
}
