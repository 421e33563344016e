/*
 * Base for a download screen that inflates one fixed layout and lets subclasses supply the button
 * text, the download task and the bound content. applyState shows one of three panels: download,
 * progress, or a shared error/success panel. updateSyncState drives the changes. When syncing
 * starts with no current task, it creates one, shows progress and follows the task's progress
 * flow. When syncing stops, it picks Error or Success from the task's error. onDetach disposes
 * both subscriptions and forgets the current task.
 */
package app.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.common.disposeIfNotDisposed
import app.tasks.Task
import io.reactivex.android.schedulers.AndroidSchedulers
import com.raltaren.android.R
import io.reactivex.disposables.Disposable
abstract class DownloadController(
        args: Bundle
) : BaseController(args) {

    /**
     * Assigned in onCreateView; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var downloadButton: Button
    lateinit var downloadLayout: View
    lateinit var scrollContentView: View

    lateinit var progressLayout: View
    lateinit var progressBar: ProgressBar
    lateinit var progressTextView: TextView

    /**
     * Shared by the Success, Error and PreviouslyDownloaded states.
     */
    lateinit var errorSuccessLayout: View
    lateinit var esMessageTextView: TextView
    lateinit var esButton: Button

    /**
     * Replaced for each new task in updateSyncState and disposed on detach.
     */
    private var progressSubscription: Disposable? = null
    /**
     * Invoked by the download button's click listener.
     */
    abstract fun startDownload(): Unit

    // Limits the controller view to the scroll content's height, otherwise lets it fill the parent.
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Sizes the controller view once its layout is known: a 1200 px view over 800 px of scroll
        // content is set to 800 px, while a 600 px view over the same content is set to
        // MATCH_PARENT.
        override fun onGlobalLayout() {
            view?.let {
                val lp: ViewGroup.LayoutParams = it.layoutParams
                if (it.height > scrollContentView.height) {
                    lp.height = scrollContentView.height
                } else {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                it.layoutParams = lp
                it.requestLayout()
            }


            // Removed after the first callback, so setting the new layout params does not start
            // the sizing again; this runs even when view is null.
            scrollContentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * bindContent runs on every attach, after BaseController has reported the screen.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        bindContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_download, container, false)

        titleTextView = view.findViewById(R.id.title_text_view)
        subtitleTextView = view.findViewById(R.id.subtitle_text_view)
        downloadButton = view.findViewById(R.id.download_photos_button)
        downloadLayout = view.findViewById(R.id.download_layout)
        scrollContentView = view.findViewById(R.id.scroll_content_view)
        progressLayout = view.findViewById(R.id.progress_layout)
        errorSuccessLayout = view.findViewById(R.id.es_layout)
        esButton = view.findViewById(R.id.es_button)
        esMessageTextView = view.findViewById(R.id.es_message_text_view)



        progressBar = view.findViewById(R.id.progress_bar)
        progressTextView = view.findViewById(R.id.progress_percent_textview)

        // Since the view is released on detach, each newly created view registers the listener
        // again.
        scrollContentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Cancel pops the current controller of the parent's router, not this controller's own
        // router; with no parent nothing happens.
        view.findViewById<View>(R.id.cancel_download_button).setOnClickListener {
            parentController?.router?.popCurrentController()
        }

        downloadButton.setOnClickListener {
            startDownload()
        }

        return view
    }

    /**
     * Disposed on detach and when a finished download is handled in updateSyncState.
     */
    var subscription: Disposable? = null

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Only the task reference is dropped here, so the next updateSyncState(true) creates a
        // fresh task.
        subscription?.disposeIfNotDisposed()
        progressSubscription?.disposeIfNotDisposed()

        currentDownload = null
    }

    abstract fun bindContent()
    abstract fun getDownloadButtonText(): String?
    abstract fun createDownloadTask(): Task?

    enum class State {
        // Success, Error and PreviouslyDownloaded all show the same error/success panel; only the
        // state value tells them apart.
        Download,
        Downloading,
        PreviouslyDownloaded,
        Success,
        Error
    }

    protected var state = State.Download

    /**
     * Non-null only from the start of a sync that created a task until that sync ends or the
     * screen detaches.
     */
    private var currentDownload: Task? = null

    /**
     * When animated, only a visible view fades out and becomes GONE at the end; a view that is
     * already hidden is left untouched.
     */
    fun animateHide(view: View, animated: Boolean) {
        if (animated) {
            if (view.visibility == View.VISIBLE) {
                view.animate().alpha(0f).withEndAction {
                    view.visibility = View.GONE
                }
            }
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * When animated, an INVISIBLE view matches neither branch and stays hidden; without animation,
     * alpha is reset so a partly faded view shows fully.
     */
    fun animateShow(view: View, animated: Boolean) {
        if (animated) {
            // A fade-out still running or pending is cancelled, which drops its end action that
            // would hide the view, and the view fades back to full opacity.
            if (view.visibility == View.VISIBLE) {
                view.animate().cancel()
                view.animate().alpha(1f)
            }
            if (view.visibility == View.GONE) {
                // Starting from alpha 0 makes a view that had been GONE fade in instead of
                // appearing at once.
                view.alpha = 0f
                view.visibility = View.VISIBLE

                view.animate().alpha(1f)
            }
        } else {
            view.alpha = 1f
            view.visibility = View.VISIBLE
        }
    }

    open fun applyState(newState: State, animated: Boolean) {
        // state is stored before the panels change, so subclass overrides calling super see the
        // new value.
        state = newState
        when (newState) {
            State.Download -> {
                animateShow(downloadLayout, animated)
                animateHide(errorSuccessLayout, animated)
                animateHide(progressLayout, animated)

                // The button text is taken again each time the Download state is entered.
                downloadButton.text = getDownloadButtonText()
            }
            State.Downloading -> {
                animateHide(downloadLayout, animated)
                animateHide(errorSuccessLayout, animated)
                animateShow(progressLayout, animated)
            }
            State.Success -> {
                animateHide(downloadLayout, animated)
                animateHide(progressLayout, animated)
                animateShow(errorSuccessLayout, animated)
            }
            State.Error -> {
                animateHide(downloadLayout, animated)
                animateHide(progressLayout, animated)
                animateShow(errorSuccessLayout, animated)
            }
            State.PreviouslyDownloaded -> {
                animateHide(downloadLayout, animated)
                animateHide(progressLayout, animated)
                animateShow(errorSuccessLayout, animated)
            }
        }
    }

    /**
     * Syncing while a task already exists does nothing. Syncing with no task creates one, or falls
     * back to Download when createDownloadTask returns null. Stopping with a task picks Error or
     * Success. Stopping with no task shows Download.
     */
    fun updateSyncState(syncing: Boolean, animated: Boolean = false) {
        if (syncing && currentDownload == null) {
            createDownloadTask()?.let { task ->
                currentDownload = task

                applyState(State.Downloading, animated)

                // Any earlier progress subscription is disposed first, so only the new task
                // updates the text.
                progressSubscription?.disposeIfNotDisposed()
                progressSubscription = task
                        .progressFlow()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { progress ->
                            val percent = Math.round(progress * 100)
                            progressTextView.text = activity?.getString(R.string.percent_progress, percent)
                        }
            } ?: run {
                applyState(State.Download, animated)
            }
        } else if (!syncing) {
            val task = currentDownload
            if (task != null) {
                val error = task.error
                if (error != null) {
                    applyState(State.Error, animated)
                } else {
                    applyState(State.Success, animated)
                }

                // Clearing the task lets the next syncing = true start a new one.
                currentDownload = null

                // progressSubscription is left alone here; it is disposed when the next task
                // replaces it or on detach.
                subscription?.disposeIfNotDisposed()
            } else {
                applyState(State.Download, animated)
            }
        }
    }
}
