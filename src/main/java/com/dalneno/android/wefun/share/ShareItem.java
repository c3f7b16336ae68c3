/*
 * Holds the data for one share target shown in a paged indicator: its package and activity, texts,
 * icon and selected state.
 */
package com.dalneno.android.wefun.share;

import android.graphics.drawable.Drawable;

import com.dalneno.android.common.view.indicator.model.PageItem;

public class ShareItem implements PageItem {
  private String key;
  private String packageName;
  private String activityName;
  private String subtitle;
  private String label;
  private Drawable icon;
  /**
   * ShareItemProvider sets this when the target package is installed, and sets it to true for
   * built-in actions.
   */
  private boolean selected;

  public ShareItem() {
    super();
  }


  @Override
  public void select(int position) {

  }

  /**
   * Arguments are stored by name, so callers pass the label before the subtitle.
   */
  public ShareItem(String key, String packageName, String activityName, String label, String subtitle, Drawable icon,
                   boolean selected) {
    super();
    this.key = key;
    this.packageName = packageName;
    this.activityName = activityName;
    this.subtitle = subtitle;
    this.label = label;
    this.icon = icon;
    this.selected = selected;
  }

  /**
   * Hash and equality use only the key, so two items with the same key match even if their package
   * or activity differ. A null key hashes to 31.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((key == null) ? 0 : key.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Because classes are compared exactly, a subclass instance never equals a ShareItem.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ShareItem other = (ShareItem) obj;
    // Two null keys count as equal.
    if (key == null) {
      if (other.key != null) {
        return false;
      }
    } else if (!key.equals(other.key)) {
      return false;
    }
    return true;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }


  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
