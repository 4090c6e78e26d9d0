/*
 * Deletes a file or a whole folder tree; false means some part was left.
 */
package app.io

import java.io.File

object FileUtils {
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
}
