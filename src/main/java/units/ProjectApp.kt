/*
 * Lists six apps. Each one has an appName passed to its constructor and overrides a function that
 * returns its Play Store details link. In every case shown, appName matches the constant's name,
 * but it is a separate value, so renaming a constant does not change it.
 */
package units

enum class ProjectApp(val appName: String) {
    MTBProject("MTBProject") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.bikeapp"
    },
    HikingProject("HikingProject") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.hikeapp"
    },
    TrailRunProject("TrailRunProject") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.runapp"
    },
    PowderProject("PowderProject") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.skiapp"
    },
    RaltaRen("RaltaRen") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.climbapp"
    },
    NationalParks("NationalParks") {
        override fun getPlayStoreUrl(): String = "https://play.google.com/store/apps/details?id=com.example.parksapp"
    };

    /**
     * Abstract, so every constant must supply its own link.
     */
    abstract fun getPlayStoreUrl(): String
}
