/*
 * Shows one photo's detail layout in a Conductor controller. setPhoto passes the photo straight to
 * the subclass's onPhotoChanged, and taps on the image reach the host's Listener as an info
 * toggle.
 */
package app.photo.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.photo.model.Photo
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R

abstract class PhotoDetailController : Controller() {

    private var photo: Photo? = null

    var detailImage: ImageView? = null
        private set

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * This can run before the view exists, so onPhotoChanged must cope with detailImage being
     * null.
     */
    fun setPhoto(photo: Photo?) {
        this.photo = photo
        this.onPhotoChanged(photo)
    }

    abstract fun onPhotoChanged(photo: Photo?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val photoDetailView = inflater.inflate(R.layout.photoDetail, container, false)
        detailImage = photoDetailView.findViewById(R.id.detailImage)
        // The listener is read at click time, so a later setListener still takes effect.
        detailImage?.setOnClickListener{ listener?.onToggleInfo() }
        return photoDetailView
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        this.detailImage = null
    }

    interface Listener {
        fun onToggleInfo()
    }

}
