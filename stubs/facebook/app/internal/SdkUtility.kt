// Stand-in for the Facebook SDK's internal Utility written for this project: data processing is
// restricted only under Limited Data Use, which the stand-in SDK offers no way to set.
package app.internal

object SdkUtility {
    fun isReportingDisabled(): Boolean = false
}
