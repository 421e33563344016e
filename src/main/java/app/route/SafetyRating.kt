package app.route

enum class SafetyRating(val resourceId: Int) {
    // Fully qualified because the entry R would shadow the resource class
    NA(com.raltaren.android.R.id.rating_na),
    PG13(com.raltaren.android.R.id.rating_pg),
    R(com.raltaren.android.R.id.rating_r),
    X(com.raltaren.android.R.id.rating_x);

    companion object {
        /**
         * Returns null when no entry matches resId; if two shared an id, the first declared wins.
         */
        fun fromResourceId(resId: Int): SafetyRating? {
            for (rating in values()) {
                if (rating.resourceId == resId) {
                    return rating
                }
            }

            return null
        }
    }
}
