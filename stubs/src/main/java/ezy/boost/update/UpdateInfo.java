/*
 * Stands in for the update library (ezy.boost.update), which no registry serves:
 * what the update server offers.
 */
package ezy.boost.update;

public class UpdateInfo {
    /** A newer version is offered. */
    public boolean hasUpdate = false;
    /** Download it without asking first. */
    public boolean isSilent = false;
    /** The prompt can't be dismissed. */
    public boolean isForce = false;
    /** Install as soon as it is downloaded. */
    public boolean isAutoInstall = true;
    /** The prompt offers to ignore this version. */
    public boolean isIgnorable = true;

    public int versionCode;
    public String versionName;
    public String updateContent;
    /** Where the APK is downloaded from. */
    public String url;
    /** Names this version: the ignore key and the downloaded file's name. */
    public String md5;
    /** APK size in bytes. */
    public long size;
}
