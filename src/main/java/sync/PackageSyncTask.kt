/*
 * Installs, updates or removes one package, whose id is given, from the main realm, using the
 * package record held in the package realm. sync reads that record, asks InstallInfo which case
 * applies and reports progress and the outcome to the listener. The download step streams the
 * gzipped package to a temporary file and fills the first third of the progress. install then
 * reads chunks from that file into the main realm inside one transaction, which fills the other
 * two thirds. removePackageData unlinks records from the package reference, and updateState writes
 * the download and package states in their own transaction on the realm it is given.
 */
package sync

import app.api.HttpMethod
import app.sync.EntityType
import app.sync.JsonModelParser
import app.core.RealmProvider
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import logging.Logger
import com.raltaren.android.App
import com.raltaren.android.AppServices
import com.raltaren.android.model.AccessNote
import com.raltaren.android.model.Area
import com.raltaren.android.model.Comment
import com.raltaren.android.model.Image
import com.raltaren.android.model.MpUser
import com.raltaren.android.model.Package
import com.raltaren.android.model.PackageRef
import com.raltaren.android.model.Route
import com.raltaren.android.model.Tick
import com.raltaren.android.model.Trail
import com.raltaren.android.model.joinedAreaIds
import com.raltaren.android.model.toPackageRef
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import net.daldetra.aputils.packagesync.PackageDownloadException
import net.daldetra.aputils.packagesync.PackageNotFoundException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import units.PackageReader
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState

/**
 * Each task is identified only by packageId. Two tasks for the same package are therefore equal
 * and hash alike, so any hash-based collection of tasks holds at most one per package.
 */
class PackageSyncTask(
    val packageId: Int, doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {
    /**
     * Any object that is not a PackageSyncTask gives null here, and null never equals an Int, so
     * the result is false.
     */
    override fun equals(other: Any?): Boolean {
        val otherTask = other as? PackageSyncTask
        return otherTask?.packageId == this.packageId
    }

    /**
     * Returns the id itself, which agrees with equals because equality depends only on packageId.
     */
    override fun hashCode(): Int {
        return packageId
    }

    override fun call(): TaskResult {
        return sync()
    }

    /**
     * Runs the whole sync and returns a result that carries the first recorded error, if any. Once
     * the try block is entered, the finally block resets the package state, deletes the download,
     * closes the package realm, notifies the listener and releases the latch.
     */
    fun sync(): TaskResult {
        var file: File? = null
        val packageRealm = RealmProvider.openPackageRealm(AppServices)
        val taskResult = TaskResult(this)
        // Defaults to Selected. A successful install or update ends as Selected with a null
        // download state, and updateState then stamps the install date.
        var finalPackageState: PackageState? = PackageState.Selected
        // Stays null on success, which clears the download state. It becomes Errored only when the
        // task recorded an error.
        var finalDownloadState: DownloadState? = null
        try {
            val pkg = packageRealm.where(Package::class.java)
                .equalTo("id", packageId)
                .findFirst()

            if (pkg == null) {
                // The exception is caught below and recorded. The finally block then finds no
                // package and skips the state update.
                throw PackageNotFoundException()
            }

            val pkgTitle = pkg.title
            val state = InstallInfo.packageStateOf(pkg)
            val status = InstallInfo.downloadStateOf(pkg)
            val installDate = pkg.installDate
            Logger.debug("Sync for packageRef $pkgTitle: state = $state, status = $status, install date=$installDate")

            // The package's route count is stored as the task weight before the listener hears
            // that the task has started.
            weight = pkg.numRoutes
            listener.onTaskStarted(this)
            setProgress(0f)

            // Check for fresh install or update of existing package
            if (InstallInfo.needsInstall(pkg)) {
                // The package is marked Installing before the download starts, so the in-progress
                // state is already visible while bytes arrive.
                updateState(packageRealm, null, DownloadState.Installing)
                file = download(pkg)
                install(packageRealm, FileInputStream(file))
            } else if (InstallInfo.needsUpdate(pkg)) {
                updateState(packageRealm, null, DownloadState.Updating)
                file = download(pkg)
                // Old data is unlinked only after the new file has downloaded, so a failed
                // download leaves the installed data in place. Passing false keeps images and
                // ticks linked to the package.
                removePackageData(false)
                install(packageRealm, FileInputStream(file))
            // Check if user selected package for deletion
            } else if (InstallInfo.needsRemoval(pkg)) {
                // Removal ends as Available, which makes updateState clear the install date.
                finalPackageState = PackageState.Available
                updateState(packageRealm, null, DownloadState.Removing)
                removePackageData(true)
            } else {
                // Nothing is changed here. The finally block still writes Selected with a null
                // download state, which sets a new install date.
                val pkgStateAfterSync = InstallInfo.packageStateOf(pkg)
                val downloadStateAfterSync = InstallInfo.downloadStateOf(pkg)
                val finalInstallDate = pkg.installDate
                Logger.warn("Syncing with packageRef that doesn't need install/update/delete state=$pkgStateAfterSync,status=$downloadStateAfterSync, install date=$finalInstallDate")
            }
        } catch (e: Exception) {
            taskResult.setError(e)
            Logger.error(e, "Error Syncing Package")
        } finally {
            // Error checking, reset in progress flag
            try {
                // The package is looked up again here, because the earlier reference belongs to
                // the try block. This also runs when no case matched or when the task failed.
                val pkg = packageRealm.where(Package::class.java)
                    .equalTo("id", packageId)
                    .findFirst()
                if (pkg != null) {
                    if (taskResult.error != null) {
                        // On error the package keeps its current state and only gains Errored. For
                        // example, a failed removal stays in its pre-removal state instead of
                        // becoming Available.
                        finalDownloadState = DownloadState.Errored
                    }
                    updateState(
                        packageRealm,
                        if (finalDownloadState == DownloadState.Errored) InstallInfo.packageStateOf(
                            pkg
                        ) else finalPackageState,
                        finalDownloadState
                    )
                }
            } catch (e: Exception) {
                taskResult.setError(e)
            }
            // Remove the temporary download
            file?.let {
                try {
                    it.delete()
                } catch (e: Exception) {
                    taskResult.setError(e)
                }
            }
            try {
                packageRealm.close()
            } catch (e: Exception) {
                taskResult.setError(e)
            }

            // The error is copied to the task first, then the listener is told, and the latch is
            // counted down last. Anything waiting on the latch therefore sees the finished state.
            setError(taskResult.error)
            listener.onTaskEnded(this, taskResult.error)
            doneSignal.countDown()
        }

        return taskResult
    }

    @Throws(IOException::class, PackageDownloadException::class)
    fun download(pkg: Package): File {
        val config = AppServices.createApi()
        val response = config.callSync(
            "getPackageData",
            HttpMethod.Get,
            mapOf("id" to "" + packageId)
        )

        if (!response.isSuccessful) {
            // The body is closed unread, so the connection is released.
            response.body?.close()
            throw PackageDownloadException("Unexpected response ${response.message} from ${config.getApiHost()}")
        }
        // Download progress is bytes read divided by the response length. An unknown length (-1)
        // counts as 0, which shows the whole download share at once.
        val contentLength = response.body?.contentLength()?.coerceAtLeast(0) ?: 0L

        val context = App.sharedApp
        // The file name starts with the package id followed by _tmp. Each call creates a new,
        // uniquely named file.
        val tmp = File.createTempFile("${pkg.id}_tmp", "download", context.cacheDir)
        try {
            Logger.debug("Downloading to $tmp")
            val inputStream = response.body?.byteStream()?.buffered()
                ?: throw PackageDownloadException("Response body null")
            var progressTotal = 0L
            // The download is given a weight of .33 and install a weight of 0.66, so together they
            // cover the task's progress.
            val stageWeight = .33f
            inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val data = ByteArray(1024)
                    var count: Int
                    // count receives the number of bytes read, and the loop ends when read returns
                    // -1 at end of stream.
                    while (input.read(data).also { count = it } != -1) {
                        progressTotal += count
                        // With 512 KB read out of a 2 MB body, progress is 0.25.
                        val progress = progressTotal.toFloat() / contentLength
                        output.write(data, 0, count)
                        advance("PackageDownload", progress, stageWeight)

                    }
                }
            }
            // This reports the full download share even when the running ratio never reached 1,
            // such as with a 0 length.
            advance("PackageDownload", 1f, stageWeight)
            return tmp
        } catch (e: Exception) {
            // A failed download never reaches sync, so its partial file is deleted here.
            tmp.delete()
            throw e
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun install(packageRealm: Realm, inputStream: FileInputStream) {
        val startTime = System.currentTimeMillis()
        var installError: Throwable? = null
        val mainRealm = RealmProvider.openMainRealm(AppServices)
        val pkg = packageRealm.where(Package::class.java)
            .equalTo("id", packageId)
            .findFirst()
            ?: throw IllegalArgumentException("Unable to find packageRef with id $packageId")
        val packageRef = pkg.toPackageRef()

        Logger.debug("Installing ${pkg.title}")
        try {
            mainRealm.beginTransaction()
            BufferedInputStream(GZIPInputStream(inputStream)).use { bis ->
                val reader = PackageReader(bis)
                var count = 0
                var totalLines = 0L

                while (true) {
                    val chunk = reader.readChunk()
                    if (chunk == null) {
                        Logger.debug("Chunk null, breaking after $count of $totalLines")
                        break
                    }
                    // Each entity chunk holds a JSON object. The platform default charset turns
                    // its bytes into a string.
                    val jsonString = String(chunk.data)
                    val json = JSONObject(jsonString)
                    when (chunk.type) {
                        EntityType.Package.value -> {
                            // The header supplies the line count that the install progress is
                            // measured against. Until it arrives, no install progress is reported.
                            totalLines = JsonModelParser.parsePackageHeader(json).numLines
                        }
                        EntityType.Route.value -> {
                            val route = JsonModelParser.parseRoute(json, packageRef)
                            // A parent area is found only if it already exists in the main realm
                            // or was written earlier in this transaction. Otherwise the area is
                            // set to null.
                            val parentArea = mainRealm.where(Area::class.java)
                                .equalTo("id", route.parentId)
                                .findFirst()
                            route.area = parentArea
                            route.parentIds = route.joinedAreaIds

                            val img = route.primaryImage
                            img?.tmpUserId?.let {
                                img.owner = (
                                    mainRealm.where(MpUser::class.java).equalTo("id", it)
                                        .findFirst()
                                )
                            }
                            if (route.accessNoteIds.size > 0) {
                                route.accessNotes.addAll(
                                    mainRealm.where(AccessNote::class.java)
                                        .`in`("id", route.accessNoteIds.toTypedArray()).findAll()
                                )
                            }

                            // optInt returns 0 when the key is absent, so 0 means there is no
                            // author.
                            json.optInt("userId").takeIf { it != 0 }?.let {
                                route.author = (
                                    mainRealm.where(MpUser::class.java).equalTo("id", it)
                                        .findFirst()
                                )
                            }

                            // A route entity is always followed by two more chunks, a thumbnail
                            // and a JSON array of comments. Reading both here keeps the next loop
                            // pass on an entity chunk.
                            reader.readChunk()?.data?.let { route.thumbnail = it }
                            reader.readChunk()?.let { commentChunk ->
                                JSONArray(String(commentChunk.data)).let { comments ->
                                    for (i in 0..comments.length() - 1) {
                                        val commentJson = comments.getJSONObject(i)
                                        val comment =
                                            JsonModelParser.parseComment(commentJson, packageRef)
                                        // getInt throws when userId is missing. That aborts the
                                        // whole install and cancels the transaction.
                                        val commentUserId = commentJson.getInt("userId")
                                        comment.user = (
                                            mainRealm.where(MpUser::class.java)
                                                .equalTo("id", commentUserId)
                                                .findFirst()
                                        )
                                        route.comments.add(comment)
                                    }
                                }
                            }

                            val currentRoute = mainRealm.where(Route::class.java)
                                .equalTo("id", route.id)
                                .findFirst()
                            // When the route already exists, its stored dates, thumbnail and ticks
                            // replace the parsed ones. The stored thumbnail even overrides the one
                            // just read.
                            currentRoute?.let {
                                route.createdDate = it.createdDate
                                route.lastUpdated = it.lastUpdated
                                route.thumbnail = it.thumbnail
                                route.lastAccessed = it.lastAccessed
                                route.ticks = it.ticks
                            }
                            // The route is inserted or updated by primary key, replacing the
                            // stored copy of the route.
                            mainRealm.copyToRealmOrUpdate(route)
                        }
                        EntityType.Area.value -> {
                            // Areas follow the same steps as routes: the parent link, access
                            // notes, owner, the two trailing chunks and the fields kept from an
                            // existing copy.
                            val area = JsonModelParser.parseArea(json, packageRef)
                            val parentArea = mainRealm.where(Area::class.java)
                                .equalTo("id", area.parentId)
                                .findFirst()
                            area.parentArea = parentArea
                            area.parentIds = area.joinedAreaIds

                            if (area.accessNoteIds.size > 0) {
                                area.accessNotes.addAll(
                                    mainRealm.where(AccessNote::class.java)
                                        .`in`("id", area.accessNoteIds.toTypedArray()).findAll()
                                )
                            }

                            json.optInt("userId").takeIf { it != 0 }?.let {
                                area.owner = (
                                    mainRealm.where(MpUser::class.java).equalTo("id", it)
                                        .findFirst()
                                )
                            }

                            reader.readChunk()?.data?.let { area.thumbnail = it }
                            reader.readChunk()?.let { commentChunk ->
                                JSONArray(String(commentChunk.data)).let { comments ->
                                    for (i in 0..comments.length() - 1) {
                                        val commentJson = comments.getJSONObject(i)
                                        val comment =
                                            JsonModelParser.parseComment(commentJson, packageRef)
                                        val commentUserId = commentJson.getInt("userId")
                                        comment.user = (
                                            mainRealm.where(MpUser::class.java)
                                                .equalTo("id", commentUserId)
                                                .findFirst()
                                        )
                                        area.comments.add(comment)
                                    }
                                }
                            }

                            val currentArea = mainRealm.where(Area::class.java)
                                .equalTo("id", area.id)
                                .findFirst()
                            currentArea?.let {
                                area.createdDate = it.createdDate
                                area.updatedAt = it.updatedAt
                                area.thumbnail = it.thumbnail
                            }

                            // The classics JSON is stored as the bytes of its string form.
                            area.classicsJson?.let { classics ->
                                area.classics = classics.toString().toByteArray()
                            }
                            mainRealm.copyToRealmOrUpdate(area)

                        }
                        EntityType.Alert.value -> {
                            // Alert chunks are stored as access notes. Routes and areas can link
                            // only to notes that were written before them.
                            mainRealm.copyToRealmOrUpdate(
                                JsonModelParser.parseAccessNote(
                                    json,
                                    packageRef
                                )
                            )
                        }
                        EntityType.User.value -> {
                            mainRealm.copyToRealmOrUpdate(JsonModelParser.parseUser(json))
                        }
                        EntityType.Trail.value -> {
                            mainRealm.copyToRealmOrUpdate(
                                JsonModelParser.parseTrail(
                                    json,
                                    packageRef
                                )
                            )
                        }
                        else -> {
                            // An unknown type is logged and skipped, but it still counts toward
                            // progress.
                            Logger.warn("Unknown line type ${chunk.type} in package ${pkg.title}")
                        }
                    }

                    count++
                    if (totalLines > 0) {
                        // count counts only the chunks read at the top of the loop, not the
                        // thumbnail and comment chunks. With totalLines = 100, the 51st chunk
                        // reports (51 - 1) / 100 = 0.5.
                        val progress = (count - 1).toFloat() / totalLines
                        advance("PackageInstall", progress, 0.66f)
                    }
                }
            }

            mainRealm.commitTransaction()
        } catch (ex: Throwable) {
            // Catching Throwable means the transaction and realm below are cleaned up before any
            // failure propagates.
            installError = ex
        }

        // The transaction is still open only if commit was not reached.
        if (mainRealm.isInTransaction) {
            mainRealm.cancelTransaction()
        }

        mainRealm.close()
        Logger.debug("Install for $packageId took ${(System.currentTimeMillis() - startTime) / 1000f} seconds")
        // The stored failure is rethrown only after the realm has been closed.
        installError?.let { throw it }
    }

    /**
     * Unlinks every record tied to this package's PackageRef by setting its packageRef to null.
     * The records themselves stay in the realm. If there is no PackageRef, nothing happens.
     * wipeUserData also unlinks images and ticks.
     */
    fun removePackageData(wipeUserData: Boolean) {
        val realm = RealmProvider.openMainRealm(
            AppServices
        )
        try {
            realm.where(PackageRef::class.java)
                .equalTo("id", packageId)
                .findFirst()
                ?.let { pRef ->
                    Logger.debug("Removing ${pRef.id}")

                    realm.beginTransaction()

                    try {
                        // Each query is copied to a list before it is changed. Clearing packageRef
                        // removes records from the live query, so the copy is what gets iterated.
                        realm.where(Route::class.java).equalTo("packageRef.id", pRef.id).findAll()
                            .toList().forEach {
                                it.packageRef = null
                            }
                        realm.where(Area::class.java).equalTo("packageRef.id", pRef.id).findAll()
                            .toList().forEach {
                                it.packageRef = null
                            }

                        realm.where(Comment::class.java).equalTo("packageRef.id", pRef.id).findAll()
                            .toList().forEach {
                                it.packageRef = null
                            }

                        if (wipeUserData) {
                            realm.where(Image::class.java).equalTo("packageRef.id", pRef.id).findAll()
                                .toList().forEach {
                                    it.packageRef = null
                                }
                        }

                        realm.where(AccessNote::class.java).equalTo("packageRef.id", pRef.id).findAll()
                            .toList().forEach {
                                it.packageRef = null
                            }

                        if (wipeUserData) {
                            realm.where(Tick::class.java).equalTo("packageRef.id", pRef.id).findAll()
                                .toList().forEach {
                                    it.packageRef = null
                                }
                        }
                        realm.where(Trail::class.java).equalTo("packageRef.id", pRef.id).findAll()
                            .toList().forEach {
                                it.packageRef = null
                            }
                        realm.commitTransaction()
                    } catch (ex: Exception) {
                        Logger.error(ex, "Error removing package")
                        // The exception is rethrown after logging, and the finally block cancels
                        // the open transaction.
                        throw ex
                    }
                }

        } finally {
            // The transaction is still open only when commit failed or was never reached.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            realm.close()
        }
    }

    /**
     * A null downloadState clears it. A null packageState leaves the package state unchanged.
     * Selected with no download state sets the install date; Available clears it.
     */
    fun updateState(
        realm: Realm,
        packageState: PackageState?,
        downloadState: DownloadState?
    ) {
        // The package must exist in the realm that is passed in, or IllegalArgumentException is
        // thrown.
        val pkg = realm.where(Package::class.java)
            .equalTo("id", packageId)
            .findFirst()
            ?: throw IllegalArgumentException("Unable to find packageRef with id $packageId")

        try {
            realm.beginTransaction()
            // The download state is always written, so passing null clears it.
            InstallInfo.setDownloadState(pkg, downloadState)
            packageState?.let { InstallInfo.setPackageState(pkg, it) }
            // For example, (Selected, null) at the end of a sync sets the install date to now,
            // while (Available, null) after a removal clears it.
            if (downloadState == null && packageState == PackageState.Selected) {
                pkg.installDate = Date()
            } else if (packageState == PackageState.Available) {
                pkg.installDate = null
            }
            realm.commitTransaction()
        } finally {
            // If a setter throws before commit, the open transaction is cancelled so the realm can
            // still be used.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
        }
    }
}
