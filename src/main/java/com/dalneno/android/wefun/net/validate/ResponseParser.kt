/*
 * Turns raw JSON response text into model objects and stores them in the data field of an
 * HttpResponse, picking the parser by a numeric request type. handleResponse is the only entry
 * point; each private parse method reads its own root keys and assigns or fills r.data. Post and
 * comment parsers share parsePost, parseComment, parseResources and parseResolution, and the
 * message parsers share parseMessage. Most failures are caught and logged or printed rather than
 * thrown, so callers learn of a bad body only from r.data being unset, default or partly filled.
 */
package com.dalneno.android.wefun.net.validate

import android.text.TextUtils
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.comment.ChildComment
import com.dalneno.android.wefun.comment.Comment
import com.dalneno.android.wefun.comment.CommentListResponse
import com.dalneno.android.wefun.comment.MessageAction
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.MessageItem
import com.dalneno.android.wefun.comment.MessageListResponse
import com.dalneno.android.wefun.comment.ParentContent
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.ReadState
import com.dalneno.android.wefun.comment.ReviewStatus
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.UploadTaskInfo
import com.dalneno.android.wefun.module.upload.UploadTarget
import com.dalneno.http.core.HttpResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class ResponseParser {
    /**
     * Returns false only when r is null or requestType matches no branch; every matched code
     * returns true whether or not its parser succeeded. The casts are unchecked because of type
     * erasure, so the caller must create r with the type that its code expects, or the mismatch
     * shows up later when r.data is read.
     */
    fun <T> handleResponse(r: HttpResponse<T>?, jsonResponse: String, requestType: Int): Boolean {
        if (r == null) return false
        return when (requestType) {
            4031 -> {//拉取话题列表
                parseTagsResponse(r as HttpResponse<SizedArrayList<Category.Topic>>, jsonResponse)
                true
            }
            4011 -> {
                parseCategoriesResponse(r as HttpResponse<SizedArrayList<Category>>, jsonResponse)
                true
            }
            15 -> {
                parseUploadUrlResponse(r as HttpResponse<String>, jsonResponse)
                true
            }
            14 -> {
                parseUploadTargetResponse(r as HttpResponse<UploadTarget>, jsonResponse)
                true
            }
            // Five request codes share one post list layout and one parser.
            2003, 2004, 2005, 2007, 2011 -> {
                parsePostListResponse(r as HttpResponse<PostListResponse>, jsonResponse)
                true
            }
            2006 -> {
                parsePostResponse(r as HttpResponse<Post>, jsonResponse)
                true
            }
            2010, 2014 -> {
                parseCommentListResponse(r as HttpResponse<CommentListResponse>, jsonResponse)
                true
            }
            2018->{
                parseCommentSummaryListResponse(r as HttpResponse<CommentListResponse>, jsonResponse)
                true
            }
            2012 -> {
                parseCommentResponse(r as HttpResponse<Comment>, jsonResponse)
                true
            }
            7064 -> {
                parseUploadSessionResponse(r as HttpResponse<UploadTaskInfo>, jsonResponse)
                true
            }
            6022 -> {
                parseUnreadCountResponse(r as HttpResponse<Int>, jsonResponse)
                true
            }
            2017->{
                parseUserProfileResponse(r as HttpResponse<UserOtherInfo>, jsonResponse)
                true
            }
            6035-> {
                parseMessageListWithVoteResponse(r as HttpResponse<MessageListResponse>, jsonResponse)
                true
            }
            6009->{
                parseMessageListResponse(r as HttpResponse<MessageListResponse>, jsonResponse)
                true
            }
            else -> false
        }
    }


    /**
     * Uses opt getters, so a category missing a key gets 0 or an empty string instead of failing.
     * If the body or any array element is not a JSON object, the exception skips the assignment
     * below and r.data keeps its earlier value.
     */
    private fun parseCategoriesResponse(r: HttpResponse<SizedArrayList<Category>>, jsonResp: String) {
        try {
            val categories = SizedArrayList<Category>()
            val root = JSONObject(jsonResp)
            val array = root.optJSONArray("ParentCatList")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    categories.add(
                        Category(
                            id = obj.optInt("CatId"),
                            name = obj.optString("Name"),
                            cover = obj.optString("CoverUrl"),
                            topicList = null
                        )
                    )
                }
            }
            // r.data is replaced, never appended to, and gets an empty list when "ParentCatList"
            // is absent.
            r.data = categories
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pattern as parseCategoriesResponse, reading "TagList". The category id is read from the
     * key "CataId", not "CatId".
     */
    private fun parseTagsResponse(r: HttpResponse<SizedArrayList<Category.Topic>>, jsonResp: String) {
        try {
            val tags = SizedArrayList<Category.Topic>()
            val root = JSONObject(jsonResp)
            val array = root.optJSONArray("TagList")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)

                    var iconUrl = obj.optString("IconUrl")

                    // optString gives an empty string both for a missing key and for an empty
                    // value, so either case gets the fixed fallback icon URL below.
                    if (iconUrl.isEmpty()) {
                        iconUrl =
                            "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1554715404216&di=4dc4082ee94a115c2db9c494f3300f47&imgtype=0&src=http%3A%2F%2Fs13.sinaimg.cn%2Fmw690%2F00688xj3zy76Koive4kec%26690"
                    }

                    tags.add(
                        Category.Topic(
                            id = obj.optInt("TagId"),
                            name = obj.optString("TagName"),
                            catId = obj.optInt("CataId"),
                            icon = iconUrl
                        )
                    )
                }
            }
            r.data = tags
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If "Data" is absent, optJSONObject returns null and the next call throws; the exception is
     * printed and r.data is left unchanged.
     */
    private fun parseUploadUrlResponse(r: HttpResponse<String>, jsonResp: String) {
        try {
            val root = JSONObject(jsonResp)
            val data = root.optJSONObject("Data")
            r.data = data.getString("Url")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Header values are copied as the raw JSON values (strings, numbers, nested objects), hence
     * the Any type. A missing "Headers" object makes headers null, the keys() call throws, and
     * r.data is not set.
     */
    private fun parseUploadTargetResponse(r: HttpResponse<UploadTarget>, jsonResp: String) {
        try {
            val root = JSONObject(jsonResp)
            val headers = root.optJSONObject("Headers")
            val it = headers.keys()
            val headerMap = HashMap<String, Any>()
            while (it.hasNext()) {
                val key = it.next()
                headerMap[key] = headers.get(key)
            }
            val method = root.optString("Method")
            val timeout = root.optInt("Timeout")
            val url = root.optString("Url")
            val body = root.optString("Data")
            val extraData = root.optString("ExtraData")
            // The constant 3 is passed as the first constructor argument, and extraData is given
            // by name because it follows parameters that this call leaves at their defaults.
            r.data = UploadTarget(
                3, url, headerMap,
                body, method, timeout, extraData = extraData
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every field is read with an opt getter, so missing keys become 0 or an empty string; only an
     * unparsable body leaves r.data unset.
     */
    private fun parseUploadSessionResponse(r: HttpResponse<UploadTaskInfo>, jsonResp: String) {
        try {
            val root = JSONObject(jsonResp)
            val segmentSize = root.optInt("SegSize")
            val timeOut = root.optInt("TotalSec")
            val checkInterval = root.optInt("QueryInterval")
            val fileId = root.optString("FileId")
            val extraUploadInfo = root.optString("ExtraUploadInfo")
            // The request id stored in the task is the response's own resultCode, not a value from
            // the JSON.
            val requestId = r.resultCode
            r.data = UploadTaskInfo(
                segmentSize, timeOut, checkInterval, fileId, extraUploadInfo,
                requestId
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Appends to an existing PostListResponse when r.data is already set, so repeated calls on the
     * same response object collect several pages into one list.
     */
    private fun parsePostListResponse(r: HttpResponse<PostListResponse>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            if (r.data == null) {
                r.data = PostListResponse()
            }
            val hasNext = json.optInt("HasNext")
            // hasNext is set before the list is read, so it stays updated even when "List" is
            // missing and the method returns early.
            r.data!!.hasNext = hasNext != 0
            val list = r.data!!.posts
            // A missing "List" array leaves the posts list as it was, with hasNext already
            // updated.
            val postObjs = json.optJSONArray("List") ?: return
            val n = postObjs.length()
            for (i in 0 until n) {
                val post = parsePost(postObjs.getJSONObject(i))
                // parsePost returns null for a post missing a required field; the !! then throws,
                // the outer catch logs it, and the loop stops. Posts added before that point stay
                // in the list and later ones are dropped.
                list!!.add(post!!)
            }
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    /**
     * The finally block guarantees r.data is non-null afterwards: an empty Post replaces a null
     * after any failure, while a value set before the call survives a failed parse.
     */
    private fun parsePostResponse(r: HttpResponse<Post>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            r.data = parsePost(json) ?: throw NullPointerException()
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        } finally {
            if (r.data == null) {
                r.data = Post()
            }
        }
    }

    /**
     * The get getters mark required keys: if any is missing or of the wrong type, the whole post
     * is discarded and null is returned. Keys read with opt getters (topic, review state, denial
     * fields) fall back to 0 or an empty string.
     */
    private fun parsePost(jsonRoot: JSONObject): Post? {
        try {
            val resOjs = jsonRoot.optJSONArray("ResList")
            val hotCommentOjs = jsonRoot.optJSONObject("HotComment")
            val post = Post()
            post.id = jsonRoot.getLong("PostId")
            post.time = jsonRoot.getLong("PublishTime")
            post.desc = jsonRoot.getString("PostDesc")
            post.shareNum = jsonRoot.getInt("ShareNum")
            post.commentNum = jsonRoot.getInt("CommentNum")
            post.voteType = LikeState.fromCode(jsonRoot.getInt("VoteType"))
            post.likeNum = jsonRoot.getInt("UpVoteNum")
            post.unlikeNum = jsonRoot.getInt("DownVoteNum")
            // A missing TopicId yields 0 and a missing TopicName yields an empty string.
            post.topicId = jsonRoot.optInt("TopicId")
            post.topicName = jsonRoot.optString("TopicName")
            post.user = SimpleUser()
            val user = post.user ?: throw NullPointerException()
            user.userId = jsonRoot.getLong("AuthorPandaUid")
            user.userName = jsonRoot.getString("NickName")
            user.userIcon = jsonRoot.getString("FaceIcon")
            // parseResources can throw on a malformed resource entry; that exception is caught
            // below, so one bad resource makes the whole post null.
            post.resources = parseResources(resOjs)
            post.checkState = ReviewStatus.fromCode(jsonRoot.optInt("CheckState"))
            post.denyCheckTimeStamp = jsonRoot.optLong("DenyCheckTimeStamp")
            post.denyReason = jsonRoot.optString("DenyReason")
            return post
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
            return null
        }
    }

    /**
     * Throws rather than catching, so a resource missing ResId, IconUrl, PreviewUrl, DownLoadUrl,
     * ResType or PicType fails the enclosing post or comment parse.
     */
    @Throws(JSONException::class)
    private fun parseResources(resOjs: JSONArray?): ArrayList<Resource>? {
        // Returns null, not an empty list, when the array is absent or empty, so callers must
        // treat null resources as having no media.
        if (resOjs == null || resOjs.length() == 0) return null
        val resourceList = ArrayList<Resource>()
        val n = resOjs.length()
        for (j in 0 until n) {
            val res = resOjs.getJSONObject(j)
            val resource = Resource()
            resource.resId = res.getLong("ResId")
            resource.thumbLink = res.getString("IconUrl")
            resource.previewLink = res.getString("PreviewUrl")
            resource.downloadLink = res.getString("DownLoadUrl")
            resource.playNum = res.optInt("PlayNum")
            resource.videoTime = res.optInt("VideoTimeLength")
            resource.resType = ResourceType.fromCode(res.getInt("ResType"))
            resource.picType = MediaType.fromCode(res.getInt("PicType"))
            // Thumbnail size comes from the icon URL itself; with no size pattern in the URL both
            // dimensions are 0.
            val resolution = parseResolution(resource.thumbLink ?: throw NullPointerException())
            resource.thumbWidth = resolution[0]
            resource.thumbHeight = resolution[1]
            resourceList.add(resource)
        }
        return resourceList
    }

    /**
     * Same accumulate-into-r.data pattern as parsePostListResponse, with the same early stop when
     * a single comment fails to parse.
     */
    private fun parseCommentListResponse(r: HttpResponse<CommentListResponse>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            if (r.data == null) {
                r.data = CommentListResponse()
            }
            val hasNext = json.optInt("HasNext")
            r.data!!.hasNext = hasNext != 0
            val commentList = r.data!!.list
            // The list-level PostId, or -1 when absent, is passed to each comment as the fallback
            // for comments that carry no PostId of their own.
            val postId = json.optLong("PostId", -1)
            val objArray = json.optJSONArray("List") ?: return
            val n = objArray.length()
            for (i in 0 until n) {
                val comment = parseComment(objArray.getJSONObject(i), postId)
                commentList!!.add(comment!!)
            }
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    /**
     * Single comments have no list-level post id, so -1 is the fallback; as in parsePostResponse,
     * the finally block leaves r.data non-null.
     */
    private fun parseCommentResponse(r: HttpResponse<Comment>, jsonResp: String) {
        try {
            val root = JSONObject(jsonResp)
            r.data = parseComment(root, -1) ?: throw NullPointerException()
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        } finally {
            if (r.data == null) {
                r.data = Comment()
            }
        }
    }
    /**
     * Same list handling as parseCommentListResponse, but each entry goes through the shorter
     * parseCommentSummary and no post id is read.
     */
    private fun parseCommentSummaryListResponse(r: HttpResponse<CommentListResponse>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            if (r.data == null) {
                r.data = CommentListResponse()
            }
            val hasNext = json.optInt("HasNext")
            r.data!!.hasNext = hasNext != 0
            val commentList = r.data!!.list
            val objArray = json.optJSONArray("List") ?: return
            val n = objArray.length()
            for (i in 0 until n) {
                val comment = parseCommentSummary(objArray.getJSONObject(i))
                commentList!!.add(comment!!)
            }
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    private fun parseCommentSummary(jsonRoot: JSONObject): Comment? {
        val resArray = jsonRoot.optJSONArray("ResList")
        try {
            val c = Comment()
            // A summary fills only id, votes and resources. The other Comment fields keep their
            // defaults.
            c.id = jsonRoot.getLong("CommentId")
            c.voteType = LikeState.fromCode(jsonRoot.getInt("VoteType"))
            c.likeNum = jsonRoot.getInt("UpVoteNum")
            c.unlikeNum = jsonRoot.getInt("DownVoteNum")
            c.resources = parseResources(resArray)
            return c
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
            return null
        }
    }




    /**
     * Unlike child comments, the reply-to user fields here are read with get getters, so a
     * top-level comment without ToAuthorPandaUid, ToNickName or ToFaceIcon is discarded and null
     * is returned. Exceptions from parseResources and parseChildComments end up in the same catch.
     */
    private fun parseComment(jsonRoot: JSONObject, parentPostId: Long): Comment? {
        val resArray = jsonRoot.optJSONArray("ResList")
        val replyArray = jsonRoot.optJSONArray("ReplyList")
        val parentObjOjs = jsonRoot.optJSONObject("CommentObjectDetail")
        try {
            val c = Comment()
            c.id = jsonRoot.getLong("CommentId")
            // Falls back to parentPostId, which is -1 when the caller has none.
            c.postId = jsonRoot.optLong("PostId", parentPostId)
            c.time = jsonRoot.getLong("PublishTime")
            c.content = jsonRoot.getString("CommentContent")
            c.shareNum = jsonRoot.getInt("ShareNum")
            c.replyNum = jsonRoot.getInt("ReplyNum")
            c.voteType = LikeState.fromCode(jsonRoot.getInt("VoteType"))
            c.likeNum = jsonRoot.getInt("UpVoteNum")
            c.unlikeNum = jsonRoot.getInt("DownVoteNum")
            c.user = SimpleUser()
            val user = c.user ?: throw NullPointerException()
            user.userId = jsonRoot.getLong("AuthorPandaUid")
            user.userName = jsonRoot.getString("NickName")
            user.userIcon = jsonRoot.getString("FaceIcon")
            c.replyToUser = SimpleUser()
            val replyToUser = c.replyToUser ?: throw NullPointerException()
            replyToUser.userId = jsonRoot.getLong("ToAuthorPandaUid")
            replyToUser.userName = jsonRoot.getString("ToNickName")
            replyToUser.userIcon = jsonRoot.getString("ToFaceIcon")
            c.resources = parseResources(resArray)
            c.childComments = parseChildComments(replyArray)
            // parseObjectDetail catches its own errors, so a malformed CommentObjectDetail only
            // leaves parentContent null and does not fail the comment.
            c.parentContent = parseObjectDetail(parentObjOjs)
            return c
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
            return null
        }
    }

    /**
     * Returns null both when the detail object is absent and when any of its required keys fails
     * to parse.
     */
    private fun parseObjectDetail(jsonRoot: JSONObject?): ParentContent? {
        if (jsonRoot == null) return null
        try {
            val parent = ParentContent()
            parent.objectType = jsonRoot.getInt("ObjectType")
            parent.id = jsonRoot.getLong("ObjectId")
            parent.desc = jsonRoot.getString("Desc")
            // Only the value 1 counts as deleted; 0, any other number, or a missing value that
            // somehow passed getInt gives false.
            parent.isDeleted = jsonRoot.getInt("IsDeleted") == 1
            parent.resources = parseResources(jsonRoot.optJSONArray("ResList"))
            return parent
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
            return null
        }
    }

    /**
     * Returns null for an absent or empty ReplyList. The exceptions are left to the caller, so one
     * malformed reply discards the parent comment.
     */
    @Throws(JSONException::class)
    private fun parseChildComments(jsonRoot: JSONArray?): ArrayList<ChildComment>? {
        if (jsonRoot == null || jsonRoot.length() == 0) return null
        val list = ArrayList<ChildComment>()
        val n = jsonRoot.length()
        for (i in 0 until n) {
            val child = jsonRoot.getJSONObject(i)
            val comment = ChildComment()
            comment.id = child.getLong("CommentId")
            comment.content = child.getString("CommentContent")
            comment.mediaType = ResourceType.fromCode(child.getInt("ResType"))
            comment.user = SimpleUser()
            val user = comment.user ?: throw NullPointerException()
            user.userId = child.getLong("AuthorPandaUid")
            user.userName = child.getString("NickName")
            user.userIcon = child.getString("FaceIcon")
            comment.replyUser = SimpleUser()
            val replyUser = comment.replyUser ?: throw NullPointerException()
            // Reply-to fields use opt getters because a reply need not target another user;
            // missing values become 0 or an empty string.
            replyUser.userId = child.optLong("ToAuthorPandaUid")
            replyUser.userName = child.optString("ToNickName")
            replyUser.userIcon = child.optString("ToFaceIcon")
            list.add(comment)
        }
        return list
    }

    /**
     * Always replaces r.data with a fresh object, unlike the list parsers, which reuse it.
     * DigCount is stored as likeCount.
     */
    private fun parseUserProfileResponse(r: HttpResponse<UserOtherInfo>, jsonResp: String){
        try {
            val json = JSONObject(jsonResp)
            // After a successful JSONObject parse, every field is read with opt getters, so only
            // an unparsable body leaves r.data as it was.
            r.data = UserOtherInfo()
            r.data!!.userName = json.optString("NickName")
            r.data!!.userIcon = json.optString("FaceIcon")
            r.data!!.postCount = json.optInt("PostCount")
            r.data!!.likeCount = json.optInt("DigCount")
            r.data!!.signature = json.optString("UserSign")
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    // Reads the "WxH" size between the last '_' and the last '.' of the url
    private fun parseResolution(url: String): Array<Int> {
        val defaultRet = arrayOf(0, 0)
        val startIndex = url.lastIndexOf(".")
        val endIndex = url.lastIndexOf("_", startIndex)
        if (TextUtils.isEmpty(url) || startIndex == -1 || endIndex == -1 || startIndex <= endIndex) {
            return defaultRet
        }
        val resolution = url.substring(endIndex + 1, startIndex)
        val mIndex = resolution.indexOf("x")
        // Rejects both a missing 'x' (-1) and a leading 'x' (0), which would leave no width
        // digits.
        if (mIndex <= 0) return defaultRet
        try {
            val w = resolution.substring(0, mIndex)
            defaultRet[0] = w.toInt()
            val h = resolution.substring(mIndex + 1)
            defaultRet[1] = h.toInt()
        } catch (e: Exception) {
            defaultRet[0] = 0
            defaultRet[1] = 0
        }

        return defaultRet
    }


    /**
     * Reads "MessageList" into the existing or new MessageListResponse; a message that
     * parseMessage rejects throws at the !! and stops the loop, keeping earlier messages.
     */
    private fun parseMessageListResponse(r: HttpResponse<MessageListResponse>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            if (r.data == null) {
                r.data = MessageListResponse()
            }
            val hasNext = json.optInt("HasNext")
            r.data!!.hasNext = hasNext != 0
            val messageJso = json.optJSONArray("MessageList") ?: return
            val n = messageJso.length()
            for (i in 0 until n) {
                val message = parseMessage(messageJso.getJSONObject(i))
                r.data!!.list!!.add(message!!)
            }
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    /**
     * Same as parseMessageListResponse, plus the vote summary in "VoteInfo".
     */
    private fun parseMessageListWithVoteResponse(r: HttpResponse<MessageListResponse>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            if (r.data == null) {
                r.data = MessageListResponse()
            }
            val hasNext = json.optInt("HasNext")
            r.data!!.hasNext = hasNext != 0
            // VoteInfo is read as a string and then parsed as a JSON object of its own.
            val voteInfo = json.optString("VoteInfo")
            if (!TextUtils.isEmpty(voteInfo)) {
                // A separate try keeps a malformed VoteInfo from stopping the message list parse;
                // the vote fields then keep their previous values.
                try {
                    val voteJso = JSONObject(voteInfo)
                    val existvote = 1 == voteJso.optInt("existvote",0)
                    val newvotecount = voteJso.optInt("newvotecount",0)
                    r.data!!.existVote = existvote
                    r.data!!.newVoteCount = newvotecount
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val messageJso = json.optJSONArray("MessageList") ?: return
            val n = messageJso.length()
            for (i in 0 until n) {
                val message = parseMessage(messageJso.getJSONObject(i))
                r.data!!.list!!.add(message!!)
            }
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
        }
    }

    /**
     * Keys here are all lowercase, unlike the capitalized keys used by the post and comment
     * parsers. Nearly every field uses an opt getter with a 0 or empty default; only an action
     * entry without an "action" key makes the whole message null.
     */
    private fun parseMessage(jsonRoot: JSONObject): MessageItem? {
        try {
            val message = MessageItem()
            message.messageId = jsonRoot.optLong("messageid")
            message.messageType = jsonRoot.optInt("bussinesstype")
            message.messageContent = jsonRoot.optString("messagecontent")
            message.messageTitle = jsonRoot.optString("messagetitle")
            message.thumbUrl = jsonRoot.optString("smallresourceicon")
            // Only readstatus equal to 1 marks the message as read; a missing value or any other
            // value leaves it unread.
            message.readStatus = ReadState.UNREAD
            if (1 == jsonRoot.optInt("readstatus", 0)) {
                message.readStatus = ReadState.READ
            }
            message.messageTime = jsonRoot.optLong("messagetimestamp")
            message.messageTimeText = jsonRoot.optString("messagetimetext")
            message.fromSourceId = jsonRoot.optInt("fromsourceid")
            // The sender's id, name and icon come only from the first element of "list"; any
            // further elements are ignored.
            val userJso = jsonRoot.optJSONArray("list")
            if (null != userJso && userJso.length() > 0) {
                val segmentObj = userJso.optJSONObject(0)
                if (null != segmentObj) {
                    message.uid = segmentObj!!.optLong("userid")
                    message.nickName = segmentObj!!.optString("nickname")
                    message.userIcon = segmentObj!!.optString("faceicon")
                }
            }
            // messageaction holds a JSON array encoded as a string, not a nested array, so it is
            // parsed separately.
            val messageAction = jsonRoot.optString("messageaction")
            if (!TextUtils.isEmpty(messageAction)) {
                var action: JSONArray? = null
                // If the string is not a valid JSON array, the error is printed and messageAction
                // keeps its default.
                try {
                    action = JSONArray(messageAction)
                } catch (e: Exception) {
                    e.printStackTrace()
                    action = null
                }

                if (null != action) {
                    val actionJSONArray = JSONArray(messageAction)
                    var messageActions: ArrayList<MessageAction> = arrayListOf<MessageAction>()
                    for (i in 0 until actionJSONArray.length()) {
                        // Elements that are not objects are skipped, but an object without an
                        // "action" key throws and, through the outer catch, makes parseMessage
                        // return null.
                        val widgetIdJSONObject = actionJSONArray!!.optJSONObject(i)
                        if (null != widgetIdJSONObject) {
                            var act = MessageAction()
                            act.action = widgetIdJSONObject!!.getString("action")
                            act.targetContent = widgetIdJSONObject!!.optString("title")
                            messageActions.add(act)
                        }
                    }
                    message.messageAction = messageActions
                }
            }
            return message
        } catch (e: Exception) {
            Logger.debug(e.message, ResponseParser::class.java)
            return null
        }
    }

    /**
     * A body without NoReadNum gives 0; only an unparsable body leaves r.data unset.
     */
    private fun parseUnreadCountResponse(r: HttpResponse<Int>, jsonResp: String) {
        try {
            val json = JSONObject(jsonResp)
            r.data = json.optInt("NoReadNum",0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
