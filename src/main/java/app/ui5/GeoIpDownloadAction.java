/*
 * Starts the load for one database type by passing its captured scope, states and activity
 * unchanged to ScreenContent.toggleAndLoad; kind 0 passes GEOIP and any other kind IPASN. It holds
 * no logic of its own, so what is toggled or loaded is decided entirely inside toggleAndLoad.
 */
package app.ui5;

import app.binding.ScreenContent;
import app.chute.core.DatabaseType;
import com.calreza.chute.GeoIpDatabaseActivity;
import coroutines.CoroutineScope;
import functions.Thunk;
import lang.Unit;
import runtime.MutableState;

public final class GeoIpDownloadAction implements Thunk {
  /**
   * Picks only the DatabaseType; every other argument is the same for both kinds.
   */
  public final int kind;
  public final CoroutineScope scope;
  public final MutableState pendingType;
  public final MutableState loadingState;
  public final GeoIpDatabaseActivity activity;
  public final MutableState importStatus;
  public final MutableState messageState;

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        MutableState mutableState = this.messageState;
        DatabaseType databaseType2 = DatabaseType.GEOIP;
        // The DatabaseType goes last, after the message state, matching the order of
        // toggleAndLoad's parameters.
        ScreenContent.toggleAndLoad(this.scope, this.pendingType, this.loadingState, this.activity, this.importStatus, mutableState, databaseType2);
        break;
      }
      default: {
        MutableState mutableState = this.messageState;
        DatabaseType databaseType4 = DatabaseType.IPASN;
        ScreenContent.toggleAndLoad(this.scope, this.pendingType, this.loadingState, this.activity, this.importStatus, mutableState, databaseType4);
      }
    }
    return Unit.INSTANCE;
  }

  public GeoIpDownloadAction(CoroutineScope $scope, MutableState $pendingType, MutableState $loadingState, GeoIpDatabaseActivity $activity, MutableState $importStatus, MutableState $messageState, int n) {
    this.kind = n;
    this.scope = $scope;
    this.pendingType = $pendingType;
    this.loadingState = $loadingState;
    this.activity = $activity;
    this.importStatus = $importStatus;
    this.messageState = $messageState;
  }
}
