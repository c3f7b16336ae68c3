/*
 * Stands in for the update library (ezy.boost.update), which no registry serves:
 * turns the update server'"'"'s answer into an UpdateInfo.
 */
package ezy.boost.update;

public interface IUpdateParser {
    UpdateInfo parse(String source) throws Exception;
}
