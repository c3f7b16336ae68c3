/*
 * Keeps media items grouped under the key "video" or "image", chosen by MediaItem.isVideoPath, in
 * one shared instance created lazily under a lock by the companion. addMaterial creates a group's
 * list on first use and skips items equal by path, so each list holds each path at most once.
 * containsPath, removeMaterial and getImages read these lists, clearAll drops every group, and
 * createRepository drops only the video group. The map itself has no locking, so only creating the
 * instance is synchronized.
 */
package com.dalneno.android.wefun.module.upload

class MaterialRepository private constructor() {

    private val materialsByType: HashMap<String, ArrayList<MediaItem>>

    init {
        materialsByType = HashMap()
    }

    /**
     * Checks the video list first, then the image list, and returns false when neither group
     * exists yet.
     */
    fun containsPath(path: String): Boolean {
        val videoMaterials = materialsByType["video"]
        val imageMaterials = materialsByType["image"]
        if (videoMaterials != null) {
            for (item in videoMaterials) {
                if (item.path == path) {
                    return true
                }
            }
        }
        if (imageMaterials != null) {
            for (item in imageMaterials) {
                if (item.path == path) {
                    return true
                }
            }
        }
        return false
    }

    fun clearAll() {
        for (entry in materialsByType.entries) {
            entry.value.clear()
        }
        materialsByType.clear()
    }

    /**
     * Removes only the video group and empties its list, so images added earlier stay in place.
     */
    fun createRepository() {
        val videoMaterials = materialsByType.remove("video")
        videoMaterials?.clear()
    }

    fun addMaterials(materials: ArrayList<MediaItem>) {
        for (material in materials) {
            addMaterial(material)
        }
    }

    fun addMaterial(material: MediaItem) {
        val type = if (material.isVideoPath()) "video" else "image"
        if (!materialsByType.containsKey(type)) {
            materialsByType.put(type, ArrayList<MediaItem>())
        }
        // contains relies on MediaItem.equals, which compares path only, so an item with a known
        // path but a different cover is not added.
        if (!materialsByType[type]!!.contains(material)) {
            materialsByType[type]!!.add(material)
        }
    }

    fun removeMaterial(material: MediaItem) {
        val type = if (material.isVideoPath()) "video" else "image"
        if (!materialsByType.containsKey(type)) return
        materialsByType[type]?.remove(material)
    }

    /**
     * Returns the stored list itself, and null before any image is added or after clearAll.
     */
    fun getImages(): ArrayList<MediaItem>? {
        return materialsByType["image"]
    }

    companion object {
        val instance: MaterialRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MaterialRepository() }
        fun getInstance5() = instance
    }
}
