package jobs

/**
 * The app's background jobs; the tag names the job to android-job.
 */
enum class JobType(val tag: String) {
    PackageSync("package_sync")
}
