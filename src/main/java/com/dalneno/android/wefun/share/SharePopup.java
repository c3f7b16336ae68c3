/*
 * Shows a bottom share sheet for a post or comment and turns a tapped target into an intent, a
 * clipboard copy, a report screen or a delete dialog. The constructor subscribes to Message events
 * on RxBus, builds the PopupWindow around a ShareGridView, and restores the window alpha on
 * dismiss. Callers then call setShareData, setImageMode, setResourceType and show, as the two
 * static helpers do. setShareData must run before any item is tapped, because shareTo reads the
 * fields it fills. release ends the bus subscription, after which share-completed messages are
 * ignored.
 */
package com.dalneno.android.wefun.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellano.account.login.model.UserInfo;
import com.dalneno.behavior.BehaviorAnalytics;
import com.dalneno.android.common.message.RxBus;
import com.dalneno.android.common.util.DisplayUtil;
import com.dalneno.android.common.util.FileUtils;
import com.dalneno.android.common.util.IntentUtils;
import com.dalneno.android.common.util.MediaFiles;
import com.dalneno.android.common.util.ShareUtils;
import com.dalneno.android.common.view.FlowRadioGroup;
import com.dalneno.android.common.view.indicator.PagerProvider;
import com.dalneno.android.common.view.indicator.model.PageData;
import com.dalneno.android.wefun.AppApplication;
import com.dalneno.android.wefun.R;
import com.dalneno.android.wefun.comment.Comment;
import com.dalneno.android.wefun.comment.CommentItem;
import com.dalneno.android.wefun.comment.Post;
import com.dalneno.android.wefun.comment.Resource;
import com.dalneno.android.wefun.comment.ResourceType;
import com.dalneno.android.wefun.comment.SimpleUser;
import com.dalneno.android.wefun.comment.TargetType;
import com.dalneno.android.wefun.login.LoginAuthen;
import com.dalneno.android.wefun.module.common.DialogHelper;
import com.dalneno.android.wefun.module.post.activity.ReportActivity;
import com.dalneno.android.wefun.module.post.browse.ReportFragment;
import com.dalneno.android.wefun.module.post.bus.PostEvents;
import com.dalneno.android.wefun.module.post.presenter.ActionContract;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

/**
 *  分享
 */
public class SharePopup {

    private Context context;
    private LayoutInflater layoutInflater;
    private PopupWindow popupWindow;
    private Window window;
    private ActionContract postActions;
    /**
     * May be null; handleShareResult and createPopup both check for that.
     */
    private CommentItem shareable;
    /**
     * Holds the RxBus subscription made in the constructor until release clears it.
     */
    private CompositeDisposable subscriptions;

    private String shareContent = "";
    private String webShareContent = "";
    private String shareTitle = "";
    private String thumbUrl = "";
    private String shareUrl;
    /**
     * Replaced by the default logo image in onItemClicked when it is null or its file does not
     * exist.
     */
    private Uri shareImageUri;
    private int shareScale;
    private String videoUrl;
    //分享类型，web_page表示网页，img表示图片
    private String resType = "web_page";

    //资源类型，举报时用
    private int resourceTypeCode;

    /**
     * Sent in intents, and parsed as a long when deleting, so it must be numeric for the delete
     * path.
     */
    private String resourceId = "";

    private int sourceType = -1;

    /**
     * Shown only in image mode by setImageMode.
     */
    private FlowRadioGroup shareItemsGroup;
    private RadioButton singleImgRadio;
    private RadioButton postRadio;

    /**
     * The context must be an Activity, because its window is taken for dimming and dialogs are
     * created from it; any other Context fails the cast.
     */
    public SharePopup(Context context, int sourceType, ActionContract postActions, CommentItem shareable) {

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.window = ((Activity)context).getWindow();
        this.resourceTypeCode = ReportFragment.Companion.getPostType();
        this.sourceType = sourceType;
        this.postActions = postActions;
        this.shareable = shareable;
        this.subscriptions = new CompositeDisposable();
        // Every Message posted on the bus reaches handleShareResult until release clears the
        // subscription.
        subscriptions.add(
                RxBus.Companion.getInstance().observeType(Message.class).subscribe(message -> {
                    handleShareResult(shareable, message);
                }));

        // createPopup reads this.shareable to choose the item set, so the field has to be assigned
        // before this call.
        popupWindow = createPopup();
        // The static helpers replace this listener with one that also calls release.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * A message matches when obj equals the item id as text; for example, id 42 matches obj "42".
     * Only Post and Comment items send an update event; any other CommentItem only gets its local
     * count raised.
     */
    private void handleShareResult(CommentItem shareable, Message message) {
        if (shareable == null || message.obj == null) {
            return;
        }

        // 分享完成的消息，obj 为资源id
        if (message.what == 100006) {
            if (message.obj.equals(shareable.getId() + "")) {
                // Updates the in-memory count only; the update events below spread the change to
                // listeners.
                shareable.setShareNum(shareable.getShareNum() + 1);
                boolean isPost  = shareable instanceof Post;
                if (isPost) {
                    PostEvents.INSTANCE.sendPostUpdate((Post)shareable);
                } else if(shareable instanceof Comment) {
                    PostEvents.INSTANCE.sendCommentUpdate((Comment)shareable);
                }

                Message msgSuccess = new Message();
                msgSuccess.what = 100007;
                RxBus.Companion.getInstance().send(msgSuccess);

                String event = "";
                if (resType == "img") {
                    event = "pic";
                } else {
                    // Outside image mode, the event follows the first resource only. A post whose
                    // first resource is VIDEO gives "p-video"; a comment with no resources falls
                    // through to the default below.
                    List<Resource> resources = shareable.getResources();
                    if (resources != null && !resources.isEmpty()) {
                        if (ResourceType.VIDEO == resources.get(0).getResType()) {
                            event = "p-video";
                        } else if (ResourceType.COMMENT_VIDEO == resources.get(0).getResType()) {
                            event = "c-video";
                        }
                    }
                }

                // Posts are recorded with recordPageView and default to "p-pic"; every other item
                // is recorded with recordShare and defaults to "c-pic".
                if (isPost) {
                    BehaviorAnalytics.recordPageView(AppApplication.Companion.getInstance().getApplicationContext(), shareable.getId());
                    if (TextUtils.isEmpty(event)) {
                        event = "p-pic";
                    }
                } else {
                    BehaviorAnalytics.recordShare(AppApplication.Companion.getInstance().getApplicationContext(), shareable.getId());
                    if (TextUtils.isEmpty(event)) {
                        event = "c-pic";
                    }
                }

                AppApplication.Companion.getInstance().logEvent(10000103, event);

            }
        }
    }

    /**
     * Decides the report type passed to ReportActivity, and whether delete targets a comment or a
     * post.
     */
    public void setResourceType(int type) {
        resourceTypeCode = type;
    }

    /**
     * Image mode shows the radio row and makes the popup 30dp taller (250dp against 220dp) to fit
     * it. The null checks let this run before the views exist.
     */
    public void setImageMode(boolean useImage) {
        if (useImage) {
            this.resType = "img";
            if (shareItemsGroup != null) {
                shareItemsGroup.setVisibility(View.VISIBLE);
            }
        } else {
            this.resType = "web_page";
            if (shareItemsGroup != null) {
                shareItemsGroup.setVisibility(View.GONE);
            }
        }
        if (popupWindow != null) {
            if (useImage) {
                popupWindow.setHeight(DisplayUtil.dpToPx(250));
            } else {
                popupWindow.setHeight(DisplayUtil.dpToPx(220));
            }
        }
    }

    /**
     * Dims the activity to 70% before showing; the dismiss listener sets it back to 1.
     */
    public void show(View parentView, int position, int x, int y) {
        setWindowAlpha(0.7f);
        popupWindow.showAtLocation(parentView, position, x, y);
    }

    /**
     * Changes the alpha of the whole activity window, not only of the popup.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = alpha;
        window.setAttributes(layoutParams);
    }

    /**
     * An empty webShareContent falls back to content, so the branch that reads webShareContent
     * still gets text. showForPost passes "" for both, so both stay empty. Returns this so calls
     * can be chained.
     */
    public SharePopup setShareData(String title, String content, String webShareContent, String shareUrl, String thumbUrl, Uri imageUri, int scale, String videoUrl, String resType, String resId) {
        this.shareTitle = title;
        this.shareContent = content;
        if (TextUtils.isEmpty(webShareContent)) {
            this.webShareContent = content;
        } else {
            this.webShareContent = webShareContent;
        }
        this.shareUrl = shareUrl;
        this.thumbUrl = thumbUrl;
        this.shareImageUri = imageUri;
        this.shareScale = scale;
        this.videoUrl = videoUrl;
        this.resType = resType;
        this.resourceId = resId;
        // Replaces the listener that createPopup set with an equivalent one.
        getShareGrid().setOnItemClickListener(createItemClickListener());
        return this;
    }

    /**
     * Relies on the pager being the first child of shared_container, as added in createPopup;
     * putting another child before it would break the cast.
     */
    private PagerProvider getShareGrid() {
        RelativeLayout rootView = (RelativeLayout) popupWindow.getContentView();
        ViewGroup shareContainer = (ViewGroup) rootView.findViewById(R.id.shared_container);
        PagerProvider providerView = (PagerProvider) shareContainer.getChildAt(0);
        return providerView;
    }

    private PopupWindow createPopup() {
        View shareView = layoutInflater.inflate(R.layout.shared_pop_main, null);
        ViewGroup gridContainer = (ViewGroup) shareView.findViewById(R.id.shared_container);
        shareItemsGroup = (FlowRadioGroup)shareView.findViewById(R.id.share_items_group);
        singleImgRadio = (RadioButton)shareView.findViewById(R.id.share_item_single_img);
        postRadio = (RadioButton) shareView.findViewById(R.id.share_item_post);
        shareItemsGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // -1 means nothing is checked, so the current resType is kept.
                if (-1 == checkedId) {
                    return;
                }

                // The single-image radio selects img; any other checked button, such as the post
                // radio, selects web_page.
                if (checkedId == singleImgRadio.getId()) {
                    resType = "img";
                } else {
                    resType = "web_page";
                }
            }
        });

        // 当前登录用户是作者时为1，否则为2
        int shareType = 2;
        // Any shareable that is not a Post is cast to Comment, so only those two types may reach
        // this point.
        if (shareable != null) {
            SimpleUser user;
            if (shareable instanceof Post) {
                user = ((Post) shareable).getUser();
            } else {
                user = ((Comment) shareable).getUser();
            }
            if (LoginAuthen.Companion.getInstance().isLoggedIn() && user != null) {
                // Gives 1 only when a logged-in user's id equals the author's id; logged out or no
                // author gives 2.
                shareType = user.getUserId() == LoginAuthen.Companion.getInstance().getCurrentUser().userId ? 1 : 2;
            } else {
                shareType = 2;
            }
        }

        // shareType is passed as the columns argument, which ShareGridView hands to
        // ShareItemProvider.
        PagerProvider pagerProvider = new ShareGridView(context, shareType);
        pagerProvider.setEndlessScrolling(false);
        pagerProvider.setSplitCommonLightbar(null);

        View cancelView = shareView.findViewById(R.id.shared_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        pagerProvider.setOnItemClickListener(createItemClickListener());
        gridContainer.addView(pagerProvider);
        // The starting height of 220dp matches web-page mode in setImageMode.
        popupWindow = new PopupWindow(shareView, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(220));
        // A non-null background, together with outside-touchable and focusable, lets touches
        // outside the popup and the back key dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.SharedAnimation);
        return popupWindow;
    }

    /**
     * Each call creates a new listener; the row and column are ignored, and only the page and
     * position are used.
     */
    private PagerProvider.OnItemClickListener createItemClickListener() {
        return new PagerProvider.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int row, int column, PageData pageData) {
                onItemClicked(pageData, position);
            }
        };
    }

    private Uri getDefaultShareImage() {
        String tempPath = MediaFiles.instance.getTempDir();
        String imagePath = tempPath + "/def_share_img.jpg";
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            FileUtils.saveBitmap(tempPath, "def_share_img.jpg",
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        }

        return Uri.parse("file://" + imagePath);
    }

    /**
     * Ignores positions past the end; with 5 items, position 5 returns here.
     */
    private void onItemClicked(PageData pageData, int position) {
        if (pageData == null || pageData.getItems() == null || pageData.getItems().size() == 0
                || position > pageData.getItems().size() - 1) {
            return;
        }

        // Runs before any branch, so every branch that calls shareImageUri.getPath() sees a
        // non-null URI whose file exists.
        if (shareImageUri == null || !new File(shareImageUri.getPath()).exists()) {
            shareImageUri = getDefaultShareImage();
        }

        ShareItem item = (ShareItem) pageData.getItems().get(position);
        // Unselected items are not shared; a toast shows the item's label instead.
        if (item.isSelected()) {
            shareTo(item);
        } else {
            String tips = context.getString(R.string.settings_home_apps_shared_not_install);
            tips = String.format(tips, item.getLabel());
            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches first on the package name to one of three in-app sender activities, then on the
     * item key for report, copy-link and delete. Returns false when nothing matched.
     */
    private boolean shareTo(ShareItem shareItem) {
        Intent intent;
        if ("com.tencent.mm".equals(shareItem.getPackageName())) {
            intent = new Intent();
            // The class name is built from the app's own package; for the package com.example it
            // becomes com.example.wxapi.SendToWXActivity.
            intent.setClassName(context, context.getPackageName() + ".wxapi.SendToWXActivity");
            intent.putExtra("content", shareContent);
            // The key chooses type "2" or "1". Any other key with this package sends neither a
            // type nor a title.
            if ("com.tencent.mm2".equals(shareItem.getKey())) {
                intent.putExtra("type", "2");
                intent.putExtra("title", shareTitle);
            } else if ("com.tencent.mm1".equals(shareItem.getKey())) {
                intent.putExtra("type", "1");
                intent.putExtra("title", shareTitle);
            }
            // The thumbnail size is fixed at 110 by 110 here.
            intent.putExtra("scaleH", 110);
            intent.putExtra("scaleW", 110);
            intent.putExtra("url", shareUrl);
            intent.putExtra("thumbUrl", thumbUrl);
            intent.putExtra("imagePath", shareImageUri.getPath());
            intent.putExtra("videoUrl", videoUrl);
            intent.putExtra("resType", resType);
            intent.putExtra("resId", resourceId);
            IntentUtils.startActivitySafely(context, intent);

            return true;
        }  else if ("com.tencent.mobileqq".equals(shareItem.getPackageName())) {
            intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".qqapi.SendToQQActivity");
            intent.putExtra("content", shareContent);
            // The key chooses the type; unlike the branch above, the title is sent in every case.
            if ("com.tencent.mobileqq".equals(shareItem.getKey())) {
                intent.putExtra("type", "1");
            } else if ("com.tencent.mobileqq2".equals(shareItem.getKey())) {
                intent.putExtra("type", "2");
            }
            intent.putExtra("title", shareTitle);
            intent.putExtra("scaleH", 110);
            intent.putExtra("scaleW", 110);
            intent.putExtra("thumbUrl", thumbUrl);
            intent.putExtra("url", shareUrl);
            intent.putExtra("imagePath", shareImageUri.getPath());
            intent.putExtra("resType", resType);
            intent.putExtra("resId", resourceId);
            IntentUtils.startActivitySafely(context, intent);

            return true;
        } else if ("com.sina.weibo".equals(shareItem.getPackageName())) {

            intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wbapi.SendToWeiBoActivity");
            // This branch alone sends webShareContent instead of shareContent.
            intent.putExtra("content", webShareContent);
            intent.putExtra("title", shareTitle);
            intent.putExtra("scaleH", 110);
            intent.putExtra("scaleW", 110);
            intent.putExtra("thumbUrl", thumbUrl);
            intent.putExtra("url", shareUrl);
            intent.putExtra("imagePath", shareImageUri.getPath());
            intent.putExtra("resType", resType);
            intent.putExtra("resId", resourceId);
            IntentUtils.startActivitySafely(context, intent);

            return true;
        }  else if ("report".equals(shareItem.getKey())) {
            // When logged out, this returns at once after starting login; the report screen opens
            // only on login success, and cancel does nothing.
            if (!LoginAuthen.Companion.getInstance().isLoggedIn()) {

                LoginAuthen.Companion.getInstance().login(new LoginAuthen.LoginCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        Intent intent = new Intent();
                        intent.setClass(context, ReportActivity.class);
                        intent.putExtra("resourcetype", resourceTypeCode);
                        intent.putExtra("resourceid", resourceId);
                        IntentUtils.startActivitySafely(context, intent);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }

            intent = new Intent();
            intent.setClass(context, ReportActivity.class);
            intent.putExtra("resourcetype", resourceTypeCode);
            intent.putExtra("resourceid", resourceId);
            IntentUtils.startActivitySafely(context, intent);
            return true;
        } else if ("copy_link".equals(shareItem.getKey())) {
            // Copies the share URL as plain text labelled "text".
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("text", shareUrl));
            Toast.makeText(context, R.string.share_copy_tip, Toast.LENGTH_SHORT).show();
            return true;
        } else if ("delete".equals(shareItem.getKey())) {
            // Without postActions nothing happens, but the item still counts as handled.
            if (postActions == null) {
                return true;
            }
            try {
                // A non-numeric resourceId, such as "", throws NumberFormatException here; the
                // catch below logs it and no dialog appears.
                final long postId = Long.parseLong(resourceId);
                String title = context.getResources().getString(R.string.post_delete_tips);
                // The comment tip is used only when the resource type is the comment type; every
                // other type gets the post tip.
                if (resourceTypeCode == ReportFragment.Companion.getCommentType()) {
                    title = context.getResources().getString(R.string.comment_delete_tips);
                }
                DialogHelper.INSTANCE.createDialog((Activity) context,
                        context.getResources().getString(R.string.common_tips),
                        title,
                        null, null, null,
                        context.getResources().getString(R.string.common_cancel),
                        (dialogData, dialogId) -> onCancelClick(dialogData, dialogId),
                        context.getResources().getString(R.string.common_confirm),
                        (dialogData, dialogId) -> onDeleteConfirmed(postId, dialogData, dialogId),
                        false).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes as a comment or as a post depending on resourceTypeCode, then closes the sheet.
     */
    private void onDeleteConfirmed(long postId, DialogInterface dialog, int id) {
        if (resourceTypeCode == ReportFragment.Companion.getCommentType()) {
            postActions.deletePost(context, postId, TargetType.COMMENT);
        } else {
            postActions.deletePost(context, postId, TargetType.POST);
        }

        dismiss();
    }

    /**
     * Cancel takes no action here.
     */
    private static void onCancelClick(DialogInterface dialog, int id){

    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(listener);
        }
    }

    /**
     * Dropping the popup reference makes later dismiss and setOnDismissListener calls do nothing.
     * Clearing the subscriptions disposes them, so handleShareResult stops receiving messages.
     */
    public void release() {
        if (popupWindow != null) {
            popupWindow = null;
        }
        subscriptions.clear();
    }

    /**
     * Takes the resource at resIndex when one exists. Image sharing is chosen only when
     * loadFinished is true and that resource is PIC or COMMENT_PIC; for example, resIndex 2 with
     * two resources gives NONE and web_page.
     */
    public static void showForPost(Context context, Post post, int resIndex,
                                   ActionContract actionContract,
                                   View parentView, boolean loadFinished) {
        final SharePopup popup = new SharePopup(context, -1,
                actionContract, post);
        ResourceType type = ResourceType.NONE;
        String thumb = "";
        if (post.getResources() != null && resIndex < post.getResources().size()) {
            type = post.getResources().get(resIndex).getResType();
            thumb = post.getResources().get(resIndex).getThumbLink();
        }

        String sharedType = "web_page";
        if (loadFinished && (type == ResourceType.PIC || type == ResourceType.COMMENT_PIC)) {
            sharedType = "img";
        } else {
            sharedType = "web_page";
        }

        // Falls back to a default title when the description is empty. The image is null, so the
        // default logo is used on tap. The share URL uses type code 1 here, against 2 for
        // comments.
        popup.setShareData(TextUtils.isEmpty(post.getDesc()) ? context.getResources().getString(R.string.settings_home_apps_shared_default_title) : post.getDesc(),
                "",
                "",
                ShareUtils.buildShareUrl(context, 1, post.getPostId() + "", context.getResources().getString(R.string.config_pid)),
                thumb,
                null,
                120,
                "",
                sharedType,
                post.getPostId() + "");
        // setImageMode runs after setShareData because it also sets the popup height and shows or
        // hides the radio row.
        if (sharedType == "img") {
            popup.setImageMode(true);
        } else {
            popup.setImageMode(false);
        }
        popup.setResourceType(ReportFragment.Companion.getPostType());
        // The listener set after show replaces the constructor's listener; it restores alpha and
        // also releases the bus subscription.
        popup.show(parentView, Gravity.BOTTOM, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup.setWindowAlpha(1f);
                popup.release();
            }
        });
    }

    /**
     * Same flow as showForPost, but the title is "@" plus the author's name and the content, so
     * comment.getUser() must not be null; the URL uses type code 2 and the comment resource type.
     */
    public static void showForComment(Context context, Comment comment, int resIndex,
                                      ActionContract actionContract,
                                      View parentView, boolean loadFinished) {
        final SharePopup popup = new SharePopup(context, -1,
                actionContract, comment);

        ResourceType type = ResourceType.NONE;
        String thumb = "";
        if (comment.getResources() != null && resIndex < comment.getResources().size()) {
            type = comment.getResources().get(resIndex).getResType();
            thumb = comment.getResources().get(resIndex).getThumbLink();
        }

        String sharedType = "web_page";
        if (loadFinished && (type == ResourceType.PIC || type == ResourceType.COMMENT_PIC)) {
            sharedType = "img";
        } else {
            sharedType = "web_page";
        }

        popup.setShareData("@" + comment.getUser().getUserName() + " " + comment.getContent(),
                "",
                "",
                ShareUtils.buildShareUrl(context, 2, comment.getId() + "", context.getResources().getString(R.string.config_pid)),
                thumb,
                null,
                120,
                "",
                sharedType,
                comment.getId() + "");
        if (sharedType == "img") {
            popup.setImageMode(true);
        } else {
            popup.setImageMode(false);
        }
        // Makes report and delete treat this item as a comment.
        popup.setResourceType(ReportFragment.Companion.getCommentType());
        popup.show(parentView, Gravity.BOTTOM, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup.setWindowAlpha(1f);
                popup.release();
            }
        });
    }
}
