/*
 * Stands in for the update library (ezy.boost.update), which no registry serves:
 * told when a check finds no update to offer, or a check or download fails.
 */
package ezy.boost.update;

public interface OnFailureListener {
    void onFailure(UpdateError error);
}
