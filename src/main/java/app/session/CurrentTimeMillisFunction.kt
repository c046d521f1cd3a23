package app.session

/** Wall-clock time source handed around as a function value. */
val currentTimeMillisFunction: () -> Long = System::currentTimeMillis
