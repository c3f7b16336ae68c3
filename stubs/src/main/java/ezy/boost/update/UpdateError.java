/*
 * Stands in for the update library (ezy.boost.update), which no registry serves:
 * why a check or download ended without an update.
 */
package ezy.boost.update;

public class UpdateError extends Throwable {
    public static final int UPDATE_IGNORED = 1001;
    public static final int UPDATE_NO_NEWER = 1002;
    public static final int CHECK_NETWORK_IO = 2004;
    public static final int CHECK_HTTP_STATUS = 2005;
    public static final int CHECK_PARSE = 2006;
    public static final int DOWNLOAD_NETWORK_IO = 3005;
    public static final int DOWNLOAD_HTTP_STATUS = 3008;

    public final int code;

    public UpdateError(int code) {
        super("update error " + code);
        this.code = code;
    }
}
