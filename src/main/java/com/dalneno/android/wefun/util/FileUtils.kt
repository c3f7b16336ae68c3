/*
 * Deletes a single file, or a directory with everything below it, removing children first because
 * File.delete only removes an empty directory.
 */
package com.dalneno.android.wefun.util

import java.io.File

object FileUtils {
    private fun deleteRecursively(file: File) {
        val files = file.listFiles()
        if (files != null) {
            for (tmpFile in files) {
                if (tmpFile.isDirectory) {
                    deleteRecursively(tmpFile)
                } else {
                    tmpFile.delete()
                }
            }
            file.delete()
        }
    }

    fun deletePath(path: String): Boolean {
        val file = File(path)
        if (file.isDirectory) {
            deleteRecursively(file)
        } else {
            file.delete()
        }
        // Returns true whatever the deletes did.
        return true
    }
}
