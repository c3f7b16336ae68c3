/*
 * Stands in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * the horizontal extent of one title inside its navigator.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

public class PositionData {
    public int mLeft;
    public int mRight;

    public int width() {
        return mRight - mLeft;
    }
}
