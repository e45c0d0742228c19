/*
 * Full-screen, swipeable viewer for a list of image files. onCreate turns the "imageFileIds"
 * argument strings into OMFile references, and onViewCreated hands them to ImagesPagerAdapter,
 * which builds one ZoomableImageViewFragment per id. Each page loads its own bitmap with Glide and
 * shows it in a zoomable SubsamplingScaleImageView. An optional "currentFileId" argument chooses
 * the starting page. The list must be filled in onCreate before onViewCreated copies it into the
 * adapter.
 */
package com.melvonix.tpg.common.android

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.view.glideUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.util.UUID

class ImageFilesPagerFragment : Fragment() {

    /**
     * Fixed toolbar title; nothing here changes it.
     */
    private var title: String = "Photos"

    /**
     * The order of the argument array is kept and becomes the page order.
     */
    private val imageFileIds = mutableListOf<OMReference<OMFile>>()

    private lateinit var pagerAdapter: ImagesPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each string must parse as a UUID, otherwise UUID.fromString throws
        // IllegalArgumentException and creation fails.
        arguments?.getStringArray("imageFileIds")?.forEach { fileIdString ->
            imageFileIds.add(
                OMReference(
                    UUID.fromString(fileIdString),
                    OMFile::class.java
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_images_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = title

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val navController = Navigation.findNavController(requireView())
            navController.navigateUp()
        }

        // Using childFragmentManager makes the page fragments children of this fragment. Assigning
        // imageFileIds goes through the adapter's setter, which also notifies the pager.
        pagerAdapter = ImagesPagerAdapter(childFragmentManager).apply {
            this.imageFileIds = this@ImageFilesPagerFragment.imageFileIds.toTypedArray()
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        val fileId = arguments?.getString("currentFileId")
        if (fileId != null) {
            // For ids [a, b, c] and currentFileId b the index is 1; an id not in the list gives -1
            // and the pager stays on page 0. Passing false jumps there without a scroll animation.
            val initialIndex = imageFileIds.indexOfFirst { it.id.toString() == fileId }
            if (initialIndex != -1) {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(initialIndex, false)
            }
        }
    }

    class ZoomableImageViewFragment : Fragment() {

        companion object {

            private const val ARG_FILE_ID = "ZoomableImageViewFragment.fileId"

            fun newInstance(fileId: OMReference<OMFile>): ZoomableImageViewFragment {
                return ZoomableImageViewFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_FILE_ID, fileId.id.toString())
                    }
                }
            }
        }

        private lateinit var fileId: OMReference<OMFile>

        /**
         * Kept so the pending or finished Glide request can be cleared when the view is destroyed.
         */
        private var imageTarget: FutureTarget<Bitmap>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            arguments?.let { bundle ->
                fileId = OMReference(
                    UUID.fromString(bundle.getString(ARG_FILE_ID) ?: ""),
                    OMFile::class.java
                )
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_zoomable_image_view, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val imageView = view.findViewById<SubsamplingScaleImageView>(R.id.zoomableImageView)
            // submit() loads into a FutureTarget instead of a view, so the bitmap reaches the
            // image view only through the listener's onResourceReady.
            imageTarget = Glide.with(requireContext())
                .asBitmap()
                .load(fileId.glideUrl(false))
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves the failure to Glide's default handling, and the
                        // image view stays empty.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // post to the view so the image is set on its UI thread
                        resource?.let { bitmap ->
                            imageView.post {
                                imageView.setImage(
                                    ImageSource.bitmap(bitmap)
                                )
                            }
                        }
                        // Returning false lets Glide still complete the FutureTarget as usual
                        // after the bitmap has been handed on.
                        return false
                    }
                })
                .submit()
        }

        override fun onDestroyView() {
            // Clearing the request stops a late load from delivering to a destroyed view and lets
            // Glide release the bitmap.
            imageTarget?.let { Glide.with(requireContext()).clear(it) }
            imageTarget = null
            super.onDestroyView()
        }
    }

    /**
     * With this behavior only the visible page reaches RESUMED, while neighbouring pages are held
     * at STARTED.
     */
    class ImagesPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        var imageFileIds: Array<OMReference<OMFile>> = arrayOf()
            set(value) {
                field = value
                // Notifying makes the pager re-read getCount and its pages after the whole array
                // is replaced.
                notifyDataSetChanged()
            }

        override fun getCount(): Int {
            return imageFileIds.size
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment is stored for the position yet,
         * and each call builds a new instance.
         */
        override fun getItem(position: Int): Fragment {
            return ZoomableImageViewFragment.newInstance(imageFileIds[position])
        }
    }
}
