package integrity

/** What the signing-certificate check found: as pinned, repackaged, or not checkable. */
enum class ApkIntegrity { OK, REPACKAGED, UNVERIFIED }
