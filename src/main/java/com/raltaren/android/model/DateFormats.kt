package com.raltaren.android.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The date of a tick whose date text can't be parsed.
 */
val defaultDate: Date = Date(0)

/**
 * The format of tick date strings ("2024-05-31"), as the server sends and expects them.
 */
fun createDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own.
 */
val dateFormatHolder: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { createDateFormat() }
