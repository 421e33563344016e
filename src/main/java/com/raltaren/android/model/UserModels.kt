package com.raltaren.android.model

fun Route.toUserRoute(): UserRoute = UserRoute().also { userRoute ->
    userRoute.id = id
    // 0 when the route has no package.
    userRoute.packageId = packageRef?.id ?: 0
    userRoute.title = title
    userRoute.type = type
    userRoute.numPitches = numPitches
    userRoute.ratingValue = averageRating
    userRoute.grade = gradeDescription
    userRoute.difficultyIndex = difficultyIndex
    userRoute.tickCount = tickCount
    userRoute.photoCount = photoCount
    userRoute.favoriteCount = favoriteCount
    userRoute.priority = priority
    userRoute.height = height
    userRoute.order = order
    userRoute.ratingCount = ratingCount
    userRoute.summary = summary
    // Commas inside titles become &#44; so the joined list still splits on commas. Titles "A, B"
    // and "C" give "A&#44; B,C".
    userRoute.parents = ancestors.map { it.title.replace(",", "&#44;") }.joinToString(",")
    // Same ancestor order as parents, and ids need no escaping.
    userRoute.parentIds = ancestors.map { it.id.toString() }.joinToString(",")
}
