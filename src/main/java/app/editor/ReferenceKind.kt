package app.editor

/** Where a [ConfigReference] found a name: the section or field that names it. */
enum class ReferenceKind { Group, Rule, Policy, ProxyProvider, RuleProvider, GlobalUnderlying, Dns, Host }
