package app.editor

/** How a group member's name resolves: a plain policy, another group, or the global choice "PROXY". */
enum class PolicyResolutionKind { PLAIN, GROUP, GLOBAL_CHOICE }
