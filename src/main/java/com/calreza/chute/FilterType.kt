package com.calreza.chute

/** The app list's filter: every app, the user's apps (no system apps), or the system apps only. */
enum class FilterType { ALL, USER, SYSTEM }
