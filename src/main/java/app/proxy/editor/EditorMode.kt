package app.proxy.editor

import com.calreza.chute.R

/**
 * The pages of the structured configuration editor: the overview (Main), the section pages, the
 * entry lists and the forms that edit one entry of a list. titleRes is the top bar's title.
 */
enum class EditorMode(val titleRes: Int) {
    Main(R.string.cfg_edit_structured),
    General(R.string.el_screen_general),
    AuthList(R.string.el_screen_proxy_authentication),
    AuthForm(R.string.el_screen_proxy_authentication),
    ExternalController(R.string.el_screen_external_controller),
    Advanced(R.string.el_screen_advanced),
    Dns(R.string.el_screen_dns),
    HostList(R.string.el_screen_host_dns),
    HostForm(R.string.el_screen_host_dns),
    PolicyList(R.string.el_screen_policy),
    PolicyForm(R.string.el_screen_policy),
    PolicyGroupList(R.string.el_screen_policy_group),
    PolicyGroupForm(R.string.el_screen_policy_group),
    ProxyProviderList(R.string.el_screen_proxy_provider),
    ProxyProviderForm(R.string.el_screen_proxy_provider),
    RuleList(R.string.el_screen_rule),
    RuleForm(R.string.el_screen_rule),
    CompoundRuleForm(R.string.el_screen_rule),
    RuleProviderList(R.string.el_screen_rule_provider),
    RuleProviderForm(R.string.el_screen_rule_provider),
    UrlRewriteList(R.string.el_screen_url_rewrite),
    UrlRewriteForm(R.string.el_screen_url_rewrite),
    HeaderRewriteList(R.string.el_screen_http_header),
    HeaderRewriteForm(R.string.el_screen_http_header),
    MockList(R.string.el_screen_mock),
    MockForm(R.string.el_screen_mock),
    BodyRewriteList(R.string.el_screen_body_rewrite),
    BodyRewriteForm(R.string.el_screen_body_rewrite),
    ScriptList(R.string.el_screen_script),
    ScriptForm(R.string.el_screen_script),
    ModuleList(R.string.el_screen_module),
    ModuleForm(R.string.el_screen_module),
    Mitm(R.string.el_screen_mitm),
    Ca(R.string.el_screen_configure_ca),
    Dump(R.string.el_screen_dump_configuration),
    Tailscale(R.string.el_screen_tailscale),
    TailscaleNodes(R.string.el_screen_tailscale),
    WireGuard(R.string.el_screen_wireguard),
    SSIDSuspendList(R.string.el_screen_ssid_suspend),
    SSIDSuspendForm(R.string.el_screen_ssid_suspend);

    companion object {
        // Pages that edit one entry: the top bar's Done applies the form, and leaving an edited
        // form asks first.
        val formModes = setOf(
            AuthForm, HostForm, PolicyForm, PolicyGroupForm, ProxyProviderForm, RuleForm, CompoundRuleForm,
            RuleProviderForm, UrlRewriteForm, HeaderRewriteForm, MockForm, BodyRewriteForm, ScriptForm,
            ModuleForm, SSIDSuspendForm,
        )
        val subEditorModes = formModes

        // Pages whose features need the licence: they carry a note while the app is unlicensed.
        val rewriteModes = setOf(
            UrlRewriteList, UrlRewriteForm, HeaderRewriteList, HeaderRewriteForm, MockList, MockForm,
            BodyRewriteList, BodyRewriteForm,
        )
        val scriptModes = setOf(ScriptList, ScriptForm)
        val mitmModes = setOf(Mitm, Ca)
    }
}
