/*
 * Renders one of a fixed set of buttons as a two-argument function of a Composer and an int of
 * change flags, picking the button by an index fixed at construction. Every call first runs a skip
 * test: when the flags' low two bits equal 2 and the composer reports it is skipping, the group is
 * skipped and nothing is drawn. Otherwise the stored thunk goes to ButtonKt as its first argument,
 * together with a prebuilt content lambda read from another class. Indices 0 to 28 each read a
 * different field, index 7 draws an IconButton, and every other index takes the default branch.
 */
package app.binding;

import app.license.LicenseComposables;
import app.onboarding.OnboardingLambdas;
import app.remote.RemoteComposables;
import app.settings.SettingsButtonLabels;
import app.settings.SettingsLambdaA;
import app.settings.SettingsLambdaG;
import app.tunnel.DashActions;
import app.ui5.ButtonStyles2;
import app.ui5.ComposableRegistry;
import app.ui5.ComposableSlots;
import app.ui5.SheetDefaults;
import app.ui5.TextStyles;
import app.update.UpdateLambdas;
import composition.ContentLambda;
import core.Unit;
import functions.Function2;
import functions.Thunk;
import material.ButtonKt;
import runtime.Composer;
import ui.UiLambdas;

/**
 * One instance draws exactly one button; to show a different label, construct another instance
 * with a different switchIndex, since both fields are final.
 */
public final class ComposableInvoker implements Function2 {
    /**
     * Selects the branch in invoke. Values 0 to 28 map to their own case, while negative values
     * and values above 28 all render ComposableRegistry.switchText.
     */
    public final int switchIndex;
    /**
     * Passed unchanged as the first argument of every TextButton and IconButton call; this class
     * never runs it itself.
     */
    public final Thunk content;

    /**
     * Neither argument is checked: a null thunk is handed to ButtonKt as it is, and any int index
     * is accepted because the switch has a default.
     */
    public ComposableInvoker(int i, Thunk function2) {
        this.switchIndex = i;
        this.content = function2;
    }

    /**
     * obj must be a Composer and obj2 a Number, or the casts throw ClassCastException; a null obj2
     * throws NullPointerException when intValue is called. Every path returns Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // These locals are shared by every case, and each case assigns them before use, so nothing
        // carries over from one call to the next.
        Composer composer;
        int intValue;
        ContentLambda contentLambda;
        // Read once into a local so every branch hands the same thunk to ButtonKt.
        Thunk function2 = this.content;
        // Each case repeats the same skip-or-draw shape and differs only in the content lambda,
        // and for case 7 also in the button function.
        switch (this.switchIndex) {
            case 0:
                composer = (Composer) obj;
                // The incoming flags are used only for the skip test below; the ButtonKt calls
                // pass fixed flag constants instead of forwarding them.
                intValue = ((Number) obj2).intValue();
                // Drawing happens unless both conditions hold. Flags 6 give 6 & 3 = 2, so a
                // skipping composer skips the group; flags 3 give 3 & 3 = 3, which is not 2, so
                // the button is drawn even while the composer skips; flags 2 with a non-skipping
                // composer also draw.
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // cachedLambda is created once, when LambdaConstants loads, so every draw of
                    // case 0 reuses the same object.
                    contentLambda = LambdaConstants.cachedLambda;
                    // The null and false arguments and the two trailing ints are the same in every
                    // TextButton call here, so only the thunk and the content lambda vary between
                    // cases.
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    // Case 0 alone uses break rather than returning, so it reaches the final
                    // return after the switch; the result is still Unit.INSTANCE.
                    break;
                }
                // On this path no ButtonKt call is made and the thunk is not touched.
                composer.skipToGroupEnd();
                break;
            case 1:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 1 and 2 both draw from UpdateLambdas and differ only in which of its
                    // two fields supplies the content.
                    contentLambda = UpdateLambdas.first;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    // Returning here keeps case 1 from falling into case 2; every case from 1
                    // onward ends in its own return on both paths.
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 2:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = UpdateLambdas.second;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 3:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 3 to 6 draw from three settings classes; cases 5 and 6 share
                    // SettingsLambdaG and differ only in the field read.
                    contentLambda = SettingsLambdaA.label;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 4:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SettingsButtonLabels.actionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 5:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SettingsLambdaG.first;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 6:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SettingsLambdaG.second;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 7:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = UiLambdas.lambda;
                    // Case 7 is the only IconButton. It takes four leading arguments before the
                    // content lambda instead of TextButton's six, and one trailing int instead of
                    // two, so a TextButton argument list cannot be copied here unchanged.
                    ButtonKt.IconButton(function2, null, false, null, contentLambda, composer, 196608);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 8:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Case 8 reads DashActions and case 9 reads RemoteComposables, one field from
                    // each.
                    contentLambda = DashActions.ITEM_D;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 9:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = RemoteComposables.lambda5;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 10:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 10 and 11 both read LicenseComposables, and cases 12 and 13 both read
                    // OnboardingLambdas; each pair differs only in the field used.
                    contentLambda = LicenseComposables.keyRevoke;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 11:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = LicenseComposables.keyDetails;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 12:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = OnboardingLambdas.first;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 13:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = OnboardingLambdas.second;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 14:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 14 to 17 read four ComposableSlots fields that are not in the order of
                    // their numeric suffixes: 14 gets slot07, 15 gets slot08, 16 gets slot12 and
                    // 17 gets slot05.
                    contentLambda = ComposableSlots.lambdaSlot07;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 15:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ComposableSlots.lambdaSlot08;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 16:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ComposableSlots.lambdaSlot12;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 17:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ComposableSlots.lambdaSlot05;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 18:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 18 to 24 map in order to the seven SheetDefaults action labels, so
                    // index minus 17 gives the ordinal: index 20 gives 3 and reads
                    // thirdActionLabel.
                    contentLambda = SheetDefaults.firstActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 19:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.secondActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 20:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.thirdActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 21:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.fourthActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 22:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.fifthActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 23:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.sixthActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 24:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = SheetDefaults.seventhActionLabel;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 25:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 25 and 26 take their content from TextStyles and from ButtonStyles2,
                    // and both still pass it to TextButton as a content lambda.
                    contentLambda = TextStyles.listStyle;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 26:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ButtonStyles2.textButton;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 27:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    // Cases 27 and 28 and the default all read ComposableRegistry, using
                    // progressText, linkText and switchText in that order.
                    contentLambda = ComposableRegistry.progressText;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            case 28:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ComposableRegistry.linkText;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
            // Reached for every index outside 0 to 28, including negative values, so an
            // out-of-range switchIndex draws the switchText button rather than failing.
            default:
                composer = (Composer) obj;
                intValue = ((Number) obj2).intValue();
                // The default branch runs the same skip test, so an unknown index still honours
                // skipping.
                if ((intValue & 3) != 2 || !composer.isSkipping()) {
                    contentLambda = ComposableRegistry.switchText;
                    ButtonKt.TextButton(function2, null, false, null, null, null, contentLambda, composer, 805306368, 510);
                    return Unit.INSTANCE;
                }
                composer.skipToGroupEnd();
                return Unit.INSTANCE;
        }
        // Reached only through case 0's break; every other case returns inside the switch.
        return Unit.INSTANCE;
    }
}
