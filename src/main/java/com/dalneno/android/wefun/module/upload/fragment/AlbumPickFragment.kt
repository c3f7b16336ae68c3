/*
 * Lets the user pick up to nine images from the device's albums and returns them to the hosting
 * activity. loadData checks storage permission and then calls loadAlbums, which asks
 * MaterialPagePresenter for a page; the presenter reports back through onAlbumsLoaded or
 * onLoadError. Taps on the grid toggle selection in selectedItems, mirror each change into the
 * MaterialRepository singleton, and refresh the toolbar's Next item through updateNextMenu.
 * Tapping the title groups the loaded items into per-bucket lists, which stay cached in albumMap
 * and albumBuckets until onDestroyView clears them.
 */
package com.dalneno.android.wefun.module.upload.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.view.CommonTipsView
import com.dalneno.android.wefun.module.common.view.EmptyViewState
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.upload.BucketInfo
import com.dalneno.android.wefun.module.upload.GridItemDecoration
import com.dalneno.android.wefun.module.upload.CameraPicker
import com.dalneno.android.wefun.module.upload.MaterialRepository
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.picker.AlbumAdapter
import com.dalneno.android.wefun.module.upload.presenter.MaterialPagePresenter
import com.dalneno.android.wefun.module.upload.view.AlbumBucketMenuView
import com.dalneno.android.wefun.module.upload.view.AlbumRecyclerView
import com.dalneno.android.wefun.util2.dpToPx
import com.dalneno.android.wefun.util2.showToast
import com.dalneno.android.wefun.view.support.ToolbarSupport

/**
 * Upper limit on selected items, checked in the grid click handler before adding and shown in the
 * limit toast.
 */
private const val maxPicCounts = 9
/**
 * onRequestPermissionsResult only reloads albums for this code, but it forwards every result to
 * the camera picker.
 */
private const val PERMISSION_REQUEST_CODE = 100

class AlbumPickFragment : BaseFragment(), ToolbarSupport {

    /**
     * Page index sent to the presenter; onAlbumsLoaded resets it to 0 on LOAD and adds one on
     * LOAD_MORE.
     */
    private var page: Int = 0
    /**
     * Passed as the page size, so no size limit is requested for a page.
     */
    private var pageSize: Int = Integer.MAX_VALUE
    private lateinit var albumRecyclerView: AlbumRecyclerView
    private lateinit var tipsView: CommonTipsView
    private val maskColor: Int = Color.parseColor("#7f000000")
    /**
     * Current selection in tap order, kept in step with MaterialRepository and returned as the
     * "data" extra.
     */
    private val selectedItems: ArrayList<MediaItem> = ArrayList()
    /**
     * Entries from the last load. buildAlbumFolderMenu does not count index 0 as a photo: it takes
     * the cover from index 1 and subtracts one from the count.
     */
    private val albumItems: ArrayList<MediaItem> = ArrayList()
    /**
     * Maps bucketName to its items; built on the first menu open and reused until onDestroyView.
     */
    private val albumMap: HashMap<String, ArrayList<MediaItem>> = HashMap()
    private val albumBuckets: ArrayList<BucketInfo> = ArrayList()
    /**
     * Lazy because activity is only available once attached; the first access must happen while
     * attached or the !! throws.
     */
    private val imageCapturer by lazy {
        CameraPicker(activity!!)
    }
    override val toolBar: Toolbar by lazy {
        activity!!.findViewById<Toolbar>(R.id.toolbar)
    }
    /**
     * True from loadAlbums until onAlbumsLoaded or showNoData; the bucket menu is ignored while it
     * is set.
     */
    private var loading: Boolean = false

    override fun createContentView(): View {
        return View.inflate(context, R.layout.publish_album_pick_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initToolbar()
    }

    override fun createPresenter() = MaterialPagePresenter()

    override fun initView(parent: ViewGroup) {
        albumRecyclerView = parent.findViewById(R.id.rv_album_view)
        tipsView = parent.findViewById(R.id.ctv_album_pick_tips_view)
        albumRecyclerView.apply {
            addItemDecoration(GridItemDecoration(parent.context))
            // The callback receives the item, its check mark and its overlay. mediaId -1 marks the
            // capture entry, which goes to imageCapturer.captureUri instead of toggling selection.
            adapter = AlbumAdapter({ materialInfo, checkView, overlayView ->
                if (materialInfo.mediaId == -1) {
                    imageCapturer.captureUri
                } else {
                    // The check mark's visibility is the selection state, so a tap on a visible
                    // mark unselects the item, clears its mask and removes it from the repository.
                    if (checkView.visibility == View.VISIBLE) {
                        checkView.visibility = View.INVISIBLE
                        selectedItems.remove(materialInfo)
                        overlayView.setBackgroundColor(Color.TRANSPARENT)
                        MaterialRepository.instance.removeMaterial(materialInfo)
                    } else if (selectedItems.size >= maxPicCounts) {
                        this@AlbumPickFragment.showToast(getString(R.string.upload_max_select_hint, maxPicCounts))
                    } else {
                        // Guards against a second entry, e.g. an item restored from
                        // MaterialRepository in initToolbar whose mark is hidden.
                        if (!selectedItems.contains(materialInfo)) {
                            selectedItems.add(materialInfo)
                        }
                        overlayView.setBackgroundColor(maskColor)
                        checkView.visibility = View.VISIBLE
                        MaterialRepository.instance.addMaterial(materialInfo)
                    }
                    // Runs after every non-capture tap, including one refused at the limit.
                    updateNextMenu()
                }
            })
        }
    }

    /**
     * Enables Next only when something is selected and writes the count into the custom action
     * view. The text view's enabled state must follow the menu item because it has its own click
     * listener, set in initToolbar.
     */
    private fun updateNextMenu() {
        val nextMenu = toolBar.menu.findItem(R.id.action_next)
        nextMenu.isEnabled = selectedItems.size != 0
        nextMenu.actionView.findViewById<TextView>(R.id.tv_custom_menu).apply {
            isEnabled = nextMenu.isEnabled
        }
        val textView = nextMenu.actionView.findViewById<TextView>(R.id.tv_custom_menu)
        textView.text = getString(R.string.publish_pick_complete, selectedItems.size)
    }

    /**
     * Every result goes to the camera picker. If it yields an intent, that intent becomes the
     * activity result and the picker closes, ignoring the grid selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val intent = imageCapturer.createIntent(requestCode, resultCode)
        if (intent != null) {
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        }
    }

    /**
     * Hides the grid and shows the loading state before the presenter call; the grid becomes
     * visible again only in onAlbumsLoaded.
     */
    private fun loadAlbums() {
        albumRecyclerView.visibility = View.GONE
        tipsView.showState(EmptyViewState.LOAD_DATA)
        (presenter as MaterialPagePresenter?)?.loadPage(context!!, page, pageSize, ListMode.LOAD)
        loading = true
    }

    /**
     * Without read permission, the load waits for onRequestPermissionsResult.
     */
    override fun loadData() {
        if (ActivityCompat.checkSelfPermission(context!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadAlbums()
        } else {
            ActivityCompat.requestPermissions(activity!!,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (index in permissions.indices) {
                // Loads only when read permission was granted and the grid is still empty, so a
                // repeated grant does not reload over shown items.
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED && Manifest.permission.READ_EXTERNAL_STORAGE == permissions[index]) {
                    if (albumRecyclerView.adapter!!.itemCount == 0) {
                        loadAlbums()
                    }
                }
            }
        }
        // Forwarded for any request code so the camera picker can handle its own permission
        // requests.
        imageCapturer.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Empties every cache, including each bucket's list, so the bucket menu is rebuilt from fresh
     * data after the view is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectedItems.clear()
        albumItems.clear()
        albumMap.forEach {
            it.value.clear()
        }
        albumMap.clear()
        albumBuckets.clear()
    }

    private fun initToolbar() {
        val title = getString(R.string.common_album)
        setTitle(title)
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
        // Uses 8dp of padding; the value 10 applies only when context is null.
        titleView.compoundDrawablePadding = context?.dpToPx(8f) ?: 10
        setOnTitleClick {
            buildAlbumFolderMenu()
        }
        setOnUpClick {
            activity!!.finish()
        }
        setMenu(R.menu.menu_album_pick) {
            if (it.itemId == R.id.action_next) {
                returnSelectedResult()
            }
            true
        }

        // Next starts disabled with a count of 0 until updateNextMenu runs.
        val nextMenu = toolBar.menu.findItem(R.id.action_next)
        val tvCustomMenu = nextMenu.actionView.findViewById<TextView>(R.id.tv_custom_menu)
        tvCustomMenu.run {
            text = getString(R.string.publish_pick_complete, 0)
            isEnabled = false
        }
        nextMenu.isEnabled = false
        toolBar.setBackgroundColor(Color.WHITE)
        toolBar.navigationIcon = resources.getDrawable(R.drawable.common_back_btn)
        tvCustomMenu.setOnClickListener {
            returnSelectedResult()
        }

        // Items already held by MaterialRepository pre-fill the selection, so the Next count
        // includes them when the picker reopens.
        MaterialRepository.instance.getImages()?.let {
            selectedItems.addAll(it)
            updateNextMenu()
        }

    }

    /**
     * Sends the selection under "data" in an intent with action "inner_intent", then finishes the
     * activity.
     */
    private fun returnSelectedResult() {
        val intent = Intent("inner_intent")
        intent.putParcelableArrayListExtra("data", selectedItems)
        activity!!.setResult(Activity.RESULT_OK, intent)
        activity!!.finish()
    }

    private fun buildAlbumFolderMenu() {
        // While a load is running, albumItems may be stale, so the title tap does nothing.
        if (loading) {
            return
        }
        // With fewer than two items there is nothing past index 0, and index 1 is read below as
        // the cover.
        if (albumItems.size <= 1) {
            val tips = getString(R.string.publish_pick_album_empty_hint)
            showToast(tips)
            return
        }
        val albumFolderView = requireView().findViewById<AlbumBucketMenuView>(AppResources.ViewIds.abmv_album_folder_view)

        // The title tap toggles the list: a second tap hides it and restores the down arrow.
        if (albumFolderView.isBucketListShown()) {
            albumFolderView.hideBuckets()
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
            return
        }

        // Groups items by bucketName and skips empty names, e.g. names A, B, A give A with 2 items
        // and B with 1.
        if (albumMap.isEmpty()) {
            albumItems.forEach {
                if (it.bucketName != "") {
                    if (!albumMap.containsKey(it.bucketName)) {
                        albumMap[it.bucketName] = ArrayList()
                    }
                    albumMap[it.bucketName]!!.add(it)
                }
            }
        }

        // Adds one BucketInfo per map entry, covered by its first item, then puts the all-items
        // entry first. For example, 31 loaded items give it a count of 30 and its cover from index
        // 1.
        if (albumBuckets.isEmpty()) {
            albumMap.forEach {
                albumBuckets.add(BucketInfo(buckName = it.key, cover = it.value[0].path, counts = it.value.size))
            }
            albumBuckets.add(0,
                    BucketInfo(buckName = getString(R.string.common_album), cover = albumItems[1].path, counts = albumItems.size - 1))
        }
        // Receives the chosen bucket name: the common_album title shows the full list, and any
        // other name is looked up in albumMap.
        albumFolderView.showBuckets(albumBuckets) {
            setTitle(it)
            val albumRecyclerAdapter = albumRecyclerView.adapter as AlbumAdapter
            albumRecyclerAdapter.clear()

            if (getString(R.string.common_album) == it) {
                albumRecyclerAdapter.addItems(albumItems)
            } else {
                albumRecyclerAdapter.addItems(albumMap[it]!!)
            }

            albumRecyclerAdapter.notifyDataSetChanged()
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
        }
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_top, 0)
    }

    /**
     * Presenter callback. A null list shows NO_DATA, and the title is hidden whenever albumItems
     * ends up empty.
     */
    fun onAlbumsLoaded(list: ArrayList<MediaItem>?, mode: ListMode) {
        loading = false
        if (list != null) {
            albumItems.clear()
            albumItems.addAll(list)
            albumRecyclerView.visibility = View.VISIBLE
            val albumRecyclerAdapter = albumRecyclerView.adapter as (AlbumAdapter)
            tipsView.hide()
            // LOAD replaces the grid contents and resets page to 0; LOAD_MORE appends and advances
            // it; any other mode sets it to 0 without touching the adapter.
            page = when (mode) {
                ListMode.LOAD -> {
                    albumRecyclerAdapter.clear()
                    albumRecyclerAdapter.addItems(list)
                    albumRecyclerAdapter.notifyDataSetChanged()
                    0
                }

                ListMode.LOAD_MORE -> {
                    albumRecyclerAdapter.addItems(list)
                    albumRecyclerAdapter.notifyDataSetChanged()
                    page + 1
                }

                else -> 0
            }
            // The caller's list is emptied after its entries were copied into albumItems.
            list.clear()
        } else {
            showNoData()
        }
        if (albumItems.isEmpty()) {
            titleView.visibility = View.GONE
        }
    }

    private fun showNoData() {
        tipsView.showState(EmptyViewState.NO_DATA)
        loading = false
    }

    /**
     * Logs the error, toasts its message and shows NO_DATA; the grid stays hidden as loadAlbums
     * left it.
     */
    fun onLoadError(err: ErrorEntity) {

        Logger.debug("error" + err.message, tag = "pdw")
        showToast("load error:${err.message}")
        tipsView.showState(EmptyViewState.NO_DATA)
    }

}
