/*
 * Declares an ArrayList subtype that adds no members or behavior.
 */
package com.dalneno.android.wefun.util2

import java.util.ArrayList

class SizedArrayList<T> : ArrayList<T>()
