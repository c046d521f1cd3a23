package com.CalreZa.KLNEKit.Manager

/**
 * Logs only when this level's priority is at or below fileLogLevel's priority and logSection is
 * not KLLogSection.None's mask. Otherwise it returns before getLog runs, so building the message
 * costs nothing when filtered out.
 */
fun KLLogDeveloper(getLog: () -> String) {
    val level = KLLogLevel.Developer
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    // getLog is passed on still unevaluated; when it runs is left to logFromCaller.
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogDeveloping(getLog: () -> String) {
    val level = KLLogLevel.Developing
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogVerbose(getLog: () -> String) {
    val level = KLLogLevel.Verbose
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogWarning(getLog: () -> String) {
    val level = KLLogLevel.Warning
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogInfo(getLog: () -> String) {
    val level = KLLogLevel.Info
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogNotify(getLog: () -> String) {
    val level = KLLogLevel.Notify
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

/**
 * Fatal passes through the same filter, so it is also dropped when logSection equals None's mask.
 */
fun KLLogFatal(getLog: () -> String) {
    val level = KLLogLevel.Fatal
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

/**
 * This variant is section-aware: shouldLog decides, given the section, which defaults to None.
 * getLog runs only once that check passes, and log receives the finished string.
 */
fun KLLogDeveloperFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Developer
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogDevelopingFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Developing
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogVerboseFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Verbose
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogWarningFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Warning
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogInfoFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Info
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogNotifyFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Notify
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogFatalFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Fatal
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}
