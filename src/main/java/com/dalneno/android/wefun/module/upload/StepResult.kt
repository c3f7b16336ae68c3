/*
 * Carries the outcome of one numbered step, where a state of zero counts as success and any other
 * state as failure.
 */
package com.dalneno.android.wefun.module.upload

data class StepResult(val step: Int, val state: Int, val msg: String = "", val data: Any? = null){
    val isSuccess: Boolean
        get() = state == 0

    override fun toString(): String {
        return "step:$step; state:$state, msg:$msg"
    }
}
