/*
 * Exercises four separate pieces under Robolectric: the photo viewer activity, importing a script
 * from a folder chosen through the document tree picker, the intent sender result contract, and
 * the object pool. The import test serves its picked folder through FolderDocuments, a content
 * provider under a fixed authority. Its root sits in a shared companion field, so a test must
 * assign root before the provider is registered or queried. Control runs from a tap on a broken
 * local script, through the confirmation dialog and the tree picker intent, to a picker result
 * supplied by the test. The test then waits until the imported zip has left the picked folder.
 */
package com.ralvero.robotmon

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.widget.ImageView
import androidx.activity.result.IntentSenderRequest
import app.fragments.LocalScriptFragment
import app.intent.IntentSenderRequestContract
import app.pool.ObjectPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PhotoImportAndHelpersTest {

    /**
     * The system's document picker side: documents over a folder on this machine, answered in the
     * calls that DocumentFile makes (queries by column, opening a file, the delete call).
     */
    class FolderDocuments : ContentProvider() {
        /**
         * Document ids are paths relative to root. The tree id MyImport maps to root/MyImport, and
         * the child id MyImport/index.zip maps to root/MyImport/index.zip.
         */
        private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))

        /**
         * Returning true tells the framework the provider loaded, so setupContentProvider can
         * finish creating it.
         */
        override fun onCreate() = true

        /**
         * A uri whose path ends in /children lists the directory named by its document id,
         * building child ids as parent/name. Any other uri answers for that single document. For
         * id MyImport holding index.zip, the ids are [MyImport/index.zip].
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
            val parentId = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.path!!.endsWith("/children")) File(root, parentId).list()!!.map { "$parentId/$it" } else listOf(parentId)
            // Cells follow the order of the requested projection, and a column this provider
            // doesn't know gets null, so each row matches the projection's width.
            return MatrixCursor(projection).apply {
                ids.forEach { id ->
                    val file = File(root, id)
                    addRow(projection!!.map { column ->
                        when (column) {
                            Document.COLUMN_DOCUMENT_ID -> id
                            Document.COLUMN_DISPLAY_NAME -> file.name
                            Document.COLUMN_SIZE -> file.length()
                            // Every non-directory is reported as a zip, the only file type the
                            // import test puts in the picked folder.
                            Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/zip"
                            else -> null
                        }
                    })
                }
            }
        }

        /**
         * Always opens read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            // Handles the delete request by removing the file behind the uri carried in the
            // extras. The import test polls for that removal.
            if (method == "android:deleteDocument") file(extras!!.getParcelable<Uri>("uri")!!).delete()
            return null
        }

        /**
         * The remaining provider operations are not used by the import. They report no type, no
         * inserted uri and zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Must match both the authority given to setupContentProvider and the one in
             * buildTreeDocumentUri.
             */
            const val AUTHORITY = "test.documents"
            /**
             * Shared by every provider instance. The import test sets it to a fresh temp directory
             * before registering the provider and deletes it at the end.
             */
            lateinit var root: File
        }
    }

    @Before
    fun setUp() = setUpProviders()

    @Test
    fun thePhotoViewerShowsTheImageBytesItIsGivenAndNothingWithout() {
        // Encodes a 30 by 20 bitmap to PNG bytes, so the decoded drawable's size shows that the
        // viewer used exactly these bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app(), PhotoViewActivity::class.java).putExtra(PhotoViewActivity.photoExtraKey, png.toByteArray())
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, intent).setup().get()
        val bitmap = (viewer.findViewById<ImageView>(IdRes.photo_view).drawable as BitmapDrawable).bitmap
        assertEquals(30, bitmap.width)
        assertEquals(20, bitmap.height)
        // The action button closes the viewer.
        viewer.findViewById<View>(IdRes.action_button).performClick()
        assertTrue(viewer.isFinishing)

        // Started without the photo extra, the viewer leaves the image view with no drawable.
        val empty = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
        assertNull(empty.findViewById<ImageView>(IdRes.photo_view).drawable)
    }

    @Test
    fun aScriptWhoseZipCannotBeOpenedIsImportedFromAPickedFolder() {
        ShadowSettings.setCanDrawOverlays(true)
        // index.zip is made as a directory, so the local script Broken has a zip that cannot be
        // opened. That script is what leads to the import.
        File(scriptFolder("Broken"), "index.zip").mkdirs()
        FolderDocuments.root = Files.createTempDirectory("picked").toFile()
        val picked = File(FolderDocuments.root, "MyImport").apply { mkdirs() }
        // The picked folder holds a real zip with index.html and index.js, each containing a
        // one-line comment.
        ZipOutputStream(File(picked, "index.zip").outputStream()).use { zip ->
            listOf("index.html", "index.js").forEach { zip.putNextEntry(ZipEntry(it)); zip.write("// $it".toByteArray()) }
        }
        // Registered only after root has been set.
        Robolectric.setupContentProvider(FolderDocuments::class.java, FolderDocuments.AUTHORITY)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val local = main.pagerAdapter!!.getItem(0) as LocalScriptFragment
        // The first row is the broken script. Confirming the dialog that follows launches the tree
        // picker.
        local.binding.recyclerView.getChildAt(0).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)

        // Builds the tree uri a picker would return, with document id MyImport, which
        // FolderDocuments resolves to root/MyImport.
        val tree = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "MyImport")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("the import") { !File(picked, "index.zip").exists() }
        // The imported script is unpacked under the scripts directory by the picked folder's name
        // and listed in the Local tab.
        assertTrue(File(scriptsDir(), "MyImport/index.js").exists())
        assertTrue(texts(local.binding.recyclerView).contains("MyImport"))
        FolderDocuments.root.deleteRecursively()
    }

    @Test
    fun theIntentSenderContractWrapsTheRequestAndPassesTheResultThrough() {
        // An immutable PendingIntent for an empty Intent is enough to get a real IntentSender to
        // wrap.
        val sender = PendingIntent.getActivity(app(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender
        val request = IntentSenderRequest.Builder(sender).build()
        val contract = IntentSenderRequestContract()
        // createIntent carries the request as a parcelable extra under the contract's own action.
        // The assertion unwraps the extra and compares the sender.
        val intent = contract.createIntent(app(), request)
        assertEquals(IntentSenderRequestContract.ACTION_INTENT_SENDER_REQUEST, intent.action)
        assertEquals(sender, intent.getParcelableExtra<IntentSenderRequest>(IntentSenderRequestContract.EXTRA_INTENT_SENDER_REQUEST)!!.intentSender)
        // parseResult passes the code and data through unchanged, here a cancel with null data.
        val result = contract.parseResult(Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertNull(result.data)
    }

    @Test
    fun thePoolHandsBackTheLastReleasedAndRefusesWhenFullOrTwice() {
        val pool = ObjectPool(2)
        val a = Any()
        val b = Any()
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        // A third release exceeds capacity 2 and returns false rather than throwing.
        assertFalse(pool.release(Any()))
        // Last in, first out: b was released last.
        assertSame(b, pool.acquire())
        // a is still in the pool, so releasing it a second time throws IllegalStateException
        // instead of returning false.
        assertTrue(runCatching { pool.release(a) }.exceptionOrNull() is IllegalStateException)
        assertSame(a, pool.acquire())
        // Once both objects are taken, acquire gives null.
        assertNull(pool.acquire())
        // A capacity of zero is rejected when the pool is constructed.
        assertTrue(runCatching { ObjectPool(0) }.exceptionOrNull() is IllegalArgumentException)
    }
}
