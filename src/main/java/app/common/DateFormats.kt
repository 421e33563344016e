package app.common

import java.text.DateFormat

/**
 * The date format shown to the user, e.g. "Jan 5, 2020" in US English.
 */
fun createDisplayDateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
