package app.upload

/** The keys of the upload page's messages (UploadMessages.MESSAGES). */
enum class DNSRecordCallback { UPLOADED, NOT_FOUND, UPLOAD_FAILED, MISSING_BOUNDARY, NO_FILE, BACK }
