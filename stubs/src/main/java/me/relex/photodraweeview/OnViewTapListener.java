/*
 * Stands in for PhotoDraweeView (me.relex.photodraweeview), which no registry serves:
 * told of a single tap anywhere on the view.
 */
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
