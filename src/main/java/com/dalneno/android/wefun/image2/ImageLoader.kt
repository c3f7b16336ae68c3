package com.dalneno.android.wefun.image2

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class ImageLoader {
    companion object Helper {
        @JvmStatic
        fun newBuilder() = RequestBuilder()

        /**
         * Starts a builder that shows an image in a SubsamplingScaleImageView, which is given a
         * file path rather than a bitmap.
         */
        fun subsampling(context: Context) = SubsamplingBuilder(context)

        /**
         * Returns null unless isCached passes. The cache resource is cast to FileBinaryResource,
         * whose getFile() supplies the File.
         */
        fun getCachedFile(context: Context, uri: Uri): File? {
            if (!isCached(context, uri)) {
                return null
            }

            val imageRequest = ImageRequest.fromUri(uri)
            // The key is built the same way as in isCached, so both methods look at the same main
            // file cache entry.
            val cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context)

            val instance = ImagePipelineFactory.getInstance()
            val resource = instance.mainFileCache.getResource(cacheKey)
            return (resource as FileBinaryResource).file
        }

        /**
         * isInDiskCache gives a DataSource whose current result is read here, together with a
         * direct lookup of the encoded cache key in the main file cache.
         */
        fun isCached(context: Context, uri: Uri): Boolean {
            // A null result from isInDiskCache(uri) counts as not cached.
            val controller = Fresco.getImagePipeline().isInDiskCache(uri) ?: return false

            val imageRequest = ImageRequest.fromUri(uri)
            val cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context)
            val instance = ImagePipelineFactory.getInstance()

            // Needs both a cache entry for the key and a result that is non-null and true.
            return instance.mainFileCache.getResource(cacheKey) != null && controller.result != null && controller.result as Boolean
        }

        fun download(context: Context, url: String, width: Int, height: Int, listener: ImageLoadListener) {
            // Zero in either dimension means no resizing. The builders below pass 0 and 0, so they
            // fetch at full size, while 200 and 100 would ask Fresco to scale the decode toward
            // 200x100.
            val resize = if (width != 0 && height != 0) ResizeOptions(width, height) else null

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(false)
                .setResizeOptions(resize)
                .build()

            val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context)

            // CallerThreadExecutor runs the callbacks on whatever thread delivers the result, so
            // listeners may be called off the main thread. SubsamplingBuilder sends its view
            // update through imageView.post.
            dataSource.subscribe(BitmapFetchSubscriber(url, context, listener), CallerThreadExecutor.getInstance())
        }

        /**
         * Turns a bitmap fetch into file callbacks. Progress and failure pass straight through,
         * and a result is answered with the file found in the disk cache, or null; the bitmap
         * itself is not used.
         */
        private class BitmapFetchSubscriber(private val url: String, private val context: Context, private val listener: ImageLoadListener) : BaseBitmapDataSubscriber() {
            override fun onProgressUpdate(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                listener.onProgress(dataSource.progress)
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                listener.onLoadFailed()
            }

            override fun onNewResultImpl(bitmap: Bitmap?) {

                val url = if (url.startsWith("http")) url else if (!url.startsWith("file://")) "file://" + url else url
                val uri = Uri.parse(url)

                val file = getCachedFile(context, uri)
                if (file != null && file.exists()) {
                    listener.onFileReady(file)
                } else {
                    // A decoded image whose file is not found in the cache still reports ready,
                    // with null.
                    listener.onFileReady(null)
                }
            }
        }
    }

    /**
     * Holds one URL; loadInto returns without doing anything when setUrl was never called.
     */
    class SubsamplingBuilder(val context: Context) {
        private var url: String? = null

        fun setUrl(url: String): SubsamplingBuilder {
            this.url = url
            return this
        }

        fun loadInto(imageView: SubsamplingScaleImageView, listener: ImageLoadListener?) {
            val _url = url ?: return
            listener?.onLoadStart()
            // Only strings starting with "http" go through the cache. Anything else is shown
            // straight from its path in the else branch below.
            val url = if (_url.startsWith("http")) _url else if (!_url.startsWith("file://")) "file://" + _url else _url
            val uri = Uri.parse(url)
            if (_url.startsWith("http")) {
                // A cache hit shows the file at once and skips the network.
                val file = getCachedFile(context, uri)
                if (file != null && file.exists()) {
                    imageView.setImage(ImageSource.uri(file.absolutePath))
                    listener?.onFileReady(file)
                } else {
                    // Width and height of 0 mean the download is not resized.
                    download(context, _url, 0, 0, object : ImageLoadListener {
                        override fun onProgress(progress: Float?) {
                            listener?.onProgress(progress)
                        }

                        override fun onLoadStart() {}

                        override fun onFileReady(readyFile: File?) {
                            // The cache is checked again on the view's thread. If the file is
                            // still missing, neither setImage nor the listener is called.
                            imageView.post {
                                val newFile = getCachedFile(context, uri)
                                if (newFile != null && newFile.exists()) {
                                    imageView.setImage(ImageSource.uri(newFile.absolutePath))
                                    // The listener gets the file from the download callback, while
                                    // the view uses the file just found in the cache.
                                    listener?.onFileReady(readyFile)
                                }
                            }
                        }

                        override fun onLoadFailed() {
                            listener?.onLoadFailed()
                        }
                    })
                }
            } else {
                imageView.setImage(ImageSource.uri(_url.replace("file://", "")))
                listener?.onFileReady(null)
            }
        }
    }

    /**
     * Collects options for either a SimpleDraweeView load or a file-only load; each setter returns
     * the builder for chaining.
     */
    class RequestBuilder {
        private var url: String? = null
        private var progressive = false
        private var decodePreview = false
        private var controllerListener: ControllerListener<in ImageInfo>? = null

        private var tapToRetry = false
        private var hierarchy: GenericDraweeHierarchy? = null

        /**
         * Both stay -1 until setResize stores positive values; applyTo resizes only when width is
         * above zero.
         */
        private var width = -1
        private var height = -1
        // stays true while no option is set, so the URI is handed to the view as is
        private var simpleLoad = true

        fun setUrl(url: String?) = apply {
            normalizeUrl(url)
        }

        fun setResource(resId: Int) = setUrl(Uri.parse("res:///$resId").toString())

        fun setResize(width: Int, height: Int) = apply {
            // Non-positive sizes are rejected, which keeps width and height either both positive
            // or both -1.
            if (width <= 0 || height <= 0) {
                throw IllegalArgumentException()
            }
            this.width = width
            this.height = height
            simpleLoad = false
        }

        /**
         * Passing false leaves both the flag and simpleLoad unchanged, so false never undoes an
         * earlier true; setDecodePreview and setTapToRetry follow the same rule.
         */
        fun setProgressive(progressive: Boolean) = apply {
            if (!progressive) {
                return@apply
            }
            this.progressive = progressive
            simpleLoad = false
        }

        fun setDecodePreview(decodePreview: Boolean) = apply {
            if (!decodePreview) {
                return@apply
            }
            this.decodePreview = decodePreview
            simpleLoad = false
        }

        fun setTapToRetry(tapToRetry: Boolean) = apply {
            if (!tapToRetry) {
                return@apply
            }
            this.tapToRetry = tapToRetry
            simpleLoad = false
        }

        fun setControllerListener(listener: ControllerListener<in ImageInfo>?) = apply {
            // A null listener is ignored in the same way and leaves simpleLoad unchanged.
            listener ?: return@apply
            this.controllerListener = listener
            simpleLoad = false
        }

        fun applyTo(view: SimpleDraweeView) {
            val url = this.url ?: return
            hierarchy?.let { view.hierarchy = it }

            // When no option is set, the view loads the URL itself, and no custom request or
            // controller is built.
            if (simpleLoad) {
                view.setImageURI(url)
                return
            }

            val options = ImageDecodeOptions.newBuilder()
                .setDecodePreviewFrame(decodePreview)
                .build()
            val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(progressive)
                .setImageDecodeOptions(options)
            if (width > 0) {
                val resize = ResizeOptions(width, height)
                builder.setResizeOptions(resize)
            }

            val request = builder.build()
            // Passing the old controller lets Fresco reuse it instead of building a new one.
            val controllerBuilder = Fresco.newDraweeControllerBuilder().setOldController(view.controller).setTapToRetryEnabled(tapToRetry)
                .setImageRequest(request)
            controllerListener?.let {
                controllerBuilder.setControllerListener(it)
            }
            val controller = controllerBuilder.build()
            view.controller = controller
        }

        /**
         * Reports a file for the URL without displaying anything. A cached http file is returned
         * at once; otherwise it is downloaded at full size. Non-http URLs report null.
         */
        fun load(context: Context, listener: ImageLoadListener?) {
            val _url = url
            if (_url == null) {
                return
            }

            val url = if (_url.startsWith("http")) _url else if (!_url.startsWith("file://")) "file://" + _url else _url
            val uri = Uri.parse(url)

            if (_url.startsWith("http")) {
                val file = getCachedFile(context, uri)
                if (file != null && file.exists()) {
                    listener?.onFileReady(file)
                } else {
                    // onLoadStart is called only when a download is needed, not on a cache hit.
                    listener?.onLoadStart()
                    download(context, _url, 0, 0, FileCallbackAdapter(context, uri, listener))
                }
            } else {
                listener?.onFileReady(null)
            }
        }

        private fun normalizeUrl(n_url: String?) {
            var url = n_url
            if (url != null && url.startsWith("/")) {
                try {
                    // a local path becomes a file:// URI
                    url = Uri.fromFile(File(url)).toString()

                } catch (e: Exception) {
                    // If the conversion throws, the original string is stored.
                    e.printStackTrace()
                }
            }
            this.url = url
        }

        /**
         * Forwards progress and failure, and passes onFileReady on only when the file is found in
         * the disk cache again.
         */
        private class FileCallbackAdapter(private val context: Context, private val uri: Uri, private val listener: ImageLoadListener?) : ImageLoadListener {
            override fun onProgress(progress: Float?) {
                listener?.onProgress(progress)
            }

            override fun onLoadStart() {}

            override fun onFileReady(file: File?) {
                val cachedFile = getCachedFile(context, uri)
                if (cachedFile != null && cachedFile.exists()) {
                    listener?.onFileReady(file)
                }
            }

            override fun onLoadFailed() {
                listener?.onLoadFailed()
            }
        }
    }
}
