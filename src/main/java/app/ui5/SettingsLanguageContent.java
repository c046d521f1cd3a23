/*
 * Builds the settings screen body when invoked with a composer and change bits. It passes
 * languageState's Boolean, the androidx.compose.foundation.layout.d.c fill modifier, a remembered
 * lambda, the label "Settings language navigation" and a content lambda to
 * androidx.compose.animation.a_2.a. The content is a new SettingsScreenContent built from all
 * twenty-two captured fields and wrapped by c1.k_2.d with key 869559994. Nothing is built when the
 * skip test on the change bits passes.
 */
package app.ui5;

import androidx.compose.foundation.layout.FillElement;

import app.onboarding.DispatchLambda;
import app.preferences.AppSettings;
import app.security.BiometricAvailability;

import com.calreza.chute.AboutActivity;

public final class SettingsLanguageContent implements ci.e_2 {

    public final u0.v0_2 languageState;
    public final AboutActivity activity;
    public final AppSettings navController;
    public final b.h0_2 settingsStore;
    public final u0.v0_2 localeState;
    public final u0.v0_2 themeState;
    public final u0.v0_2 fontState;
    public final u0.v0_2 sizeState;
    public final u0.v0_2 colorState;
    public final u0.v0_2 shapeState;
    public final u0.v0_2 density;
    public final u0.v0_2 stateM;
    public final u0.v0_2 stateN;
    public final u0.v0_2 stateP;
    public final BiometricAvailability stateQ;
    public final u0.v0_2 stateR;
    public final u0.v0_2 stateS;
    public final u0.v0_2 stateT;
    public final u0.v0_2 stateV;
    public final u0.v0_2 stateW;
    public final u0.v0_2 stateX;
    public final u0.v0_2 stateY;

    /**
     * The density parameter is declared as u0.d1_2 while its field is u0.v0_2. Every other
     * argument is stored under the field of the same name.
     */
    public SettingsLanguageContent(u0.v0_2 languageState, AboutActivity activity, AppSettings navController, b.h0_2 settingsStore, u0.v0_2 localeState, u0.v0_2 themeState, u0.v0_2 fontState, u0.v0_2 sizeState, u0.v0_2 colorState, u0.v0_2 shapeState, u0.d1_2 density, u0.v0_2 stateM, u0.v0_2 stateN, u0.v0_2 stateP, BiometricAvailability stateQ, u0.v0_2 stateR, u0.v0_2 stateS, u0.v0_2 stateT, u0.v0_2 stateV, u0.v0_2 stateW, u0.v0_2 stateX, u0.v0_2 stateY) {
        this.languageState = languageState;
        this.activity = activity;
        this.navController = navController;
        this.settingsStore = settingsStore;
        this.localeState = localeState;
        this.themeState = themeState;
        this.fontState = fontState;
        this.sizeState = sizeState;
        this.colorState = colorState;
        this.shapeState = shapeState;
        this.density = density;
        this.stateM = stateM;
        this.stateN = stateN;
        this.stateP = stateP;
        this.stateQ = stateQ;
        this.stateR = stateR;
        this.stateS = stateS;
        this.stateT = stateT;
        this.stateV = stateV;
        this.stateW = stateW;
        this.stateX = stateX;
        this.stateY = stateY;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        u0.p_2 composer = (u0.p_2) obj;
        // Worked example: bits 6 give 6 & 3 = 2, so the body is skipped when composer.C() is true.
        // Bits 3 give 3, so the body is always built.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
            composer.T();
        } else {
            Boolean value = (Boolean) this.languageState.getValue();
            // getClass throws NullPointerException if languageState holds null, so the state must
            // hold a Boolean before any content is built.
            value.getClass();
            FillElement fillModifier = androidx.compose.foundation.layout.d.c;
            // The lookup through composer.N and composer.k0 sits between composer.Z(1634190351)
            // and composer.p(false), and that order must be kept.
            composer.Z(1634190351);
            Object remembered = composer.N();
            // A DispatchLambda(4) is created and handed to composer.k0 only when N returns
            // u0.l_2.a. Otherwise the object N returned is cast to ci.c_2 and used as it is.
            if (remembered == u0.l_2.a) {
                remembered = new DispatchLambda(4);
                composer.k0(remembered);
            }
            ci.c_2 specLambda = (ci.c_2) remembered;
            composer.p(false);
            // The SettingsScreenContent arguments follow the field declaration order, so adding or
            // moving a captured field means changing this call and that constructor in step.
            androidx.compose.animation.a_2.a(value, fillModifier, specLambda, null, "Settings language navigation", null, c1.k_2.d(869559994, new SettingsScreenContent(this.languageState, this.activity, this.navController, this.settingsStore, this.localeState, this.themeState, this.fontState, this.sizeState, this.colorState, this.shapeState, this.density, this.stateM, this.stateN, this.stateP, this.stateQ, this.stateR, this.stateS, this.stateT, this.stateV, this.stateW, this.stateX, this.stateY), composer), composer, 1597872);
        }
        return nh.x_2.a;
    }
}
