package app.dashboard

/** The level tags a log line may carry in brackets after its timestamp; [label] is the text between them. */
enum class LogTag(val label: String) {
    Error("Error"), Warning("Warning"), Queue("Queue"), Sched("Sched"), Cleanup("Cleanup"), Cache("Cache"), DNS("DNS"),
    Unknown(""),
}

/** The log panel's severity filter. */
enum class FilterOption { All, Error, Warning, Info, Debug }
