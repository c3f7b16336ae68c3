/*
 * Stands in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * what a MagicIndicator asks of the navigator it shows.
 */
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
