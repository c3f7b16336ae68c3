package com.dalneno.android.wefun.comment

/**
 * One page of messages. It is not Parcelable. Equality compares the list element by element
 * through MessageItem.equals, plus the three flags and counts.
 */
class MessageListResponse(
    var list: ArrayList<MessageItem> = arrayListOf(),
    var hasNext: Boolean = false,
    var existVote: Boolean = false,
    var newVoteCount: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageListResponse) return false

        if (list != other.list) return false
        if (hasNext != other.hasNext) return false
        if (existVote != other.existVote) return false
        if (newVoteCount != other.newVoteCount) return false

        return true
    }

    override fun hashCode(): Int {
        var result = list.hashCode()
        result = 31 * result + (if (hasNext) 1 else 0)
        result = 31 * result + (if (existVote) 1 else 0)
        result = 31 * result + newVoteCount.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessageListResponse(list=$list, hasNext=$hasNext, existVote=$existVote, newVoteCount=$newVoteCount)"
    }


}
