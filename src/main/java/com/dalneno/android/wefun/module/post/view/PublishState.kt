/*
 * Two states of an upload: still running, or failed.
 */
package com.dalneno.android.wefun.module.post.view

enum class PublishState {
    PUBLISHING, PUBLISH_FAILED
}
