@file:JvmName("KLYAMLParserKt")

package com.CalreZa.KLNEKit.Configurations.Import

import com.fasterxml.jackson.databind.deser.std.f_2
import defaults.DefaultLoaderSetting
import yaml.YamlLoader

/**
 * Creates a [YamlLoader] with the alias and code-point limits from [limits].
 */
fun klYamlLoader(limits: KLYAMLLimits = KLYAMLLimits.Import): YamlLoader {
    val yaml = f_2()
    // Defaults first, then the limits of the given profile
    yaml.a = 50
    yaml.b = 3145728
    yaml.c = DefaultLoaderSetting(6)
    // These overwrite the two defaults written above; only the DefaultLoaderSetting keeps the
    // value set here.
    yaml.a = limits.maxAliasesForCollections
    yaml.b = limits.codePointLimit
    return YamlLoader(yaml)
}
