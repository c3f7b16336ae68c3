/*
 * Backs the profile editing screen. It keeps an editable snapshot of the signed-in user, prepares
 * a new avatar from the camera or gallery plus a square crop, and loads province and city lists
 * for a picker. saveUser compares the snapshot field by field with the account's current user and
 * pushes only what differs, on an I/O thread. init should run first so the lists and the crop and
 * icon folders exist. When permissions are missing, pendingAction records which action was
 * interrupted.
 */
package com.dalneno.android.wefun.module.my.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.vellano.account.login.model.UserInfo
import com.contrarywind.interfaces.IPickerViewData
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.fragment.UserEditFragment
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class UserEditPresenter(val context: Context) : BasePresenter<UserEditFragment>() {
    /**
     * Created on first access as a separate copy of the current user, so edits stay apart from the
     * account until saveUser copies them back.
     */
    val user: UserInfo by lazy {
        //保存修改前的user
        copyUser(accountManager.currentUser, UserInfo())
    }
    /**
     * Set by takePhoto to the location the camera is told to write to, and readable from outside
     * once the camera returns.
     */
    var captureUri: Uri? = null
        private set
    /**
     * Stays -1 until a permission request interrupts an action: it becomes 1 for takePhoto and 2
     * for pickImage.
     */
    var pendingAction = -1
        private set

    var provinceLoaded: Boolean = false
    var provinces: MutableList<ProviceBean> = ArrayList()
        private set
    val cityItems = ArrayList<ArrayList<String>>()
    /**
     * A non-null bitmap marks the avatar as changed; saveUser uploads it and then resets it to
     * null.
     */
    var avatarBitmap: Bitmap? = null

    private val accountManager = LoginAuthen.instance

    /**
     * 裁剪文件夹
     */
    private var cropDir: File? = null
    private var iconDir: File? = null
    private var cropOutputUri: Uri? = null


    fun init() {
        loadProvinces()
        ensureDirectories()
    }

    /**
     * Creates both folders under the media temp directory only when external storage is mounted;
     * otherwise both stay null.
     */
    fun ensureDirectories() {
        if (android.os.Environment.MEDIA_MOUNTED == android.os.Environment.getExternalStorageState()) {//如果存储卡正常挂在
            cropDir = File(MediaFiles.instance.tempDir, "/crop")
            if (!cropDir!!.exists()) {
                cropDir!!.mkdirs()
            }

            iconDir = File(MediaFiles.instance.tempDir, "/icon")
            if (!iconDir!!.exists()) {
                iconDir!!.mkdirs()
            }
        }
    }

    fun newCropFile(): File {
        val str = if (cropDir != null) UUID.randomUUID().toString() + ".png" else ""
        return File(cropDir, str)
    }

    fun newIconFile(): File {
        val str = if (iconDir != null) UUID.randomUUID().toString() + ".png" else ""
        return File(iconDir, str)
    }

    /**
     * Writes the bitmap as a PNG into a new random file in the icon folder. Returns its absolute
     * path, or null when an IOException occurs.
     */
    fun saveBitmap(bmp: Bitmap): String? {
        val file = newIconFile()
        var fos: FileOutputStream?
        try {
            fos = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Sends the crop result to a fresh crop-folder file shared through the app's FileProvider
     * authority (package name plus ".provider"). The request asks for a circular 1:1 crop scaled
     * to outputX by outputY.
     */
    fun startCrop(uri: Uri?, requestCode: Int, outputX: Int, outputY: Int) {
        cropOutputUri = FileProvider.getUriForFile(context, context.packageName + ".provider", newCropFile())
        val crop = Intent("com.android.camera.action.CROP")
        // From API 24 the source is usually a content URI, so the crop activity needs a read grant
        // for it, and a write grant for the output.
        if (Build.VERSION.SDK_INT >= 24)
            crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        crop.setDataAndType(uri, "image/*")
        crop.putExtra("crop", true)
        crop.putExtra("circleCrop", true)
        // aspectX aspectY 是宽高的比例
        crop.putExtra("aspectX", 1)
        crop.putExtra("aspectY", 1)
        crop.putExtra("outputX", outputX)
        crop.putExtra("outputY", outputY)
        crop.putExtra("scale", true);
        // Both return-data and EXTRA_OUTPUT are set, so the result is asked for inline and also in
        // the file behind cropOutputUri.
        crop.putExtra("return-data", true)
        crop.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri)
        crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        crop.putExtra("noFaceDetection", true)//去除默认的人脸识别
        ActivityCompat.startActivityForResult(context as Activity, crop, requestCode, null)
    }

    /**
     * Opens the gallery picker only when both camera and storage permissions are granted.
     * Otherwise it records action 2 and requests both permissions, and the pick itself is not
     * started.
     */
    fun pickImage(requestCode: Int) {
        val camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        val store = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (camera == PackageManager.PERMISSION_GRANTED && store == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, null)
        } else {
            pendingAction = 2
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
        }
    }

    fun takePhoto(requestCode: Int) {
        val camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        val store = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (camera == PackageManager.PERMISSION_GRANTED && store == PackageManager.PERMISSION_GRANTED) {
            val captureImg = newCropFile()
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= 24) {
                captureUri = FileProvider.getUriForFile(context, context.packageName + ".provider", captureImg)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                captureUri = Uri.fromFile(captureImg)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, null)
        } else {
            pendingAction = 1
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
        }
    }

    /**
     * 拷贝user
     */
    fun copyUser(srcUser: UserInfo, destUser: UserInfo): UserInfo {
        destUser.birthday = srcUser.birthday
        destUser.sex = srcUser.sex
        destUser.province = srcUser.province
        destUser.city = srcUser.city
        destUser.nickName = srcUser.nickName
        destUser.signature = srcUser.signature
        destUser.avatarUrl = srcUser.avatarUrl
        return destUser
    }

    /**
     * 用户昵称是否更改
     */
    fun isNicknameChanged(user: UserInfo): Boolean {
        return accountManager.currentUser.nickName != user.nickName
    }

    /**
     * 用户资料是否更改
     */
    fun isProfileChanged(user: UserInfo): Boolean {
        val currentUser = accountManager.currentUser
        return currentUser.birthday != user.birthday ||
                currentUser.sex != user.sex ||
                currentUser.province != user.province ||
                currentUser.city != user.city ||
                currentUser.signature != user.signature
    }

    /**
     * 读取省份数据
     */
    fun loadProvinces() {
        if (provinceLoaded) return
        Observable.just(readProvinceData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    provinceLoaded = true
                }
    }

    /**
     * With no new avatar and no nickname or profile difference, the activity simply closes.
     * Otherwise the nickname update, the avatar upload and the profile sync run in that order on
     * an I/O thread. On success the activity closes and a LoginEvent is posted on RxBus; errors
     * are only printed, and the activity stays open.
     */
    fun saveUser() {
        if (avatarBitmap == null && !isProfileChanged(user) && !isNicknameChanged(user)) {//没有资料发生变化
            (context as Activity).finish()
        } else {
            Toast.makeText(context, R.string.user_edit_update, Toast.LENGTH_SHORT).show()

            Observable.create<Boolean> { emitter ->
                if (isNicknameChanged(user))
                    LoginAuthen.instance.updateNickname(context as Activity, user.nickName)
                if (avatarBitmap != null) {
                    var newAvator = LoginAuthen.instance.uploadAvatar(context, avatarBitmap!!)
                    if (newAvator != null && newAvator.indexOf("_100x100") != -1) {
                        // Drops the size suffix from the returned avatar URL, so "a_100x100.png"
                        // becomes "a.png".
                        newAvator = newAvator.replace("_100x100", "")
                    }
                    LoginAuthen.instance.currentUser.avatarUrl = newAvator
                    user.avatarUrl = newAvator
                    avatarBitmap = null
                }
                // Checked after the avatar step. copyUser also carries nickName and avatarUrl into
                // the current user.
                if (isProfileChanged(user)) {
                    //更新资料
                    copyUser(user, accountManager.currentUser)
                    LoginAuthen.instance.syncProfile(context as Activity)
                }
                emitter.onNext(true)
                emitter.onComplete()
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Toast.makeText(context, R.string.user_edit_update_finish, Toast.LENGTH_SHORT).show()
                        (context as Activity).finish()
                        RxBus.getInstance().send(LoginAuthen.LoginEvent())

                    }, { e ->
                        e.printStackTrace()
                    })
        }
    }

    /**
     * Returns [provinceIndex, cityIndex] for the picker. Each loop keeps the last match, and a
     * name that is not found leaves its index at 0, so an unknown province falls back to the first
     * province's cities. cityItems must already be filled, because cityItems[index] is read
     * unconditionally.
     */
    fun findProvinceCityIndex(provice: String, city: String): Array<Int> {
        var index: Int = 0
        var cityIndex: Int = 0
        for (i in 0 until provinces.size) {
            if (provinces[i].getName() == provice) {
                index = i
            }
        }
        for (i in 0 until cityItems[index].size) {
            if (cityItems[index][i] == city) {
                cityIndex = i
            }
        }
        return arrayOf(index, cityIndex)
    }

    /**
     * 读取json数组
     */
    private fun readProvinceData(): Boolean {
        // An IOException from opening or reading province.json is not caught here and reaches the
        // caller.
        val pca = (context as Activity).application.assets.open("province.json")
        val content: String = pca.bufferedReader().use { it.readText() }
        provinces = parseProvinces(content)

        for (i in 0 until provinces.size) {
            val cityList = ArrayList<String>()
            // A province with no city list makes this !! throw, and a null city name does the same
            // below. Adding one list per province, in order, keeps cityItems index-aligned with
            // provinces.
            val cities = provinces[i].getCityList()!!
            for (j in 0 until cities.size) {
                cityList.add(cities[j]!!)
            }
            cityItems.add(cityList)
        }

        return true
    }

    /**
     * Turns each array element into a ProviceBean with Gson. The first failure stops the loop, and
     * the beans parsed so far are returned.
     */
    private fun parseProvinces(json: String): ArrayList<ProviceBean> {
        val result = ArrayList<ProviceBean>()
        try {
            val data = JSONArray(json)
            val gson = Gson()
            for (i in 0..data.length() - 1) {
                val entity = gson.fromJson(data.optJSONObject(i).toString(), ProviceBean::class.java)
                result.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result

    }

    @Keep
    class ProviceBean : IPickerViewData {
        private var city: List<String?>? = null
        private var name: String? = null

        fun getName(): String? {
            return name
        }

        fun setName(name: String) {
            this.name = name
        }

        fun getCityList(): List<String?>? {
            return city
        }

        fun setCityList(city: List<String?>) {
            this.city = city
        }

        override fun getPickerViewText(): String? {
            return name
        }
    }

    /**
     * permissionRequestCode (1) is the code that both pickImage and takePhoto pass to
     * requestPermissions; currentPermissionRequestCode exposes it read-only.
     */
    companion object UserEditCompanion {
        private val permissionRequestCode: Int = 1
        val currentPermissionRequestCode: Int
            get() = permissionRequestCode

    }


}
