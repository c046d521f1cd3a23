/*
 * Records which database type is being imported, then opens the file picker with no MIME
 * restriction; kind 0 records GEOIP and any other kind records IPASN.
 */
package app.ui5;

import app.chute.core.DatabaseType;
import app.ui3.FilePickerLauncher;
import functions.Thunk;
import lang.Unit;
import runtime.MutableState;

/** Remembers the database type and opens the document picker. */
public final class FilePickerAction implements Thunk {
  public final int kind;
  public final FilePickerLauncher pickerLauncher;
  public final MutableState typeState;

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        // The type is stored before launch so it is already set for whatever handles the picked
        // file, such as GeoIpImportCallback reading its pending type.
        this.typeState.setValue(DatabaseType.GEOIP);
        String[] stringArray = new String[]{"*/*"};
        this.pickerLauncher.launch(stringArray, null);
        break;
      }
      default: {
        this.typeState.setValue(DatabaseType.IPASN);
        String[] stringArray = new String[]{"*/*"};
        this.pickerLauncher.launch(stringArray, null);
      }
    }
    return Unit.INSTANCE;
  }

  public FilePickerAction(FilePickerLauncher $pickerLauncher, MutableState $typeState, int n) {
    this.kind = n;
    this.pickerLauncher = $pickerLauncher;
    this.typeState = $typeState;
  }
}
