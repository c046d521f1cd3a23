package app.settings

import com.calreza.chute.R
import u0.v0_2

// region Awg section AWG parameter composable
class PolicyCardContent(private val jcState: v0_2<Any?>, private val jminState: v0_2<Any?>, private val jmaxState: v0_2<Any?>, private val s1State: v0_2<Any?>, private val s2State: v0_2<Any?>, private val s3State: v0_2<Any?>, private val s4State: v0_2<Any?>, private val h1State: v0_2<Any?>, private val h2State: v0_2<Any?>, private val h3State: v0_2<Any?>, private val h4State: v0_2<Any?>, private val i1State: v0_2<Any?>, private val i2State: v0_2<Any?>, private val i3State: v0_2<Any?>, private val i4State: v0_2<Any?>, private val i5State: v0_2<Any?>) : (z.s_2, u0.p_2, Int) -> Unit {
    /**
     * The Int in flags is a bit set, and only bits 0 and 4 are read here, through the mask 17.
     */
    override fun invoke(scope: z.s_2, composer: u0.p_2, flags: Int) {
        // The field blocks are skipped only when bit 4 is set, bit 0 is clear and C() returns
        // true, and then T() runs instead. For example, flags 16 or 18 reach C(), while 0, 1 or 17
        // go straight to the fields.
        if ((flags and 17) == 16 && composer.C()) {
            composer.T()
        } else {
            // The fifteen blocks after this one have the same shape and differ only in the string
            // resource, state holder, Z constant and StateSetter kind.
            val stringResource = app.util2.StringResources.stringResource(R.string.ef_policy_awg_jc, composer)
            // The cast demands that jcState hold a String; a null or non-String value makes it
            // throw during composition, and every later field has the same rule.
            val value = jcState.value as String
            // Each block passes its own constant to Z, and exactly one p(false) follows before its
            // LabeledTextField call, so adding a field means adding both calls and a fresh
            // constant.
            composer.Z(-1068430562)
            val changed = composer.f(jcState)
            var remembered = composer.N()
            // The value N returned is kept unless f(jcState) is true or it is the marker u0.l_2.a;
            // only then is a new StateSetter built and handed to k0.
            if (changed || remembered === u0.l_2.a) {
                // Kind 1 sends the text through keepLeadingDigits with a limit of 5 before storing
                // it into jcState.
                StateSetter(jcState, 1).also { remembered = it }
                composer.k0(remembered)
            }
            // The unchecked cast needs a function in that position; a StateSetter passes because
            // it accepts Any?, and so any String.
            val compositeCapture = remembered as (String) -> Unit
            composer.p(false)
            // Every field passes the same false, null and 0, and the same trailing 0 and 28; only
            // the label, value and setter vary between the sixteen calls.
            FormComponents.LabeledTextField(stringResource, value, false, null, 0, compositeCapture, composer, 0, 28)
            val stringResource2 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_jmin, composer)
            val value2 = jminState.value as String
            composer.Z(-1068426976)
            val changed2 = composer.f(jminState)
            var remembered2 = composer.N()
            if (changed2 || remembered2 === u0.l_2.a) {
                // Kinds do not follow field order: Jc uses 1, Jmin 14, Jmax 15 and S1 16, yet all
                // four get the same 5-digit keepLeadingDigits treatment.
                StateSetter(jminState, 14).also { remembered2 = it }
                composer.k0(remembered2)
            }
            val compositeCapture2 = remembered2 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource2, value2, false, null, 0, compositeCapture2, composer, 0, 28)
            val stringResource3 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_jmax, composer)
            val value3 = jmaxState.value as String
            composer.Z(-1068423328)
            val changed3 = composer.f(jmaxState)
            var remembered3 = composer.N()
            if (changed3 || remembered3 === u0.l_2.a) {
                // Changing this kind changes how Jmax input is filtered, since StateSetter maps
                // each kind to its own conversion.
                StateSetter(jmaxState, 15).also { remembered3 = it }
                composer.k0(remembered3)
            }
            val compositeCapture3 = remembered3 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource3, value3, false, null, 0, compositeCapture3, composer, 0, 28)
            val stringResource4 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_s1, composer)
            val value4 = s1State.value as String
            composer.Z(-1068419810)
            val changed4 = composer.f(s1State)
            var remembered4 = composer.N()
            if (changed4 || remembered4 === u0.l_2.a) {
                StateSetter(s1State, 16).also { remembered4 = it }
                composer.k0(remembered4)
            }
            val compositeCapture4 = remembered4 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource4, value4, false, null, 0, compositeCapture4, composer, 0, 28)
            val stringResource5 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_s2, composer)
            val value5 = s2State.value as String
            composer.Z(-1068416354)
            val changed5 = composer.f(s2State)
            var remembered5 = composer.N()
            if (changed5 || remembered5 === u0.l_2.a) {
                // S2, S3 and S4 take kinds 2, 3 and 4, completing the seven digit-limited fields
                // with the same limit of 5.
                StateSetter(s2State, 2).also { remembered5 = it }
                composer.k0(remembered5)
            }
            val compositeCapture5 = remembered5 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource5, value5, false, null, 0, compositeCapture5, composer, 0, 28)
            val stringResource6 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_s3, composer)
            val value6 = s3State.value as String
            composer.Z(-1068412898)
            val changed6 = composer.f(s3State)
            var remembered6 = composer.N()
            if (changed6 || remembered6 === u0.l_2.a) {
                StateSetter(s3State, 3).also { remembered6 = it }
                composer.k0(remembered6)
            }
            val compositeCapture6 = remembered6 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource6, value6, false, null, 0, compositeCapture6, composer, 0, 28)
            val stringResource7 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_s4, composer)
            val value7 = s4State.value as String
            composer.Z(-1068409442)
            val changed7 = composer.f(s4State)
            var remembered7 = composer.N()
            if (changed7 || remembered7 === u0.l_2.a) {
                StateSetter(s4State, 4).also { remembered7 = it }
                composer.k0(remembered7)
            }
            val compositeCapture7 = remembered7 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource7, value7, false, null, 0, compositeCapture7, composer, 0, 28)
            val stringResource8 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_h1, composer)
            val value8 = h1State.value as String
            composer.Z(-1068406000)
            val changed8 = composer.f(h1State)
            var remembered8 = composer.N()
            if (changed8 || remembered8 === u0.l_2.a) {
                // H1 through H4 use kinds 5 to 8, which store the String as given, so these fields
                // take any characters and any length.
                StateSetter(h1State, 5).also { remembered8 = it }
                composer.k0(remembered8)
            }
            val compositeCapture8 = remembered8 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource8, value8, false, null, 0, compositeCapture8, composer, 0, 28)
            val stringResource9 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_h2, composer)
            val value9 = h2State.value as String
            composer.Z(-1068402992)
            val changed9 = composer.f(h2State)
            var remembered9 = composer.N()
            if (changed9 || remembered9 === u0.l_2.a) {
                StateSetter(h2State, 6).also { remembered9 = it }
                composer.k0(remembered9)
            }
            val compositeCapture9 = remembered9 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource9, value9, false, null, 0, compositeCapture9, composer, 0, 28)
            val stringResource10 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_h3, composer)
            val value10 = h3State.value as String
            composer.Z(-1068399984)
            val changed10 = composer.f(h3State)
            var remembered10 = composer.N()
            if (changed10 || remembered10 === u0.l_2.a) {
                StateSetter(h3State, 7).also { remembered10 = it }
                composer.k0(remembered10)
            }
            val compositeCapture10 = remembered10 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource10, value10, false, null, 0, compositeCapture10, composer, 0, 28)
            val stringResource11 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_h4, composer)
            val value11 = h4State.value as String
            composer.Z(-1068396976)
            val changed11 = composer.f(h4State)
            var remembered11 = composer.N()
            if (changed11 || remembered11 === u0.l_2.a) {
                StateSetter(h4State, 8).also { remembered11 = it }
                composer.k0(remembered11)
            }
            val compositeCapture11 = remembered11 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource11, value11, false, null, 0, compositeCapture11, composer, 0, 28)
            val stringResource12 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_i1, composer)
            val value12 = i1State.value as String
            composer.Z(-1068393968)
            val changed12 = composer.f(i1State)
            var remembered12 = composer.N()
            if (changed12 || remembered12 === u0.l_2.a) {
                // I1 through I5 use kinds 9 to 13, which also store text unchanged, matching the H
                // fields rather than the J and S ones.
                StateSetter(i1State, 9).also { remembered12 = it }
                composer.k0(remembered12)
            }
            val compositeCapture12 = remembered12 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource12, value12, false, null, 0, compositeCapture12, composer, 0, 28)
            val stringResource13 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_i2, composer)
            val value13 = i2State.value as String
            composer.Z(-1068390960)
            // Only a change reported by f for i2State rebuilds this field's setter; the other
            // fifteen setters keep their instances.
            val changed13 = composer.f(i2State)
            var remembered13 = composer.N()
            if (changed13 || remembered13 === u0.l_2.a) {
                StateSetter(i2State, 10).also { remembered13 = it }
                composer.k0(remembered13)
            }
            val compositeCapture13 = remembered13 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource13, value13, false, null, 0, compositeCapture13, composer, 0, 28)
            val stringResource14 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_i3, composer)
            val value14 = i3State.value as String
            composer.Z(-1068387952)
            val changed14 = composer.f(i3State)
            var remembered14 = composer.N()
            if (changed14 || remembered14 === u0.l_2.a) {
                StateSetter(i3State, 11).also { remembered14 = it }
                composer.k0(remembered14)
            }
            val compositeCapture14 = remembered14 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource14, value14, false, null, 0, compositeCapture14, composer, 0, 28)
            val stringResource15 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_i4, composer)
            val value15 = i4State.value as String
            composer.Z(-1068384944)
            val changed15 = composer.f(i4State)
            var remembered15 = composer.N()
            if (changed15 || remembered15 === u0.l_2.a) {
                StateSetter(i4State, 12).also { remembered15 = it }
                composer.k0(remembered15)
            }
            val compositeCapture15 = remembered15 as (String) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource15, value15, false, null, 0, compositeCapture15, composer, 0, 28)
            // I5 closes the list. A new field goes after this block with a new constructor state,
            // a distinct Z constant and the StateSetter kind for its conversion.
            val stringResource16 = app.util2.StringResources.stringResource(R.string.ef_policy_awg_i5, composer)
            val value16 = i5State.value as String
            composer.Z(-1068381936)
            val changed16 = composer.f(i5State)
            var remembered16 = composer.N()
            if (changed16 || remembered16 === u0.l_2.a) {
                StateSetter(i5State, 13).also { remembered16 = it }
                composer.k0(remembered16)
            }
            val compositeCapture16 = remembered16 as (String) -> Unit
            composer.p(false)
            // This is the last call, and nothing is returned; the card's data lives only in the
            // sixteen states passed in.
            FormComponents.LabeledTextField(stringResource16, value16, false, null, 0, compositeCapture16, composer, 0, 28)
        }
    }
}
// endregion
