package app.ui2

/** Kind of a transient notice: a running task, a success, a failure or plain information. */
enum class NoticeType { LOADING, SUCCESS, FAIL, INFO }
