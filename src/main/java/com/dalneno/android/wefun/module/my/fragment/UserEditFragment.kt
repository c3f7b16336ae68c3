/*
 * Shows the current user's profile (avatar, nickname, gender, birthday, area, signature) and lets
 * each field be edited through a dialog or picker. The fragment creates a UserEditPresenter, calls
 * its init, then copies presenter.user into the views. Every edit writes both the visible view and
 * the matching field of presenter.user, and the finish button asks the presenter to save that
 * object. Avatar changes go from camera or gallery to a crop step through onActivityResult.
 * Permission results replay the action the presenter left pending.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.image2.ImageLoader
import com.dalneno.android.wefun.module.common.DialogHelper
import com.dalneno.android.wefun.module.my.presenter.UserEditPresenter
import com.dalneno.android.wefun.util.DateUtils
import com.dalneno.android.wefun.util2.showToastRes
import java.util.Calendar

class UserEditFragment : BaseFragment(), View.OnClickListener {

    /**
     * Request codes passed to the presenter for the camera, gallery and crop activities;
     * onActivityResult routes on them, so each must stay distinct.
     */
    private val REQUEST_CAMERA: Int = 1
    private val REQUEST_GALLERY: Int = 2
    private val REQUEST_CROP: Int = 3

    /**
     * BaseFragment keeps the returned object as presenter, and presenterOf casts it back, so this
     * must return a UserEditPresenter.
     */
    override fun createPresenter(): MvpPresenter<*> {
        return loadDataOnce()
    }

    protected fun loadDataOnce(): UserEditPresenter {
        // activity!! means the fragment must be attached to an activity when the presenter is
        // built.
        return UserEditPresenter(activity!!)
    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.fragment_user_edit, null)
    }

    /**
     * Top-bar views come from parent and the rest from the fragment's root view; every editable
     * row and the finish button send their clicks to onClick, which switches on the view id.
     */
    override fun initView(parent: ViewGroup) {
        val backView = parent.findViewById<ImageView>(R.id.common_top_back_btn)
        // Back closes the whole host activity.
        backView.setOnClickListener { activity!!.finish() }
        val rightView = parent.findViewById<ImageView>(R.id.common_top_more_btn)
        rightView.visibility = View.GONE
        val titleView = parent.findViewById<TextView>(R.id.common_top_title_view)
        titleView.text = getString(R.string.user_edit_title)

        val avatarView = requireView().findViewById<SimpleDraweeView>(AppResources.ViewIds.user_edit_avatar)
        avatarView.setOnClickListener(this)
        val modifyTextView =
            requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_modify_avatar)
        modifyTextView.setOnClickListener(this)
        val nicknameLayout =
            requireView().findViewById<LinearLayout>(AppResources.ViewIds.user_edit_nickname_layout)
        nicknameLayout.setOnClickListener(this)
        val genderLayout =
            requireView().findViewById<LinearLayout>(AppResources.ViewIds.user_edit_gender_layout)
        genderLayout.setOnClickListener(this)
        val birthdayLayout =
            requireView().findViewById<LinearLayout>(AppResources.ViewIds.user_edit_birthday_layout)
        birthdayLayout.setOnClickListener(this)
        val areaLayout = requireView().findViewById<LinearLayout>(AppResources.ViewIds.user_edit_area_layout)
        areaLayout.setOnClickListener(this)
        val selfSignatureLayout =
            requireView().findViewById<LinearLayout>(AppResources.ViewIds.user_edit_signature_layout)
        selfSignatureLayout.setOnClickListener(this)

        val finishTextView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_finish)
        finishTextView.setOnClickListener(this)
    }

    /**
     * init must run before refreshUi, which reads presenter.user to fill every field.
     */
    override fun loadData() {
        presenterOf(this).init()
        refreshUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Copies presenter.user into the views; only the avatar is skipped, when its URL is empty,
     * leaving whatever the avatar view already shows.
     */
    private fun refreshUi() {
        val user = presenterOf(this).user
        if (!TextUtils.isEmpty(user.avatar)) {
            val builder = ImageLoader.newBuilder().setUrl(user.avatar)
            // Width and height read the same dimension, so the avatar is loaded resized to a
            // square of that size.
            val width = context!!.resources.getDimension(R.dimen.user_edit_icon_big_size).toInt()
            val height = context!!.resources.getDimension(R.dimen.user_edit_icon_big_size).toInt()
            val requestOptions = builder.setResize(width, height)
            val avatarView = requireView().findViewById<SimpleDraweeView>(AppResources.ViewIds.user_edit_avatar)
            requestOptions.applyTo(avatarView)
        }
        val nicknameView =
            requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_nickname)
        nicknameView.text = user.nickname
        // Gender 0 shows male; any other value, including 1, shows female with the female icon.
        if (user.gender == 0) {
            val genderView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_gender)
            genderView.text = context!!.getString(R.string.user_edit_male)
            val genderIconView =
                requireView().findViewById<ImageView>(AppResources.ViewIds.user_edit_gender_img)
            genderIconView.setImageResource(R.drawable.user_male)
        } else {
            val genderView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_gender)
            genderView.text = context!!.getString(R.string.user_edit_female)
            val genderIconView =
                requireView().findViewById<ImageView>(AppResources.ViewIds.user_edit_gender_img)
            genderIconView.setImageResource(R.drawable.user_female)
        }
        val birthdayView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_birthday)
        birthdayView.text = user.birthday

        val areaView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_area)
        // Province and city are joined with no separator, e.g. province "A" and city "B" show
        // "AB".
        areaView.text = user.province + user.city

        // An empty signature shows the welcome string instead; showSignatureDialog treats that
        // string as empty again when saving.
        if (TextUtils.isEmpty(user.signature)) {
            val selfSignatureView =
                requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_signature)
            selfSignatureView.text = context!!.getString(R.string.my_welcome)
        } else {
            val selfSignatureView =
                requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_signature)
            selfSignatureView.text = user.signature
        }
    }

    /**
     * Routes clicks from the profile rows, and from the camera and gallery entries of the avatar
     * dialog, which call onClick with their own views.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.user_edit_avatar -> {
                showAvatarDialog()
            }
            R.id.user_edit_modify_avatar -> {
                showAvatarDialog()
            }
            R.id.user_edit_nickname_layout -> {
                showNicknameDialog()
            }
            R.id.user_edit_gender_layout -> {
                showGenderDialog()
            }
            R.id.user_edit_birthday_layout -> {
                showBirthdayDialog()
            }
            R.id.user_edit_area_layout -> {
                showAreaDialog()
            }
            R.id.user_edit_signature_layout -> {
                showSignatureDialog()
            }
            R.id.user_edit_finish -> {
                // Saves whatever presenter.user holds now; the edit dialogs have already written
                // their changes into it.
                presenterOf(this).saveUser()
            }
            R.id.camera -> {// 拍照
                presenterOf(this).takePhoto(REQUEST_CAMERA)
            }
            R.id.gallery -> { // 相册
                presenterOf(this).pickImage(REQUEST_GALLERY)
            }
        }
    }

    /**
     * Handles only the request code the presenter last used; on grant, pendingAction 1 retries the
     * camera and 2 the gallery, and any other value does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == UserEditPresenter.currentPermissionRequestCode) {
            // An empty result array counts as refused and shows the rejection toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (presenterOf(this).pendingAction == 1) {
                    presenterOf(this).takePhoto(REQUEST_CAMERA)
                } else if (presenterOf(this).pendingAction == 2) {
                    presenterOf(this).pickImage(REQUEST_GALLERY)
                }
            } else {
                showToastRes(R.string.user_edit_permission_reject)
            }
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera or crop, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The crop is asked for the same square size the avatar is shown at.
        val width = resources.getDimension(R.dimen.user_edit_icon_big_size).toInt()
        val height = resources.getDimension(R.dimen.user_edit_icon_big_size).toInt()

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) { // 拍照后裁剪
                // The camera branch crops the presenter's captureUri and does not read the
                // returned intent.
                presenterOf(this).startCrop(presenterOf(this).captureUri, REQUEST_CROP, width, height)
            } else if (requestCode == REQUEST_GALLERY) { // 相册选择后裁剪
                // The gallery branch crops the URI returned in the intent.
                presenterOf(this).startCrop(data!!.data, REQUEST_CROP, width, height)
            } else if (requestCode == REQUEST_CROP) {
                // A crop result is read in two ways: a bitmap under the "data" extra is saved to a
                // file by the presenter and shown from there; otherwise the result URI is decoded
                // and shown directly.
                val bundle = data!!.extras
                if (bundle?.get("data") != null) {
                    val bitmap = bundle.getParcelable<Bitmap>("data")
                    // saveBitmap returns the written file's path, which the !! requires to be
                    // non-null.
                    val fileUrl = presenterOf(this).saveBitmap(bitmap!!)!!
                    setAvatarFromPath(fileUrl, bitmap)
                } else {
                    val resultUri = data.data
                    if (resultUri != null) {
                        // Any failure to open or decode the stream gives null, and then the avatar
                        // is left unchanged.
                        val bitmap = runCatching { context!!.contentResolver.openInputStream(resultUri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
                        if (bitmap != null) {
                            setAvatarFromUri(resultUri, bitmap)
                        }
                    }
                }
            }
        }
    }

    private fun setAvatarFromPath(
        fileUrl: String,
        bitmap: Bitmap
    ) {
        val fileUri = "file://" + Uri.parse(fileUrl)
        val avatarView = requireView().findViewById<SimpleDraweeView>(AppResources.ViewIds.user_edit_avatar)
        val controller = Fresco.newDraweeControllerBuilder().setUri(fileUri).setAutoPlayAnimations(true).build()
        avatarView.controller = controller
        presenterOf(this).avatarBitmap = bitmap
    }

    /**
     * Same as setAvatarFromPath, but loads the crop result URI as it is.
     */
    private fun setAvatarFromUri(
        resultUri: Uri,
        bitmap: Bitmap
    ) {
        val avatarView = requireView().findViewById<SimpleDraweeView>(AppResources.ViewIds.user_edit_avatar)
        val controller = Fresco.newDraweeControllerBuilder().setUri(resultUri.toString()).setAutoPlayAnimations(true).build()
        avatarView.controller = controller
        presenterOf(this).avatarBitmap = bitmap
    }

    /**
     * Builds the camera/gallery chooser; each choice first dismisses the dialog, then reuses
     * onClick with its own view so the R.id.camera and R.id.gallery branches run.
     */
    fun showAvatarDialog() {
        val customView = View.inflate(context, R.layout.dialog_photo_choose, null)
        val cameraView = customView.findViewById<TextView>(R.id.camera)
        val galleryView = customView.findViewById<TextView>(R.id.gallery)

        val dialog = DialogHelper.createDialogForResId(activity as Activity,
            R.string.user_edit_modify_avatar_tip,
            null,
            customView,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            true)
        cameraView.setOnClickListener {
            dialog.dismiss()
            onClick(cameraView)
        }
        galleryView.setOnClickListener {
            dialog.dismiss()
            onClick(galleryView)
        }
        dialog.show()
    }

    /**
     * Pre-fills the editor with the shown nickname and puts the cursor at its end; confirm copies
     * the text to both the view and presenter.user, and cancel does nothing.
     */
    fun showNicknameDialog() {
        val customView = View.inflate(context, R.layout.dialog_edit, null)
        val nicknameEditText = customView.findViewById<EditText>(R.id.edit)

        val nicknameView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_nickname)

        nicknameEditText.setText(nicknameView.text)
        nicknameEditText.setSelection(nicknameView.text.length)
        val dialog = DialogHelper.createDialogForResId(
            activity as Activity,
            R.string.user_edit_nickname,
            null,
            customView,
            R.string.common_cancel,
            DialogInterface.OnClickListener { _, _ -> },
            null,
            null,
            null,
            R.string.common_confirm,
            DialogInterface.OnClickListener { dialog, which ->
                nicknameView.text = nicknameEditText.text.toString()
                presenterOf(this).user.nickname = nicknameEditText.text.toString()
            }
        )
        dialog.show()
    }

    /**
     * Picker positions map to gender values through genderItemNumbers: position 0 is male (0) and
     * 1 is female (1).
     */
    fun showGenderDialog() {
        val genderItems = arrayListOf(
            getString(R.string.user_edit_male), getString(R.string.user_edit_female)
        )
        val genderItemNumbers = arrayListOf(
            0, 1
        )

        val genderView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_gender)
        val textStr = genderView.text

        // The current value comes from the shown text: male text gives index 0, anything else
        // gives 1.
        val currentItem = genderItemNumbers.indexOf(if (textStr == context!!.getString(R.string.user_edit_male)) 0 else 1)
        val builder = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, option2, options3, _ ->
            if (options1 == 0) {
                genderView.text = context!!.getString(R.string.user_edit_male)
                val genderIconView =
                    requireView().findViewById<ImageView>(AppResources.ViewIds.user_edit_gender_img)
                genderIconView.setImageResource(R.drawable.user_male)
            } else {
                genderView.text = context!!.getString(R.string.user_edit_female)
                val genderIconView =
                    requireView().findViewById<ImageView>(AppResources.ViewIds.user_edit_gender_img)
                genderIconView.setImageResource(R.drawable.user_female)
            }
            // The selected position is stored directly as the gender value, which matches
            // refreshUi's 0 for male.
            presenterOf(this).user.gender = options1
        })
            .setSelectedOption(currentItem)
        // Sets the submit, cancel and background colours, then fills the picker's single wheel
        // with the two labels.
        val genderPicker = builder
            .setSubmitColor(activity!!.resources.getColor(R.color.common_text_color))
            .setCancelColor(activity!!.resources.getColor(R.color.common_darker_gray))
            .setBgColor(Color.WHITE)
            .build<String>()

        genderPicker.setPicker(genderItems)
        genderPicker.show()
    }

    /**
     * Opens a date picker on the shown birthday, or on today when it is empty; the allowed range
     * runs from 1 January 1900 to now.
     */
    fun showBirthdayDialog() {
        val selectDate = Calendar.getInstance() //系统当前时间
        val birthdayView =
            requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_birthday)
        val oldBirthday = birthdayView.text.toString()
        if (!TextUtils.isEmpty(oldBirthday)) {
            // DateUtils parses the shown text, so it must be in the same format that formatMillis
            // writes on confirm.
            selectDate.timeInMillis = DateUtils.parseToMillis(oldBirthday)
        }
        val endDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        startDate.set(Calendar.YEAR, 1900)
        // Month 0 is January in Calendar.
        startDate.set(Calendar.MONTH, 0)
        startDate.set(Calendar.DAY_OF_MONTH, 1)
        val builder = TimePickerBuilder(context, OnTimeSelectListener { date, v ->
            val birthdayView =
                requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_birthday)
            // The chosen date is formatted once for the view and once for presenter.user, giving
            // the same string in both.
            birthdayView.text = DateUtils.formatMillis(date.time)
            presenterOf(this).user.birthday = DateUtils.formatMillis(date.time)
        })
            .setDate(selectDate)
            .setRangeDate(startDate, endDate)

        builder.setSubmitColor(activity!!.resources.getColor(R.color.common_text_color))
            .setCancelColor(activity!!.resources.getColor(R.color.common_darker_gray))
            .setBgColor(android.graphics.Color.WHITE)
            .build()
            .show()
    }

    /**
     * The picker needs the province and city lists the presenter loads; until provinceLoaded is
     * true, only a toast is shown.
     */
    fun showAreaDialog() {
        if (presenterOf(this).provinceLoaded) {
            val user = presenterOf(this).user
            // Indices of the user's current province and city, used at setSelectOptions to
            // preselect the two wheels.
            val options = presenterOf(this).findProvinceCityIndex(user.province, user.city)
            val builder = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, option2, options3, _ ->
                val province =
                    if (presenterOf(this).provinces.size > 0) presenterOf(this).provinces[options1].pickerViewText else ""
                val city =
                    if (presenterOf(this).cityItems.size > 0 && presenterOf(this).cityItems[options1].size > 0)
                        presenterOf(this).cityItems[options1][option2]
                    else ""
                val areaView = requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_area)
                areaView.text = province + city
                presenterOf(this).user.province = province
                presenterOf(this).user.city = city
            })
                .setTitleText(getString(R.string.user_edit_city_choose))
                .setDividerColor(0xFF000000.toInt())
                .setItemSpacing(20)
                .setBgColor(Color.WHITE)

            val pvOptions = builder.setSubmitColor(activity!!.resources.getColor(R.color.common_text_color))
                .setCancelColor(activity!!.resources.getColor(R.color.common_darker_gray))
                .build<Any>()

            // Two-level picker: cityItems[i] holds the city names for provinces[i].
            pvOptions.setPicker(presenterOf(this).provinces, presenterOf(this).cityItems)
            pvOptions.setSelectOptions(options[0], options[1])

            pvOptions.show()
        } else {
            showToastRes(R.string.user_edit_area_load_unfinish)
        }
    }

    // 限制EditText输入的文本的长度
    fun limitTextLength(editText: EditText, lenght: Int) {
        // Each call adds another watcher; showSignatureDialog calls it on a freshly inflated
        // EditText, so there is one watcher per dialog.
        editText.addTextChangedListener(TextLimitWatcher(lenght, editText))
    }


    fun showSignatureDialog() {
        val customView = View.inflate(context, R.layout.dialog_edit, null)
        val signatureEditText = customView.findViewById<EditText>(R.id.edit)

        val selfSignatureView =
            requireView().findViewById<TextView>(AppResources.ViewIds.user_edit_signature)

        signatureEditText.setText(selfSignatureView.text)
        signatureEditText.setSelection(selfSignatureView.text.length)
        // Text longer than 30 characters is cut back to 30 by the watcher added below.
        signatureEditText.maxEms = 30
        limitTextLength(signatureEditText, 30)
        val dialog = DialogHelper.createDialogForResId(
            activity as Activity,
            R.string.user_edit_signature,
            null,
            customView,
            R.string.common_cancel,
            DialogInterface.OnClickListener { _, _ -> },
            null,
            null,
            null,
            R.string.common_confirm,
            DialogInterface.OnClickListener { dialog, which ->
                var content =  signatureEditText.text.toString()
                // Empty text or the unchanged welcome placeholder is saved as an empty signature
                // while the view shows the placeholder, matching refreshUi.
                if (TextUtils.isEmpty(content) || content == context!!.getString(R.string.my_welcome)) {
                    selfSignatureView.text =
                        context!!.getString(R.string.my_welcome)
                    content =
                        ""
                } else {
                    selfSignatureView.text = content
                }
                presenterOf(this).user.signature = content
            }
        )
        dialog.show()
    }

    companion object {

        /**
         * Casts the fragment's presenter, set through createPresenter, to UserEditPresenter.
         */
        fun presenterOf(fragment: UserEditFragment): UserEditPresenter {
            return fragment.presenter as UserEditPresenter
        }
    }

}
