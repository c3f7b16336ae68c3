/*
 * Stands in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * one title of a CommonNavigator, told how selected it is as the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** The page of this title is being left; leavePercent goes from 0 (selected) to 1 (left). */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** The page of this title is being entered; enterPercent goes from 0 (not yet) to 1 (selected). */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
