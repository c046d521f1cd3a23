/*
 * Packs the arguments for one of five composable screen functions into generic fields and forwards
 * them when invoked with a Composer. The constructor used fixes kind: the byte-array constructor
 * gives 3, the two-list one gives 2, and the one starting with a List and a String gives 4. The
 * Object/c_2 constructor takes kind from its last parameter, which the switch maps to 0 or 1; any
 * other value falls to the default ProfilesSection call. invoke casts each field back to the type
 * its target expects, so the constructor and kind must agree.
 */
package app.ui;

import app.config.StructuredConfigDraft;
import app.ui3.CertificateFormKt;
import app.ui3.ConfigScreensKt;
import app.ui3.PolicyScreensKt;
import app.ui3.RuleEditorKt;
import app.ui3.TunnelDumpKt;
import di.Function0;
import di.Function1;
import di.Function2;
import g1.r_2;
import java.util.ArrayList;
import java.util.List;
import oh.Unit;
import oh.c_2;
import u0.Composer;
import u0.b_2;

public final class MultiActionComposable implements Function2 {
    public final int kind;
    /**
     * The fields change meaning from kind to kind; for example, first is the second byte array for
     * kind 3 but a Function1 for kinds 0, 1, 2 and 4.
     */
    public final Object data;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object last;
    public final String title;

    public MultiActionComposable(String str, byte[] bArr, byte[] bArr2, String str2, String str3, Function0 function0, int i) {
        this.kind = 3;
        this.title = str;
        this.data = bArr;
        this.first = bArr2;
        this.second = str2;
        this.third = str3;
        this.last = function0;
    }

    public MultiActionComposable(String str, List list, List list2, ArrayList arrayList, Function0 function0, Function1 function1, int i) {
        this.kind = 2;
        this.title = str;
        this.data = list;
        this.second = list2;
        this.third = arrayList;
        this.last = function0;
        this.first = function1;
    }

    /**
     * For kind 0, last must be an r_2. For kind 1, data must be a StructuredConfigDraft and
     * second, third and last must be Function0 values. Otherwise invoke throws ClassCastException.
     */
    public MultiActionComposable(Object obj, String str, Function1 function1, c_2 function, c_2 function2, Object obj2, int i, int i2) {
        this.kind = i2;
        this.data = obj;
        this.title = str;
        this.first = function1;
        this.second = function;
        this.third = function2;
        this.last = obj2;
    }

    public MultiActionComposable(List list, String str, Function1 function1, Function0 function0, Function1 function12, Function1 function13, int i) {
        this.kind = 4;
        this.data = list;
        this.title = str;
        this.first = function1;
        this.last = function0;
        this.second = function12;
        this.third = function13;
    }

    @Override // di.Function2
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) p0;
                ((Integer) p1).getClass();
                ConfigScreensKt.ConfigListSection((List) this.data, this.title, (Function1) this.first, (Function1) this.second, (Function1) this.third, (r_2) this.last, composer, b_2.A(1));
                return Unit.a;
            case 1:
                Composer composer2 = (Composer) p0;
                ((Integer) p1).getClass();
                CertificateFormKt.CertificateSection((StructuredConfigDraft) this.data, this.title, (Function1) this.first, (Function0) this.second, (Function0) this.third, (Function0) this.last, composer2, b_2.A(9));
                return Unit.a;
            case 2:
                Composer composer3 = (Composer) p0;
                ((Integer) p1).getClass();
                RuleEditorKt.RuleEditorDialog(this.title, (List) this.data, (List) this.second, (ArrayList) this.third, (Function0) this.last, (Function1) this.first, composer3, b_2.A(1));
                return Unit.a;
            case 3:
                Composer composer4 = (Composer) p0;
                ((Integer) p1).getClass();
                TunnelDumpKt.dumpScreen(this.title, (byte[]) this.data, (byte[]) this.first, (String) this.second, (String) this.third, (Function0) this.last, composer4, b_2.A(196609));
                return Unit.a;
            default:
                Composer composer5 = (Composer) p0;
                ((Integer) p1).getClass();
                PolicyScreensKt.ProfilesSection((List) this.data, this.title, (Function1) this.first, (Function0) this.last, (Function1) this.second, (Function1) this.third, composer5, b_2.A(27649));
                return Unit.a;
        }
    }
}
