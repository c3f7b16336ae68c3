/*
 * Keeps the order and repeats of the first list, and calls contains once per item, so cost grows
 * with the product of the two sizes.
 */
package com.dalneno.android.wefun.util2

import java.util.ArrayList

object ListUtils {

  /**
   * 返回前者中不存在于后者的所有元素的集合
   */ 
  fun<T> difference(duplicateList: ArrayList<T>, baseList: ArrayList<T>): ArrayList<T> {
    val resList = ArrayList<T>()
    duplicateList.forEach { item ->
      if (!baseList.contains(item)) {
        resList.add(item)
      }
    }

    return resList
  }
}
