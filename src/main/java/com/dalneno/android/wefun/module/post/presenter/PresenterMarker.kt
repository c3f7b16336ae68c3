/*
 * Declares an empty interface; implementing it adds no members or behavior.
 */
package com.dalneno.android.wefun.module.post.presenter

interface PresenterMarker {
}
