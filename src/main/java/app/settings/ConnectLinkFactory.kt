/*
 * Draws one of sixteen pieces of Compose UI (cases 0 through 14 plus a fallback), picked by kind,
 * using a single two-argument function object that several screens share. Each constructor only
 * fills kind, owner, stateA and stateB. invoke then casts those untyped fields to whatever its
 * branch needs, so a kind paired with the wrong field types fails with ClassCastException at
 * composition time, not at construction. Every branch treats p1 as a u0.p_2 composer and p2 as a
 * Number flag. Every branch, including controlPanelContent for kind 11, calls composer.T() instead
 * of its body when the flag's low two bits equal 2 and composer.C() returns true. Callbacks are
 * created through one repeated pattern: open a group with Z, check inputs with f or h, compare N()
 * with u0.l_2.a, build the action and pass it to k0 when needed, then call p(false).
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.actions.ActivityAction
import app.automation.AutomationEditAction
import app.automation.AutomationSingletons
import app.common.TextContent
import app.controlpanel.ContextAction
import app.controlpanel.ControlPanelAction
import app.controlpanel.ControlPanelButtonContent
import app.controlpanel.ControlPanelSingletons
import app.controlpanel.ControlPanelValueAction
import app.controlpanel.EditorModel
import app.controlpanel.InputDialogSingletons
import app.controlpanel.LicenseNoticeContent
import app.controlpanel.PermissionDialogSingletons
import app.controlpanel.ProfileDialogSingletons
import app.controlpanel.ResetDialogSingletons
import app.dashboard.DashboardAction
import app.dashboard.DashboardSingletons
import app.dashboard.DashboardSnapshot
import app.dashboard.DashboardValueAction
import app.diagnostics.DiagnosticsModel
import app.diagnostics.DiagnosticsResult
import app.dialogs.DialogButtonContent
import app.dialogs.DialogTextContent
import app.license.LicenseBanner
import app.license.LicenseNotice
import app.license.LicenseState
import app.license.LicenseTexts
import app.routing.PermissionHelper
import app.routing.RoutingDefaults
import app.routing.RoutingMode
import app.rules.CountryCodes
import app.rules.RuleOptions
import app.scripts.ScriptEntry
import app.scripts.ScriptSingletons
import app.sheets.MessageHost
import app.ui.ControlPanelSections
import app.ui.DashboardScreen
import app.ui.DiagnosticsScreen
import app.ui.SettingsGroup
import app.widgetgroups.GroupSelectAction
import app.util2.a7_2
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.Configurations.ConfigurationsAction
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Tunnel.TunnelAction
import com.CalreZa.KLNEKit.Utils.UtilsAction
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import com.calreza.chute.automation.ChuteAutomationEditActivity
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.diagnostics.DiagnosticsActivity
import r0.x5_2

/** Composable content shared by several screens; [kind] selects which content is drawn. */
class ConnectLinkFactory : (Any?, Any?) -> Any? {
  /**
   * Chooses the invoke branch. Values 0 to 14 each have their own case, 11 goes to
   * controlPanelContent, and any other value, including negatives, falls into the automation edit
   * screen.
   */
  @JvmField
  val kind: Int

  /**
   * Untyped like stateA and stateB. Each branch casts it differently: for example to
   * ControlPanelActivity for kind 11, to a Function1 for kinds 0, 2, 8 and 14, and to LicenseTexts
   * for kind 6.
   */
  @JvmField
  val owner: Any?

  @JvmField
  val stateA: Any?

  @JvmField
  val stateB: Any?

  constructor(owner: Any?, stateA: Any?, stateB: Any?, kind: Int) {
    // Assigns the four values exactly as given. No check ties kind to the runtime types of the
    // other arguments.
    this.kind = kind
    this.owner = owner
    this.stateA = stateA
    this.stateB = stateB
  }

  /**
   * Same storage as the first constructor, but it demands a u0.v0_2 for stateA and takes stateB
   * before it. The meaning of each field does not change with the parameter order.
   */
  constructor(owner: Any?, stateB: Any?, stateA: u0.v0_2<*>, kind: Int) {
    this.kind = kind
    this.owner = owner
    this.stateB = stateB
    this.stateA = stateA
  }

  /**
   * Fixes kind at 13. The helper goes to stateB, the dismiss callback to owner and the dismiss
   * state to stateA, which are exactly the casts branch 13 performs.
   */
  constructor(helper: PermissionHelper, onDismiss: Function1<*, *>, dismissState: u0.v0_2<*>) {
    this.kind = 13
    this.stateB = helper
    this.owner = onDismiss
    this.stateA = dismissState
  }

  /**
   * Overload that requires stateA and stateB both to be u0.v0_2 while owner stays untyped. The
   * stored fields are the same as in the other constructors.
   */
  constructor(stateA: u0.v0_2<*>, owner: Any?, stateB: u0.v0_2<*>, kind: Int) {
    this.kind = kind
    this.stateA = stateA
    this.owner = owner
    this.stateB = stateB
  }

  /**
   * Same types as the previous overload with owner moved last. Only the parameter order differs,
   * so callers can choose either argument order.
   */
  constructor(stateA: u0.v0_2<*>, stateB: u0.v0_2<*>, owner: Any?, kind: Int) {
    this.kind = kind
    this.stateA = stateA
    this.stateB = stateB
    this.owner = owner
  }

  /** Full control panel screen: header, scrollable sections and all of its dialogs. */
  @Suppress("UNCHECKED_CAST")
  private fun controlPanelContent(p1: Any?, p2: Any?): Any? {
    // The cast of p1 and the cast of p2 to Number both throw if invoke is reached with other
    // argument types. There is no fallback path.
    val composer = p1 as u0.p_2
    // Example: a flag of 6 (binary 110) has low bits 10, i.e. 2, so the skip path runs if C() is
    // true. A flag of 7 has low bits 3 and always draws the body.
    if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
      composer.T()
    } else {
      val fillMaxSize = androidx.compose.foundation.layout.d.c
      val colorSchemeLocal = r0.b1_2.a
      // The background takes colour n from the r0.z0_2 value read through the r0.b1_2.a local, so
      // it follows whatever value that local provides at this point.
      val backgroundModifier = androidx.compose.foundation.a_2.b(
        fillMaxSize, (composer.j(colorSchemeLocal) as r0.z0_2).n, n1.d0_2.a,
      )
      // From here the method depends on owner being a ControlPanelActivity. Any other owner with
      // kind 11 fails on this cast before anything is emitted.
      val activity = owner as ControlPanelActivity
      val globalPolicyOptions = activity.globalPolicyOptions
      val globalPolicyViaProxy = activity.globalPolicyViaProxy
      val routingModeIndex = activity.routingModeIndex
      val configDetail = activity.configDetail
      val connectionReport = activity.connectionReport
      val activeConnectionCount = activity.activeConnectionCount
      val serviceRunning = activity.serviceRunning
      val licenseChecked = activity.licenseChecked
      val backDispatcher = stateA as b.h0_2
      val licenseState = stateB as u0.i2<*>
      val boxPolicy = z.o_2.d(g1.c_2.a, false)
      val boxKeyHash = u0.b_2.r(composer)
      val boxLocals = composer.l()
      val boxModifier = g1.a_2.c(backgroundModifier, composer)
      val nodeFactory = e2.j.b
      // Every layout node follows this sequence: d0(), then k(nodeFactory) when R is true or n0()
      // otherwise, then the measure policy, locals, key hash and modifier through the e2.j
      // setters. The same order repeats below for the padded column, the header row and the
      // sections column.
      composer.d0()
      if (composer.R) {
        composer.k(nodeFactory)
      } else {
        composer.n0()
      }
      val setMeasurePolicy = e2.j.f
      u0.b_2.z(setMeasurePolicy, boxPolicy, composer)
      val setLocals = e2.j.e
      u0.b_2.z(setLocals, boxLocals, composer)
      val setKeyHash = e2.j.g
      // The key-hash setter runs only when R is true or the value returned by N() differs from
      // boxKeyHash. Otherwise the stored hash is left as it is.
      if (composer.R || composer.N() != boxKeyHash) {
        q.f0_2.v(boxKeyHash, composer, boxKeyHash, setKeyHash)
      }
      val setModifier = e2.j.d
      u0.b_2.z(setModifier, boxModifier, composer)
      val insetModifier = z.d.m(z.d.n(fillMaxSize))
      val spacing = 12f
      // The padded column starts from the modifier that fills the screen, with z.d.n and z.d.m
      // applied, and then adds padding with 12 and 8 as its two values.
      val paddedModifier = androidx.compose.foundation.layout.c_2.k(insetModifier, spacing, 8f)
      val topArrangement = z.k_2.c
      val startAlignment = g1.c_2.n
      val columnPolicy = z.q_2.a(topArrangement, startAlignment, composer, 0)
      val columnKeyHash = u0.b_2.r(composer)
      val columnLocals = composer.l()
      val columnModifier = g1.a_2.c(paddedModifier, composer)
      composer.d0()
      if (composer.R) {
        composer.k(nodeFactory)
      } else {
        composer.n0()
      }
      u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
      u0.b_2.z(setLocals, columnLocals, composer)
      if (composer.R || composer.N() != columnKeyHash) {
        q.f0_2.v(columnKeyHash, composer, columnKeyHash, setKeyHash)
      }
      u0.b_2.z(setModifier, columnModifier, composer)
      val modifierCompanion = g1.o_2.a
      // Header row: full width (fraction 1.0) and a fixed height of 56, with its children centred
      // vertically by g1.c_2.l.
      val headerModifier = androidx.compose.foundation.layout.d.e(
        androidx.compose.foundation.layout.d.c(modifierCompanion, 1.0f), 56f,
      )
      val centerVertically = g1.c_2.l
      val rowPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
      val rowKeyHash = u0.b_2.r(composer)
      val rowLocals = composer.l()
      val rowModifier = g1.a_2.c(headerModifier, composer)
      composer.d0()
      if (composer.R) {
        composer.k(nodeFactory)
      } else {
        composer.n0()
      }
      u0.b_2.z(setMeasurePolicy, rowPolicy, composer)
      u0.b_2.z(setLocals, rowLocals, composer)
      if (composer.R || composer.N() != rowKeyHash) {
        q.f0_2.v(rowKeyHash, composer, rowKeyHash, setKeyHash)
      }
      u0.b_2.z(setModifier, rowModifier, composer)
      composer.Z(-1557214781)
      val backChanged = composer.h(backDispatcher)
      var rememberedBack = composer.N()
      val empty = u0.l_2.a
      // A new DashboardAction is created only when h(backDispatcher) reports true or N() returned
      // the u0.l_2.a sentinel. The new object is handed to k0, and otherwise the object from N()
      // serves as onBack.
      if (backChanged || rememberedBack === empty) {
        rememberedBack = DashboardAction(backDispatcher, 7)
        composer.k0(rememberedBack)
      }
      val onBack = rememberedBack as () -> Unit
      composer.p(false)
      // The icon button takes the back callback and the shared icon from ControlPanelSingletons.
      // 196608 is the flag word passed with it.
      r0.t3_2.f(onBack, null, false, null, ControlPanelSingletons.backIcon, composer, 196608)
      // Title text: the cp_title string in colour o, size a7_2.f(24), weight t2.k_2.f. The
      // trailing integers are flag words that go with these arguments.
      x5_2.b(
        b9.r_2.b(R.string.cp_title, composer), null, (composer.j(colorSchemeLocal) as r0.z0_2).o, a7_2.f(24),
        t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026,
      )
      // p(true) pairs with the d0() of the header row, so the spacer and the sections that follow
      // are placed in the padded column, not in the row.
      composer.p(true)
      z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, spacing), composer)
      val fillWidth = androidx.compose.foundation.layout.d.c(modifierCompanion, 1.0f)
      if (!(1.0f > 0.0)) {
        a0.a_2.a("invalid weight; must be greater than zero")
      }
      // Weight 1.0 with fill set to true makes this column take the height left over below the
      // header and spacer, inside the padded column. The b9.w_2 calls wrap it with the
      // composer-derived value and true.
      val scrollModifier = b9.w_2.c(
        fillWidth.e(LayoutWeightElement(1.0f, true)), b9.w_2.b(composer), true,
      )
      // Sections are separated by the same 12 used for the outer padding and the spacer, through
      // z.h_2(spacing).
      val sectionsPolicy = z.q_2.a(z.h_2(spacing), startAlignment, composer, 6)
      val sectionsKeyHash = u0.b_2.r(composer)
      val sectionsLocals = composer.l()
      val sectionsModifier = g1.a_2.c(scrollModifier, composer)
      composer.d0()
      if (composer.R) {
        composer.k(nodeFactory)
      } else {
        composer.n0()
      }
      u0.b_2.z(setMeasurePolicy, sectionsPolicy, composer)
      u0.b_2.z(setLocals, sectionsLocals, composer)
      if (composer.R || composer.N() != sectionsKeyHash) {
        q.f0_2.v(sectionsKeyHash, composer, sectionsKeyHash, setKeyHash)
      }
      u0.b_2.z(setModifier, sectionsModifier, composer)
      val licenseMessage: String?
      if (licenseChecked.value) {
        licenseMessage = (licenseState.value as LicenseState).inactiveMessage(activity)
      } else {
        licenseMessage = null
      }
      composer.Z(-1557169537)
      // The section appears only for a non-null message. Its body is TextContent built from that
      // message, 9 and the activity.
      if (licenseMessage != null) {
        ControlPanelSections.section(
          b9.r_2.b(R.string.lic_inactive_title, composer),
          c1.k_2.d(-2068153040, TextContent(licenseMessage, 9, activity), composer), composer, 48,
        )
      }
      composer.p(false)
      val routingDefaults = RoutingDefaults
      val manager = KLProxyServerManager
      // Both ports are read from KLProxyServerManager on every pass of this body, not from
      // activity state.
      val httpPort = manager.httpPort()
      val socksPort = manager.socksPort()
      val httpEnabled = activity.httpEnabled.value
      val socksEnabled = activity.socksEnabled.value
      composer.Z(-1557112777)
      // Each callback here pairs the activity with its own index. ControlPanelValueAction builds
      // the callbacks that take a value and ControlPanelAction the ones that take none. Every one
      // is keyed only on h(activity), so it is rebuilt only when that reports true or N() returns
      // the sentinel.
      val httpToggleChanged = composer.h(activity)
      var rememberedHttpToggle = composer.N()
      if (httpToggleChanged || rememberedHttpToggle === empty) {
        rememberedHttpToggle = ControlPanelValueAction(activity, 1)
        composer.k0(rememberedHttpToggle)
      }
      val onHttpToggle = rememberedHttpToggle as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1557098886)
      val socksToggleChanged = composer.h(activity)
      var rememberedSocksToggle = composer.N()
      if (socksToggleChanged || rememberedSocksToggle === empty) {
        rememberedSocksToggle = ControlPanelValueAction(activity, 4)
        composer.k0(rememberedSocksToggle)
      }
      val onSocksToggle = rememberedSocksToggle as (Any?) -> Unit
      composer.p(false)
      val lanAccessEnabled = activity.lanAccessEnabled.value
      val ipv6Enabled = activity.ipv6Enabled.value
      val running = serviceRunning.value
      val licensed = licenseChecked.value
      composer.Z(-1557074016)
      val serviceToggleChanged = composer.h(activity)
      var rememberedServiceToggle = composer.N()
      if (serviceToggleChanged || rememberedServiceToggle === empty) {
        rememberedServiceToggle = ControlPanelValueAction(activity, 5)
        composer.k0(rememberedServiceToggle)
      }
      val onServiceToggle = rememberedServiceToggle as (Any?) -> Unit
      composer.p(false)
      val recentConnections = activity.recentConnections.value
      val hasConnections: Boolean
      // Example: a count of 0 gives false and a count of 3 gives true. Negative counts also give
      // false.
      if (activeConnectionCount.value > 0) {
        hasConnections = true
      } else {
        hasConnections = false
      }
      val statusBusy = activity.statusBusy.value
      val statusMessage = activity.statusMessage.value
      val connectionCount = activeConnectionCount.value
      composer.Z(-1557034727)
      val connectionsChanged = composer.h(activity)
      var rememberedConnections = composer.N()
      if (connectionsChanged || rememberedConnections === empty) {
        rememberedConnections = ControlPanelValueAction(activity, 6)
        composer.k0(rememberedConnections)
      }
      val onConnectionsAction = rememberedConnections as (Any?) -> Unit
      composer.p(false)
      val updateAvailable = activity.updateAvailable.value
      val updateVersion = activity.updateVersion.value
      val updateProgress = activity.updateProgress.value
      val report = connectionReport.value
      val diagnosticsEnabled = activity.diagnosticsEnabled.value
      composer.Z(-1557015348)
      val updateActionChanged = composer.h(activity)
      var rememberedUpdateAction = composer.N()
      if (updateActionChanged || rememberedUpdateAction === empty) {
        rememberedUpdateAction = ControlPanelValueAction(activity, 7)
        composer.k0(rememberedUpdateAction)
      }
      val onUpdateAction = rememberedUpdateAction as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1557002831)
      val diagnosticsToggleChanged = composer.h(activity)
      var rememberedDiagnosticsToggle = composer.N()
      if (diagnosticsToggleChanged || rememberedDiagnosticsToggle === empty) {
        rememberedDiagnosticsToggle = ControlPanelValueAction(activity, 8)
        composer.k0(rememberedDiagnosticsToggle)
      }
      val onDiagnosticsToggle = rememberedDiagnosticsToggle as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1556990276)
      val reportActionChanged = composer.h(activity)
      var rememberedReportAction = composer.N()
      if (reportActionChanged || rememberedReportAction === empty) {
        rememberedReportAction = ControlPanelAction(activity, 7)
        composer.k0(rememberedReportAction)
      }
      val onReportAction = rememberedReportAction as () -> Unit
      composer.p(false)
      val statusSummary = activity.statusSummary.value
      composer.Z(-1556985546)
      val statusActionChanged = composer.h(activity)
      var rememberedStatusAction = composer.N()
      if (statusActionChanged || rememberedStatusAction === empty) {
        rememberedStatusAction = ControlPanelAction(activity, 8)
        composer.k0(rememberedStatusAction)
      }
      val onStatusAction = rememberedStatusAction as () -> Unit
      composer.p(false)
      // licenseChecked is read a second time and passed as its own argument, separate from
      // licensed.
      val licensedAgain = licenseChecked.value
      composer.Z(-1556976776)
      val licenseActionChanged = composer.h(activity)
      var rememberedLicenseAction = composer.N()
      if (licenseActionChanged || rememberedLicenseAction === empty) {
        rememberedLicenseAction = ControlPanelAction(activity, 9)
        composer.k0(rememberedLicenseAction)
      }
      val onLicenseAction = rememberedLicenseAction as () -> Unit
      composer.p(false)
      // All arguments are positional. Swapping two adjacent values of the same type, such as
      // httpEnabled and socksEnabled, would still compile but wire the toggles to the wrong data.
      ControlPanelSections.proxyStatus(
        httpPort, socksPort, httpEnabled, socksEnabled, onHttpToggle, onSocksToggle, lanAccessEnabled,
        ipv6Enabled, running, licensed, onServiceToggle, recentConnections, hasConnections, statusBusy,
        statusMessage, connectionCount, onConnectionsAction, updateAvailable, updateVersion, updateProgress,
        report, diagnosticsEnabled, onUpdateAction, onDiagnosticsToggle, onReportAction, statusSummary,
        onStatusAction, licensedAgain, onLicenseAction, composer, 0,
      )
      // The outbound mode section body is SectionContent(8, activity), wrapped by c1.k_2.d with a
      // fixed key.
      ControlPanelSections.section(
        b9.r_2.b(R.string.cp_outbound_mode, composer),
        c1.k_2.d(-883113131, SectionContent(8, activity), composer), composer, 48,
      )
      // The four outbound flags and the running state are read fresh on each pass and go
      // positionally to outboundModes together with four value callbacks and one plain callback.
      val outboundDirect = activity.outboundDirect.value
      val outboundProxy = activity.outboundProxy.value
      val outboundChain = activity.outboundChain.value
      val outboundTailscale = activity.outboundTailscale.value
      val outboundRunning = serviceRunning.value
      composer.Z(-1556944694)
      val directChanged = composer.h(activity)
      var rememberedDirect = composer.N()
      if (directChanged || rememberedDirect === empty) {
        rememberedDirect = ControlPanelValueAction(activity, 3)
        composer.k0(rememberedDirect)
      }
      val onDirectToggle = rememberedDirect as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1556931278)
      val proxyChanged = composer.h(activity)
      var rememberedProxy = composer.N()
      if (proxyChanged || rememberedProxy === empty) {
        rememberedProxy = ControlPanelValueAction(activity, 9)
        composer.k0(rememberedProxy)
      }
      val onProxyToggle = rememberedProxy as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1556918637)
      val chainChanged = composer.h(activity)
      var rememberedChain = composer.N()
      if (chainChanged || rememberedChain === empty) {
        rememberedChain = ControlPanelValueAction(activity, 10)
        composer.k0(rememberedChain)
      }
      val onChainToggle = rememberedChain as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1556910866)
      val tailscaleChanged = composer.h(activity)
      var rememberedTailscale = composer.N()
      if (tailscaleChanged || rememberedTailscale === empty) {
        rememberedTailscale = ControlPanelValueAction(activity, 11)
        composer.k0(rememberedTailscale)
      }
      val onTailscaleToggle = rememberedTailscale as (Any?) -> Unit
      composer.p(false)
      composer.Z(-1556903654)
      val outboundActionChanged = composer.h(activity)
      var rememberedOutboundAction = composer.N()
      if (outboundActionChanged || rememberedOutboundAction === empty) {
        rememberedOutboundAction = ControlPanelAction(activity, 10)
        composer.k0(rememberedOutboundAction)
      }
      val onOutboundAction = rememberedOutboundAction as () -> Unit
      composer.p(false)
      ControlPanelSections.outboundModes(
        outboundDirect, outboundProxy, outboundChain, outboundTailscale, outboundRunning, onDirectToggle,
        onProxyToggle, onChainToggle, onTailscaleToggle, onOutboundAction, composer, 0,
      )
      val detail = configDetail.value
      composer.Z(-1556899785)
      // The detail card is drawn only while configDetail holds a value. Its click callback uses
      // index 11.
      if (detail != null) {
        composer.Z(-1208730887)
        val detailChanged = composer.h(activity)
        var rememberedDetail = composer.N()
        if (detailChanged || rememberedDetail === empty) {
          rememberedDetail = ControlPanelAction(activity, 11)
          composer.k0(rememberedDetail)
        }
        val onDetailClick = rememberedDetail as () -> Unit
        composer.p(false)
        ControlPanelSections.configDetailCard(detail, onDetailClick, composer, 8)
      }
      composer.p(false)
      val modeIndex = routingModeIndex.value
      // Example: if modes has n entries, indices 0 to n-1 pick directly, while -1 or n both end up
      // as RoutingMode.RULE.
      val modes = RoutingMode.modes
      // Out-of-range indices fall back to rule-based routing.
      val mode = if (modeIndex >= 0 && modeIndex < modes.size) modes[modeIndex] else RoutingMode.RULE
      val ruleMode = RoutingMode.RULE
      val viaProxy: Boolean
      // viaProxy is true only when three conditions hold together: the mode is RULE, the via-proxy
      // flag is set, and there is at least one global policy option. An empty option list turns it
      // off.
      if (mode == ruleMode && globalPolicyViaProxy.value && !globalPolicyOptions.value.isEmpty()) {
        viaProxy = true
      } else {
        viaProxy = false
      }
      composer.Z(-1556870261)
      // Drawn in GLOBAL mode or when viaProxy holds. In the viaProxy case the title gets the
      // "PROXY · " prefix; in GLOBAL mode without viaProxy it is the plain string.
      if (mode == RoutingMode.GLOBAL || viaProxy) {
        val policyTitle = b9.r_2.b(R.string.cp_global_policy, composer)
        ControlPanelSections.section(
          if (viaProxy) "PROXY \u00b7 " + policyTitle else policyTitle,
          c1.k_2.d(2036239911, GlobalPolicyContent(activity, viaProxy), composer), composer, 48,
        )
      }
      composer.p(false)
      composer.Z(-1556801952)
      // The rule list is drawn only in RULE mode. Its callback uses ControlPanelValueAction index
      // 12.
      if (mode == ruleMode) {
        val rules = activity.rules.value
        composer.Z(-1556795816)
        val rulesChanged = composer.h(activity)
        var rememberedRules = composer.N()
        if (rulesChanged || rememberedRules === empty) {
          rememberedRules = ControlPanelValueAction(activity, 12)
          composer.k0(rememberedRules)
        }
        val onRuleAction = rememberedRules as (Any?) -> Unit
        composer.p(false)
        ControlPanelSections.ruleList(rules, onRuleAction, composer, 0)
      }
      // p(false) pairs with the rule-list group. The two p(true) calls after it pair with the d0()
      // of the sections column and of the padded column. After them, only the box node's d0() is
      // still unmatched.
      composer.p(false)
      composer.p(true)
      composer.p(true)
      composer.Z(-1187101733)
      // The picker dialog is emitted only while showGlobalPolicyPicker is true, after the layout
      // columns, as a later child of the box.
      if (activity.showGlobalPolicyPicker.value) {
        var pickerTitle = b9.r_2.b(R.string.cp_global_policy, composer)
        val currentIndex = routingModeIndex.value
        val isRuleMode =
          (if (currentIndex >= 0 && currentIndex < modes.size) modes[currentIndex] else ruleMode) == ruleMode
        // Unlike viaProxy, this prefix does not require the options to be non-empty. An empty list
        // in RULE mode with the via-proxy flag still gets "PROXY · ".
        if (globalPolicyViaProxy.value && isRuleMode) {
          pickerTitle = "PROXY \u00b7 " + pickerTitle
        }
        val options = globalPolicyOptions.value
        composer.Z(-1187085631)
        val dismissChanged = composer.h(activity)
        var rememberedDismiss = composer.N()
        if (dismissChanged || rememberedDismiss === empty) {
          rememberedDismiss = ControlPanelAction(activity, 12)
          composer.k0(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.p(false)
        composer.Z(-1187082862)
        val clearChanged = composer.h(activity)
        var rememberedClear = composer.N()
        if (clearChanged || rememberedClear === empty) {
          rememberedClear = ControlPanelAction(activity, 13)
          composer.k0(rememberedClear)
        }
        val onClear = rememberedClear as () -> Unit
        composer.p(false)
        composer.Z(-1187080670)
        val selectChanged = composer.h(activity)
        var rememberedSelect = composer.N()
        if (selectChanged || rememberedSelect === empty) {
          rememberedSelect = ControlPanelValueAction(activity, 0)
          composer.k0(rememberedSelect)
        }
        val onSelect = rememberedSelect as (Any?) -> Unit
        composer.p(false)
        // The global picker uses ControlPanelAction indices 12 and 13 for dismiss and clear, and
        // ControlPanelValueAction index 0 for the selection.
        ControlPanelSections.pickerDialog(0, onDismiss, onClear, onSelect, pickerTitle, options, composer)
      }
      composer.p(false)
      val picker = activity.activePicker.value
      composer.Z(-1187073768)
      // The generic picker is independent of the global one. Both can be emitted in the same pass
      // if both conditions hold.
      if (picker != null) {
        val pickerTitle = picker.title
        val pickerOptions = picker.options
        composer.Z(-1644876613)
        val dismissChanged = composer.h(activity)
        var rememberedDismiss = composer.N()
        if (dismissChanged || rememberedDismiss === empty) {
          rememberedDismiss = ControlPanelAction(activity, 0)
          composer.k0(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.p(false)
        composer.Z(-1644873999)
        val clearChanged = composer.h(activity)
        var rememberedClear = composer.N()
        if (clearChanged || rememberedClear === empty) {
          rememberedClear = ControlPanelAction(activity, 1)
          composer.k0(rememberedClear)
        }
        val onClear = rememberedClear as () -> Unit
        composer.p(false)
        composer.Z(-1644871704)
        // ConfigurationsAction captures the picker itself, so the select callback is keyed on both
        // picker and activity. A new picker object leads to a new callback.
        val selectChanged = composer.h(picker) or composer.h(activity)
        var rememberedSelect = composer.N()
        if (selectChanged || rememberedSelect === empty) {
          rememberedSelect = ConfigurationsAction(picker, 19, activity)
          composer.k0(rememberedSelect)
        }
        val onSelect = rememberedSelect as (Any?) -> Unit
        composer.p(false)
        ControlPanelSections.pickerDialog(0, onDismiss, onClear, onSelect, pickerTitle, pickerOptions, composer)
      }
      composer.p(false)
      val detailForDialog = configDetail.value
      composer.Z(-1187052988)
      // The detail dialog needs two things: a non-null configDetail and showConfigDetailDialog
      // set. A set flag without detail shows nothing.
      if (detailForDialog != null) {
        composer.Z(-1187051770)
        if (activity.showConfigDetailDialog.value) {
          composer.Z(-1644855428)
          val dismissChanged = composer.h(activity)
          var rememberedDismiss = composer.N()
          if (dismissChanged || rememberedDismiss === empty) {
            rememberedDismiss = ControlPanelAction(activity, 2)
            composer.k0(rememberedDismiss)
          }
          val onDismiss = rememberedDismiss as () -> Unit
          composer.p(false)
          composer.Z(-1644852690)
          val applyChanged = composer.h(activity)
          var rememberedApply = composer.N()
          if (applyChanged || rememberedApply === empty) {
            rememberedApply = ControlPanelValueAction(activity, 2)
            composer.k0(rememberedApply)
          }
          val onApply = rememberedApply as (Any?) -> Unit
          composer.p(false)
          ControlPanelSections.configDetailDialog(detailForDialog, onDismiss, onApply, composer, 8)
        }
        composer.p(false)
      }
      composer.p(false)
      val reportForDialog = connectionReport.value
      composer.Z(-1187030536)
      // The report dialog needs both the flag and a report. The same report object is captured by
      // the confirm button content and by the text content.
      if (activity.showConnectionReportDialog.value && reportForDialog != null) {
        composer.Z(-1187018785)
        val dismissChanged = composer.h(activity)
        var rememberedDismiss = composer.N()
        if (dismissChanged || rememberedDismiss === empty) {
          rememberedDismiss = ControlPanelAction(activity, 3)
          composer.k0(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.p(false)
        // Arguments in order: dismiss callback, confirm slot, null, dismiss slot, title, text,
        // then defaults and the flag words 1772592, 0 and 16276. The confirm and license dialogs
        // below use the same layout.
        r0.t3_2.a(
          onDismiss, c1.k_2.d(-2107369459, DialogButtonContent(activity, 17, reportForDialog), composer), null,
          c1.k_2.d(294913227, ControlPanelButtonContent(activity, 0), composer),
          ControlPanelSingletons.reportDialogTitle,
          c1.k_2.d(-396630040, DialogTextContent(13, reportForDialog), composer), null, 0L, 0L, 0L, 0L, 0.0f,
          null, composer, 1772592, 0, 16276,
        )
      }
      composer.p(false)
      composer.Z(-1186951272)
      // The confirm dialog has fixed title and text from ControlPanelSingletons. Its two buttons
      // are ControlPanelButtonContent with indices 1 and 2.
      if (activity.showConfirmDialog.value) {
        composer.Z(-1186948771)
        val dismissChanged = composer.h(activity)
        var rememberedDismiss = composer.N()
        if (dismissChanged || rememberedDismiss === empty) {
          rememberedDismiss = ControlPanelAction(activity, 4)
          composer.k0(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.p(false)
        r0.t3_2.a(
          onDismiss, c1.k_2.d(-2049387186, ControlPanelButtonContent(activity, 1), composer), null,
          c1.k_2.d(352895500, ControlPanelButtonContent(activity, 2), composer),
          ControlPanelSingletons.confirmDialogTitle, ControlPanelSingletons.confirmDialogText, null, 0L, 0L, 0L,
          0L, 0.0f, null, composer, 1772592, 0, 16276,
        )
      }
      composer.p(false)
      val notice = activity.licenseNotice.value
      composer.Z(-1186909527)
      // The notice is passed to LicenseNoticeContent twice: index 0 for the confirm slot and 1 for
      // the text slot. The button in between is ControlPanelButtonContent index 3.
      if (notice != null) {
        composer.Z(-1644716485)
        val dismissChanged = composer.h(activity)
        var rememberedDismiss = composer.N()
        if (dismissChanged || rememberedDismiss === empty) {
          rememberedDismiss = ControlPanelAction(activity, 5)
          composer.k0(rememberedDismiss)
        }
        val onDismiss = rememberedDismiss as () -> Unit
        composer.p(false)
        r0.t3_2.a(
          onDismiss, c1.k_2.d(1284173541, LicenseNoticeContent(activity, notice, 0), composer), null,
          c1.k_2.d(-555382365, ControlPanelButtonContent(activity, 3), composer),
          ControlPanelSingletons.licenseDialogTitle,
          c1.k_2.d(980251072, LicenseNoticeContent(activity, notice, 1), composer), null, 0L, 0L, 0L, 0L, 0.0f,
          null, composer, 1772592, 0, 16276,
        )
      }
      composer.p(false)
      val messageState = activity.messageState
      composer.Z(-1186853582)
      val messageDismissChanged = composer.h(activity)
      var rememberedMessageDismiss = composer.N()
      if (messageDismissChanged || rememberedMessageDismiss === empty) {
        rememberedMessageDismiss = ControlPanelAction(activity, 6)
        composer.k0(rememberedMessageDismiss)
      }
      val onMessageDismiss = rememberedMessageDismiss as () -> Unit
      composer.p(false)
      // MessageHost.show is called on every pass with the activity's messageState. Whether
      // anything appears depends on that state, not on a condition here.
      MessageHost.show(messageState, onMessageDismiss, null, ControlPanelSingletons.messageHostContent, composer, 3072, 4)
      // This last p(true) pairs with the box node opened first, balancing the d0() calls of this
      // method.
      composer.p(true)
    }
    // Both the skipped and the drawn path return Unit.
    return Unit
  }

  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(p1: Any?, p2: Any?): Any? {
    // The fields are copied into locals once, so every branch below reads the same snapshot of
    // kind and the three values.
    val kind = this.kind
    val modifierCompanion = g1.o_2.a
    val empty = u0.l_2.a
    val stateA = this.stateA
    val stateB = this.stateB
    val owner = this.owner
    when (kind) {
      0 -> {
        // Confirm button of a text edit dialog, enabled once the text is not blank.
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val valueState = stateA as u0.v0_2<*>
        val onConfirm = owner as Function1<*, *>
        val textState = stateB as u0.v0_2<*>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          // Example: "" or "   " leaves the button disabled, while "a" enables it. A non-String
          // value in textState throws on this cast.
          val enabled = !(textState.value as String).isBlank()
          composer.Z(1225428332)
          // All three captured values are checked with f, so replacing any of them leads to a new
          // ConfirmEditAction.
          val invalid = composer.f(onConfirm) or composer.f(valueState) or composer.f(textState)
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            remembered = ConfirmEditAction(onConfirm, valueState, textState, 1)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, enabled, null, null, null, EditorSingletons.confirmText, composer, 805306368, 506)
        }
        return Unit
      }

      1 -> {
        // Rule editor fields: type selector plus a value field that depends on the type.
        val composer = p1 as u0.p_2
        if ((3 and (p2 as Number).toInt()) == 2 && composer.C()) {
          composer.T()
        } else {
          val horizontalArrangement = z.k_2.a
          val arrangement = z.h_2(8f)
          val typeState = stateA as u0.v0_2<*>
          val valueState = stateB as u0.v0_2<*>
          // owner must be an ArrayList of script entries. They are used only when the selected
          // type is SCRIPT.
          val scripts = owner as ArrayList<*>
          val columnPolicy = z.q_2.a(arrangement, g1.c_2.n, composer, 6)
          val keyHash = u0.b_2.r(composer)
          val locals = composer.l()
          val modifier = g1.a_2.c(modifierCompanion, composer)
          val nodeFactory = e2.j.b
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          u0.b_2.z(e2.j.f, columnPolicy, composer)
          u0.b_2.z(e2.j.e, locals, composer)
          val setKeyHash = e2.j.g
          if (composer.R || composer.N() != keyHash) {
            q.f0_2.v(keyHash, composer, keyHash, setKeyHash)
          }
          u0.b_2.z(e2.j.d, modifier, composer)
          val typeLabel = b9.r_2.b(R.string.ef_label_type, composer)
          val type = typeState.value as String
          val types = RuleOptions.types
          composer.Z(956023105)
          // RuleTypeSelectAction captures both states, so a change to either one leads to a new
          // callback.
          val typeChanged = composer.f(typeState) or composer.f(valueState)
          var rememberedType = composer.N()
          if (typeChanged || rememberedType === empty) {
            rememberedType = RuleTypeSelectAction(typeState, valueState, 1)
            composer.k0(rememberedType)
          }
          val onTypeSelect = rememberedType as (Any?) -> Unit
          composer.p(false)
          FormFields.selectField(typeLabel, type, types, null, onTypeSelect, composer, 0, 8)
          val selectedType = typeState.value as String
          // The value field depends on the type read after the selector. GEOIP gives a country
          // list, SCRIPT gives a script list or a notice, and every other type gives free text.
          if (selectedType == "GEOIP") {
            composer.Z(956029073)
            val countryLabel = b9.r_2.b(R.string.ef_label_country_code, composer)
            val value = valueState.value as String
            // A blank country code is shown as CN.
            val countryCode = if (value.isBlank()) "CN" else value
            val countryCodes = CountryCodes.codes
            composer.Z(956032806)
            var rememberedLabel = composer.N()
            // The option-label mapper depends on no input. It is created only when N() returns the
            // sentinel and then reused.
            if (rememberedLabel === empty) {
              rememberedLabel = UtilsAction(12)
              composer.k0(rememberedLabel)
            }
            val optionLabel = rememberedLabel as (Any?) -> Unit
            composer.p(false)
            composer.Z(956033878)
            val valueChanged = composer.f(valueState)
            var rememberedValue = composer.N()
            if (valueChanged || rememberedValue === empty) {
              // The three value callbacks differ only in their index (12, 13 or 14), and each one
              // writes to valueState.
              rememberedValue = StateUpdateAction(valueState, 12)
              composer.k0(rememberedValue)
            }
            val onValueSelect = rememberedValue as (Any?) -> Unit
            composer.p(false)
            FormFields.selectField(countryLabel, countryCode, countryCodes, optionLabel, onValueSelect, composer, 3072, 0)
            composer.p(false)
          } else if (selectedType == "SCRIPT") {
            composer.Z(956035757)
            // With no scripts, only a notice is shown in colour w at size 12, and valueState is
            // left unchanged.
            if (scripts.isEmpty()) {
              composer.Z(-427641182)
              x5_2.b(
                b9.r_2.b(R.string.ef_cr_no_scripts, composer), null, (composer.j(r0.b1_2.a) as r0.z0_2).w,
                a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058,
              )
              composer.p(false)
            } else {
              composer.Z(-427482896)
              val scriptLabel = b9.r_2.b(R.string.ef_label_script, composer)
              val value = valueState.value as String
              composer.Z(956044694)
              val valueChanged = composer.f(valueState)
              var rememberedValue = composer.N()
              if (valueChanged || rememberedValue === empty) {
                rememberedValue = StateUpdateAction(valueState, 13)
                composer.k0(rememberedValue)
              }
              val onValueSelect = rememberedValue as (Any?) -> Unit
              composer.p(false)
              FormFields.selectField(scriptLabel, value, scripts, null, onValueSelect, composer, 0, 8)
              composer.p(false)
            }
            composer.p(false)
          } else {
            composer.Z(956046901)
            val valueLabel = b9.r_2.b(R.string.ef_label_value, composer)
            val value = valueState.value as String
            composer.Z(956048854)
            val valueChanged = composer.f(valueState)
            var rememberedValue = composer.N()
            if (valueChanged || rememberedValue === empty) {
              rememberedValue = StateUpdateAction(valueState, 14)
              composer.k0(rememberedValue)
            }
            val onValueChange = rememberedValue as (Any?) -> Unit
            composer.p(false)
            // The plain text field gets false, null and 0 between the value and its change
            // callback. 28 is the last flag word.
            FormFields.textField(valueLabel, value, false, null, 0, onValueChange, composer, 0, 28)
            composer.p(false)
          }
          composer.p(true)
        }
        return Unit
      }

      2 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        // stateB must be a String and owner a Function1. The visibility state in stateA is cast
        // only inside the group.
        val selection = stateB as String
        val onSelect = owner as Function1<*, *>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          composer.Z(-86411386)
          val invalid = composer.f(onSelect) or composer.f(selection)
          val visibleState = stateA as u0.v0_2<*>
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            // TunnelAction with index 3 captures the callback, the selection and the visibility
            // state. The key covers only onSelect and selection.
            remembered = TunnelAction(onSelect, selection, visibleState, 3)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, false, null, null, null, SelectorSingletons.confirmText, composer, 805306368, 510)
        }
        return Unit
      }

      3 -> {
        // Tailscale node label: host name, else node name, else the given fallback.
        val composer = p1 as u0.p_2
        if ((3 and (p2 as Number).toInt()) == 2 && composer.C()) {
          composer.T()
        } else {
          val summary = owner as KLTailscaleNodeSummary
          var label = stateA as String
          val hostName = summary.getHostName()
          // Example: host "node-a" wins. A blank host with name "box" gives "box". If both are
          // blank, stateA is used unchanged.
          if (!hostName.isBlank()) {
            label = hostName
          } else {
            val name = summary.getName()
            if (!name.isBlank()) {
              label = name
            }
          }
          // The label is followed by stateB in parentheses. For example "box" and "x" give "box
          // (x)".
          x5_2.b(
            label + " (" + (stateB as String) + ")", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
            composer, 0, 0, 131070,
          )
        }
        return Unit
      }

      4 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val activity = owner as RuntimeDashboardActivity
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          // Prefer the live snapshot and fall back to the cached one.
          var snapshot = (stateA as u0.i2<*>).value as DashboardSnapshot?
          if (snapshot == null) {
            snapshot = (stateB as u0.i2<*>).value as DashboardSnapshot?
          }
          composer.Z(-1592956316)
          // The three value callbacks are DashboardValueAction indices 0, 1 and 2. The close
          // callback is ActivityAction 6. All are keyed on h(activity).
          val firstChanged = composer.h(activity)
          var rememberedFirst = composer.N()
          if (firstChanged || rememberedFirst === empty) {
            rememberedFirst = DashboardValueAction(activity, 0)
            composer.k0(rememberedFirst)
          }
          val firstAction = rememberedFirst as (Any?) -> Unit
          composer.p(false)
          composer.Z(-1592954372)
          val secondChanged = composer.h(activity)
          var rememberedSecond = composer.N()
          if (secondChanged || rememberedSecond === empty) {
            rememberedSecond = DashboardValueAction(activity, 1)
            composer.k0(rememberedSecond)
          }
          val secondAction = rememberedSecond as (Any?) -> Unit
          composer.p(false)
          composer.Z(-1592952480)
          val closeChanged = composer.h(activity)
          var rememberedClose = composer.N()
          if (closeChanged || rememberedClose === empty) {
            rememberedClose = ActivityAction(6, activity)
            composer.k0(rememberedClose)
          }
          val closeAction = rememberedClose as () -> Unit
          composer.p(false)
          composer.Z(-1592950462)
          val thirdChanged = composer.h(activity)
          var rememberedThird = composer.N()
          if (thirdChanged || rememberedThird === empty) {
            rememberedThird = DashboardValueAction(activity, 2)
            composer.k0(rememberedThird)
          }
          val thirdAction = rememberedThird as (Any?) -> Unit
          composer.p(false)
          // The snapshot can still be null if both sources are empty. DashboardScreen.content gets
          // it as it is.
          DashboardScreen.content(snapshot, firstAction, secondAction, closeAction, thirdAction, composer, 0)
        }
        return Unit
      }

      5 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val notice = stateB as LicenseNotice
        val context = owner as Context
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          composer.Z(-1792741141)
          // The context is checked with h and the notice with f. The visibility state is captured
          // but not part of the key.
          val invalid = composer.h(context) or composer.f(notice)
          val visibleState = stateA as u0.v0_2<*>
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            remembered = TunnelAction(context, notice, visibleState, 6)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, false, null, null, null, DashboardSingletons.confirmText, composer, 805306368, 510)
        }
        return Unit
      }

      6 -> {
        val composer = p1 as u0.p_2
        if ((3 and (p2 as Number).toInt()) == 2 && composer.C()) {
          composer.T()
        } else {
          val licenseTexts = owner as LicenseTexts
          val context = stateA as Context
          // key comes from the notice in stateB, while the context comes from stateA. This is the
          // reverse of kind 5, where the context was owner.
          val key = (stateB as LicenseNotice).key
          x5_2.b(
            licenseTexts.describe(context, key), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
            composer, 0, 0, 131070,
          )
        }
        return Unit
      }

      7 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val activity = stateB as DiagnosticsActivity
        val resultState = stateA as u0.v0_2<*>
        val model = owner as DiagnosticsModel
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          // The result can be null, for example before any run. It is passed on unchanged together
          // with the run callback.
          val result = resultState.value as DiagnosticsResult?
          composer.Z(1342768097)
          // All three captured values are checked, so a new model, activity or state leads to a
          // new TunnelAction with index 9.
          val invalid = composer.f(resultState) or composer.f(activity) or composer.f(model)
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            remembered = TunnelAction(resultState, activity, model, 9)
            composer.k0(remembered)
          }
          val runAction = remembered as () -> Unit
          composer.p(false)
          DiagnosticsScreen.content(model, result, runAction, composer, 0)
        }
        return Unit
      }

      8 -> {
        // Widget group chooser: a default entry followed by one button per group.
        val composer = p1 as u0.p_2
        if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          val horizontalArrangement = z.k_2.a
          val arrangement = z.h_2(8f)
          val onGroupSelect = owner as Function1<*, *>
          // groups must be an ArrayList of Strings. Each element is cast to String in the loop, so
          // a non-String element throws there.
          val groups = stateA as ArrayList<*>
          val currentGroup = stateB as String
          val columnPolicy = z.q_2.a(arrangement, g1.c_2.n, composer, 6)
          val keyHash = u0.b_2.r(composer)
          val locals = composer.l()
          val modifier = g1.a_2.c(modifierCompanion, composer)
          val nodeFactory = e2.j.b
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          u0.b_2.z(e2.j.f, columnPolicy, composer)
          u0.b_2.z(e2.j.e, locals, composer)
          val setKeyHash = e2.j.g
          if (composer.R || composer.N() != keyHash) {
            q.f0_2.v(keyHash, composer, keyHash, setKeyHash)
          }
          u0.b_2.z(e2.j.d, modifier, composer)
          x5_2.b(
            b9.r_2.b(R.string.set_widget_group_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
            false, 0, 0, null, composer, 0, 0, 131070,
          )
          composer.Z(-1069311704)
          // The default entry's callback captures only onGroupSelect, so it is keyed on that
          // alone.
          val selectChanged = composer.f(onGroupSelect)
          var rememberedDefault = composer.N()
          if (selectChanged || rememberedDefault === empty) {
            rememberedDefault = CallbackAction(onGroupSelect, 24)
            composer.k0(rememberedDefault)
          }
          val defaultAction = rememberedDefault as () -> Unit
          composer.p(false)
          // The default button's label is LabelContent(currentGroup, 7), so the current group name
          // can affect how the default entry looks.
          r0.t3_2.i(
            defaultAction, null, false, null, null, null,
            c1.k_2.d(-386900668, LabelContent(currentGroup, 7), composer), composer, 805306368, 510,
          )
          // With no groups, only the notice text follows the default button. The default entry
          // stays available.
          if (groups.isEmpty()) {
            composer.Z(1211295429)
            x5_2.b(
              b9.r_2.b(R.string.set_widget_group_empty, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
              false, 0, 0, null, composer, 0, 0, 131070,
            )
            composer.p(false)
          } else {
            composer.Z(1211408455)
            val size = groups.size
            var index = 0
            while (index < size) {
              val item = groups[index]
              index++
              val group = item as String
              // Every loop pass opens a group with the same key and closes it with p(false). The
              // callbacks are checked per item on f(onGroupSelect) and f(group).
              composer.Z(856693898)
              val groupChanged = composer.f(onGroupSelect) or composer.f(group)
              var rememberedGroup = composer.N()
              if (groupChanged || rememberedGroup === empty) {
                rememberedGroup = GroupSelectAction(group, 3, onGroupSelect)
                composer.k0(rememberedGroup)
              }
              val groupAction = rememberedGroup as () -> Unit
              composer.p(false)
              // Each group's label is TextContent(group, 7, currentGroup). The current group is
              // passed along with every entry's own name.
              r0.t3_2.i(
                groupAction, null, false, null, null, null,
                c1.k_2.d(-339758550, TextContent(group, 7, currentGroup), composer), composer, 805306368, 510,
              )
            }
            composer.p(false)
          }
          composer.p(true)
        }
        return Unit
      }

      9 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val onSubmit = owner as Function2<*, *, *>
        val textState = stateA as u0.v0_2<*>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          // Same blank test as kind 0, but on a CharSequence, so any text type in the state works.
          val enabled = !(textState.value as CharSequence).isBlank()
          composer.Z(1461286625)
          // Only f(onSubmit) is checked, although SubmitAction also captures both states.
          val submitChanged = composer.f(onSubmit)
          val secondState = stateB as u0.v0_2<*>
          var remembered = composer.N()
          if (submitChanged || remembered === empty) {
            remembered = SubmitAction(onSubmit, textState, secondState, 1)
            composer.k0(remembered)
          }
          val submitAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(submitAction, null, enabled, null, null, null, InputDialogSingletons.confirmText, composer, 805306368, 506)
        }
        return Unit
      }

      10 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val model = owner as EditorModel
        val firstState = stateA as u0.v0_2<*>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          composer.Z(686758283)
          // firstState is checked with f and the model with h. secondState is captured but not
          // part of the key.
          val invalid = composer.f(firstState) or composer.h(model)
          val secondState = stateB as u0.v0_2<*>
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            remembered = TunnelAction(model, secondState, firstState, 18)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, false, null, null, null, ProfileDialogSingletons.confirmText, composer, 805306368, 510)
        }
        return Unit
      }

      11 -> return controlPanelContent(p1, p2)

      12 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val secondState = stateB as u0.v0_2<*>
        val firstState = stateA as u0.v0_2<*>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          composer.Z(1992164458)
          // Both states are checked. ownerState, read from owner, is captured by StateResetAction
          // but not checked.
          val invalid = composer.f(firstState) or composer.f(secondState)
          val ownerState = owner as u0.v0_2<*>
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            remembered = StateResetAction(ownerState, secondState, firstState, 4)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, false, null, null, null, ResetDialogSingletons.confirmText, composer, 805306368, 510)
        }
        return Unit
      }

      13 -> {
        // Dialog buttons: a grant button while permission is missing, then a close button.
        val composer = p1 as u0.p_2
        if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          // The context is read from the Android composition local, not from the fields, so it
          // follows the current composition.
          val context = composer.j(AndroidCompositionLocals_androidKt.b) as Context
          val helper = stateB as PermissionHelper
          val onDismiss = owner as Function1<*, *>
          val dismissState = stateA as u0.v0_2<*>
          val columnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
          // Unlike the other nodes, this key hash comes from composer.S.hashCode() rather than
          // u0.b_2.r(composer).
          val keyHash = composer.S.hashCode()
          val locals = composer.l()
          val modifier = g1.a_2.c(modifierCompanion, composer)
          val nodeFactory = e2.j.b
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          u0.b_2.z(e2.j.f, columnPolicy, composer)
          u0.b_2.z(e2.j.e, locals, composer)
          val setKeyHash = e2.j.g
          if (composer.R || composer.N() != keyHash) {
            q.f0_2.v(keyHash, composer, keyHash, setKeyHash)
          }
          u0.b_2.z(e2.j.d, modifier, composer)
          composer.Z(1145101025)
          // isGranted() is evaluated on each pass of this body. Once it returns true, only the
          // close button remains.
          if (!helper.isGranted()) {
            composer.Z(1145102924)
            val grantChanged = composer.h(context) or composer.h(helper)
            var rememberedGrant = composer.N()
            if (grantChanged || rememberedGrant === empty) {
              // ContextAction with index 13 captures the context and the helper, so it is keyed on
              // both with h.
              rememberedGrant = ContextAction(context, 13, helper)
              composer.k0(rememberedGrant)
            }
            val grantAction = rememberedGrant as () -> Unit
            composer.p(false)
            r0.t3_2.i(grantAction, null, false, null, null, null, PermissionDialogSingletons.grantText, composer, 805306368, 510)
          }
          composer.p(false)
          composer.Z(1145112651)
          val closeChanged = composer.f(onDismiss) or composer.f(dismissState)
          var rememberedClose = composer.N()
          if (closeChanged || rememberedClose === empty) {
            // The close button is always emitted. DismissAction with index 6 captures onDismiss
            // and dismissState, and both are checked with f.
            rememberedClose = DismissAction(onDismiss, dismissState, 6)
            composer.k0(rememberedClose)
          }
          val closeAction = rememberedClose as () -> Unit
          composer.p(false)
          r0.t3_2.i(closeAction, null, false, null, null, null, PermissionDialogSingletons.closeText, composer, 805306368, 510)
          composer.p(true)
        }
        return Unit
      }

      14 -> {
        val composer = p1 as u0.p_2
        val changed = (p2 as Number).toInt()
        val script = stateB as ScriptEntry
        val onConfirm = owner as Function1<*, *>
        if ((changed and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          composer.Z(-1461049726)
          val invalid = composer.f(onConfirm) or composer.f(script)
          val visibleState = stateA as u0.v0_2<*>
          var remembered = composer.N()
          if (invalid || remembered === empty) {
            // TunnelAction with index 22 captures visibleState, onConfirm and script, but only
            // onConfirm and script are checked.
            remembered = TunnelAction(visibleState, onConfirm, script, 22)
            composer.k0(remembered)
          }
          val confirmAction = remembered as () -> Unit
          composer.p(false)
          r0.t3_2.i(confirmAction, null, false, null, null, null, ScriptSingletons.confirmText, composer, 805306368, 510)
        }
        return Unit
      }

      else -> {
        // Automation edit screen: header, optional pro banner, group settings and hint.
        val composer = p1 as u0.p_2
        if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
          composer.T()
        } else {
          val fillMaxSize = androidx.compose.foundation.layout.d.c
          val colorSchemeLocal = r0.b1_2.a
          val backgroundModifier = androidx.compose.foundation.a_2.b(
            fillMaxSize, (composer.j(colorSchemeLocal) as r0.z0_2).n, n1.d0_2.a,
          )
          // The fallback requires owner to be a ChuteAutomationEditActivity, stateB a u0.i2
          // holding a Boolean and stateA the group state. Any unknown kind reaches this branch.
          val activity = owner as ChuteAutomationEditActivity
          val proState = stateB as u0.i2<*>
          val groupState = stateA as u0.v0_2<*>
          val boxPolicy = z.o_2.d(g1.c_2.a, false)
          val boxKeyHash = u0.b_2.r(composer)
          val boxLocals = composer.l()
          val boxModifier = g1.a_2.c(backgroundModifier, composer)
          val nodeFactory = e2.j.b
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          val setMeasurePolicy = e2.j.f
          u0.b_2.z(setMeasurePolicy, boxPolicy, composer)
          val setLocals = e2.j.e
          u0.b_2.z(setLocals, boxLocals, composer)
          val setKeyHash = e2.j.g
          if (composer.R || composer.N() != boxKeyHash) {
            q.f0_2.v(boxKeyHash, composer, boxKeyHash, setKeyHash)
          }
          val setModifier = e2.j.d
          u0.b_2.z(setModifier, boxModifier, composer)
          // Unlike the control panel, only z.d.n is applied here, and the padding is 8 with a 0
          // second value. The column also becomes scrollable as a whole.
          val insetModifier = z.d.n(fillMaxSize)
          val horizontalPadding = 8f
          val scrollModifier = b9.w_2.c(
            androidx.compose.foundation.layout.c_2.l(insetModifier, horizontalPadding, 0.0f, 2),
            b9.w_2.b(composer), true,
          )
          val columnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
          val columnKeyHash = u0.b_2.r(composer)
          val columnLocals = composer.l()
          val columnModifier = g1.a_2.c(scrollModifier, composer)
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
          u0.b_2.z(setLocals, columnLocals, composer)
          if (composer.R || composer.N() != columnKeyHash) {
            q.f0_2.v(columnKeyHash, composer, columnKeyHash, setKeyHash)
          }
          u0.b_2.z(setModifier, columnModifier, composer)
          val rowBase = g1.o_2.a
          val headerModifier = androidx.compose.foundation.layout.d.e(
            androidx.compose.foundation.layout.d.c(rowBase, 1.0f), 56f,
          )
          val centerVertically = g1.c_2.l
          val rowPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
          val rowKeyHash = u0.b_2.r(composer)
          val rowLocals = composer.l()
          val rowModifier = g1.a_2.c(headerModifier, composer)
          composer.d0()
          if (composer.R) {
            composer.k(nodeFactory)
          } else {
            composer.n0()
          }
          u0.b_2.z(setMeasurePolicy, rowPolicy, composer)
          u0.b_2.z(setLocals, rowLocals, composer)
          if (composer.R || composer.N() != rowKeyHash) {
            q.f0_2.v(rowKeyHash, composer, rowKeyHash, setKeyHash)
          }
          u0.b_2.z(setModifier, rowModifier, composer)
          composer.Z(-1950062817)
          // This branch checks the activity with f, where the control panel used h.
          // AutomationEditAction index 0 is the back callback.
          val backChanged = composer.f(activity)
          var rememberedBack = composer.N()
          if (backChanged || rememberedBack === empty) {
            rememberedBack = AutomationEditAction(activity, 0)
            composer.k0(rememberedBack)
          }
          val onBack = rememberedBack as () -> Unit
          composer.p(false)
          r0.t3_2.f(onBack, null, false, null, AutomationSingletons.backIcon, composer, 196608)
          val title = b9.r_2.b(R.string.plugin_edit_title, composer)
          val titleColor = (composer.j(colorSchemeLocal) as r0.z0_2).o
          val titleSize = a7_2.f(24)
          val titleWeight = t2.k_2.f
          // The title gets 4 as the first padding value, plus the same colour o, size 24 and
          // weight as the control panel title.
          x5_2.b(
            title, androidx.compose.foundation.layout.c_2.n(rowBase, 4f, 0.0f, 0.0f, 0.0f, 14), titleColor,
            titleSize, titleWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199728, 0, 131024,
          )
          composer.p(true)
          val spacing = 12f
          z.d.d(androidx.compose.foundation.layout.d.e(rowBase, spacing), composer)
          composer.Z(1339275284)
          // The banner is shown only when the pro state holds false. A null value in proState
          // throws on the Boolean cast.
          if (!(proState.value as Boolean)) {
            // The message is lic_requires_pro formatted with the automation feature title as its
            // only argument.
            val proMessage = b9.r_2.c(
              R.string.lic_requires_pro,
              arrayOf<Any>(b9.r_2.b(R.string.lic_feature_automation_title, composer)), composer,
            )
            composer.Z(1339285897)
            val upgradeChanged = composer.f(activity)
            var rememberedUpgrade = composer.N()
            if (upgradeChanged || rememberedUpgrade === empty) {
              rememberedUpgrade = AutomationEditAction(activity, 1)
              composer.k0(rememberedUpgrade)
            }
            val onUpgrade = rememberedUpgrade as () -> Unit
            composer.p(false)
            LicenseBanner.proBanner(
              proMessage, onUpgrade, androidx.compose.foundation.layout.c_2.l(rowBase, horizontalPadding, 0.0f, 2),
              composer, 384, 0,
            )
            // A second 12 spacer follows the banner, so the group below keeps the same gap whether
            // or not the banner appears.
            z.d.d(androidx.compose.foundation.layout.d.e(rowBase, spacing), composer)
          }
          composer.p(false)
          // The group body is TextContent(activity, 15, groupState), so the group state is passed
          // through unchanged.
          SettingsGroup.group(
            b9.r_2.b(R.string.plugin_edit_group, composer), null,
            c1.k_2.d(-1561657427, TextContent(activity, 15, groupState), composer), composer, 384, 2,
          )
          val hint = b9.r_2.b(R.string.plugin_edit_hint, composer)
          val hintColor = (composer.j(colorSchemeLocal) as r0.z0_2).s
          val hintSize = a7_2.f(12)
          // The hint uses colour s and size 12, with the same 8 padding as the banner.
          x5_2.b(
            hint, androidx.compose.foundation.layout.c_2.l(rowBase, horizontalPadding, 0.0f, 2), hintColor,
            hintSize, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3120, 0, 131056,
          )
          composer.p(true)
          composer.p(true)
        }
        // Returns Unit whether or not the body ran, like every other branch.
        return Unit
      }
    }
  }
}
