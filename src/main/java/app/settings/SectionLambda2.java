/*
 * Composable callback that shows one of five settings screens, picked by kind, from five loosely
 * typed slots. Each constructor fills the slots in a fixed layout for its screens, and invoke
 * casts them back to the types that screen needs, so kind and the stored objects must agree or a
 * ClassCastException follows. Every branch only unboxes the incoming flags and sends its own
 * constant through updateChangedFlags instead.
 */
package app.settings;

import app.base.Action1;
import app.base.Unit;
import app.converter.StructuredConfigurationDraft;
import app.functions.Function1;
import app.functions.Function2;
import app.functions.Thunk;
import app.runtime.ComposeUtils;
import app.runtime.Composer;
import app.ui.Modifier2;
import app.util2.ConfigEditorScreen;
import app.util2.ConfigScreens;
import app.util2.PayloadViewKt;
import app.util2.RemoteComposablesKt;

import java.util.ArrayList;
import java.util.List;

public final class SectionLambda2 implements Function2 {
    public final int kind;
    public final Object state;
    public final String key;
    public final Object twin;
    public final Action1 triplet;
    public final Object quartet;
    public final Object quintet;

    /**
     * Used for kind 0, kind 3 and every kind above 3, chosen by i2; twin takes the Function1,
     * triplet and quartet the two Action1 values, and quintet the last object.
     */
    public SectionLambda2(Object obj, String str, Function1 function1, Action1 action1, Action1 action12, Object obj2, int i, int i2) {
        this.kind = i2;
        this.state = obj;
        this.key = str;
        this.twin = function1;
        this.triplet = action1;
        this.quartet = action12;
        this.quintet = obj2;
    }

    /**
     * Builds kind 1: state holds the first list, quartet the second, quintet the ArrayList,
     * triplet the Thunk and twin the Function1.
     */
    public SectionLambda2(String str, List list, List list2, ArrayList list3, Thunk thunk, Function1 function1, int i) {
        this.kind = 1;
        this.key = str;
        this.state = list;
        this.twin = function1;
        this.triplet = thunk;
        this.quartet = list2;
        this.quintet = list3;
    }

    /**
     * Builds kind 2: state and twin hold the two byte arrays, and quartet and quintet the two
     * strings.
     */
    public SectionLambda2(String str, byte[] bArr, byte[] bArr2, String str2, String str3, Thunk thunk, int i) {
        this.kind = 2;
        this.key = str;
        this.state = bArr;
        this.twin = bArr2;
        this.triplet = thunk;
        this.quartet = str2;
        this.quintet = str3;
    }

    @Override
    public final Object invoke(Object composer, Object obj2) {
        switch (this.kind) {
            case 0:
                StructuredConfigurationDraft structuredConfigurationDraft = (StructuredConfigurationDraft) this.state;
                Function1 function1 = (Function1) this.twin;
                // Kind 0 expects quartet, quintet and triplet all to hold Thunks, and
                // ConfigEditorScreen receives them in the order triplet, quartet, quintet.
                Thunk thunk = (Thunk) this.quartet;
                Thunk thunk2 = (Thunk) this.quintet;
                Thunk thunk3 = (Thunk) this.triplet;
                Composer composer2 = (Composer) composer;
                ((Integer) obj2).intValue();
                ConfigEditorScreen.show(structuredConfigurationDraft, this.key, function1, thunk3, thunk, thunk2, composer2, ComposeUtils.updateChangedFlags(1));
                break;
            case 1:
                List list = (List) this.state;
                List list2 = (List) this.quartet;
                ArrayList list3 = (ArrayList) this.quintet;
                Thunk action1 = (Thunk) this.triplet;
                Function1 function12 = (Function1) this.twin;
                Composer composer3 = (Composer) composer;
                ((Integer) obj2).intValue();
                SectionListEditor.showList(this.key, list, list2, list3, action1, function12, composer3, ComposeUtils.updateChangedFlags(1));
                break;
            case 2:
                byte[] bArr = (byte[]) this.state;
                byte[] bArr2 = (byte[]) this.twin;
                String str = (String) this.quartet;
                String str2 = (String) this.quintet;
                Thunk action12 = (Thunk) this.triplet;
                Composer composer4 = (Composer) composer;
                ((Integer) obj2).intValue();
                // The flag constant here differs from the 1 used by kinds 0, 1 and above 3, and
                // both byte arrays are passed as stored.
                PayloadViewKt.showTunnelDump(this.key, bArr, bArr2, str, str2, action12, composer4, ComposeUtils.updateChangedFlags(196609));
                break;
            // Kind 3 reads triplet as a Thunk but quartet and quintet as Function1 values.
            case 3:
                List list4 = (List) this.state;
                Function1 function13 = (Function1) this.twin;
                Thunk thunk4 = (Thunk) this.triplet;
                Function1 function15 = (Function1) this.quartet;
                Function1 function16 = (Function1) this.quintet;
                Composer composer5 = (Composer) composer;
                ((Integer) obj2).intValue();
                RemoteComposablesKt.profilesSection(list4, this.key, function13, thunk4, function15, function16, composer5, ComposeUtils.updateChangedFlags(27649));
                break;
            // Every kind above 3 lands here, reading triplet and quartet as Function1 and quintet
            // as a Modifier2.
            default:
                List list5 = (List) this.state;
                Function1 function17 = (Function1) this.twin;
                Function1 function18 = (Function1) this.triplet;
                Function1 function19 = (Function1) this.quartet;
                Modifier2 modifier2 = (Modifier2) this.quintet;
                Composer composer6 = (Composer) composer;
                ((Integer) obj2).intValue();
                ConfigScreens.ConfigList(list5, this.key, function17, function18, function19, modifier2, composer6, ComposeUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }
}
