package com.CalreZa.KLNEKit.Configurations

import java.time.format.DateTimeFormatter

/**
 * Fourteen fixed-width digits with no separators or zone, so stamps sort as text in time order.
 */
val LOG_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
