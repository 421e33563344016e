package units

enum class ActivityType {
    Climb {
        override fun getDomain(): String = "climbsite.example"
        override fun getBaseUrl(): String = "https://www.climbsite.example"
        override fun getDisplayName(): String = "ClimbSite.example"
    },

    Hike {
        override fun getDomain(): String = "hikesite.example"
        override fun getBaseUrl(): String = "https://www.hikesite.example"
        override fun getDisplayName(): String = "HikeSite.example"
    },

    Bike {
        override fun getDomain(): String = "bikesite.example"
        override fun getBaseUrl(): String = "https://www.bikesite.example"
        override fun getDisplayName(): String = "BikeSite.example"
    },

    Run {
        override fun getDomain(): String = "runsite.example"
        override fun getBaseUrl(): String = "https://www.runsite.example"
        override fun getDisplayName(): String = "RunSite.example"
    },

    Ski {
        override fun getDomain(): String = "skisite.example"
        override fun getBaseUrl(): String = "https://www.skisite.example"
        override fun getDisplayName(): String = "SkiSite.example"
    };

    /**
     * Every constant must override all three functions, so a new constant that leaves any of them
     * out will not compile.
     */
    abstract fun getDomain(): String
    abstract fun getDisplayName(): String
    abstract fun getBaseUrl(): String
}
