/*
 * Turns a picked or captured image URI into a private JPEG. importPhoto reads the source three
 * times, for bounds, sampled pixels and EXIF orientation, then applies the orientation and shrinks
 * the long edge to at most 1600 px. It writes through a temporary file into the photo directory
 * under a random name. newCameraFile only names a capture target in the cache directory, and
 * isManaged gates both delete and thumbnail.
 */
package us.dralemex.caregiver.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max

/**
 * Captures and imports private incident photos, stored as oriented, downscaled JPEGs in
 * app-private storage.
 */
class IncidentPhotoStore(private val context: Context) {
    private val photoDir = File(context.filesDir, PHOTO_DIRECTORY)
    private val cameraDir = File(context.cacheDir, CAMERA_DIRECTORY)

    @Throws(IOException::class)
    fun newCameraFile(): File {
        // Only the directory is ensured; the file is not created, just given a fresh random name.
        if (!cameraDir.exists() && !cameraDir.mkdirs()) throw IOException("Could not prepare the camera")
        return File(cameraDir, "camera_${UUID.randomUUID()}.jpg")
    }

    @Throws(IOException::class)
    fun importPhoto(uri: Uri): File {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; only a missing stream means the photo could not be opened.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit }
            ?: throw IOException("The selected photo could not be opened")
        // Non-positive bounds mean the decoder did not recognise the stream as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("That file is not a readable image")
        }
        var sample = 1
        // Power-of-two sampling until the long edge fits DECODE_EDGE: a 4000x3000 image stops at
        // sample 2 and decodes near 2000x1500, later scaled to 1600x1200.
        while (max(bounds.outWidth, bounds.outHeight) / sample > DECODE_EDGE) sample *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decode) }
            ?: throw IOException("That image format could not be read")
        // A fresh stream is opened because each decode consumes its own; missing or unreadable
        // EXIF falls back to normal orientation instead of failing.
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val oriented = orient(decoded, orientation)
        val scaled = scaleToLongEdge(oriented, MAX_LONG_EDGE)

        // orient and scaleToLongEdge may return their input, so each bitmap is recycled only when
        // it is a distinct object, here and in finally.
        if (!photoDir.exists() && !photoDir.mkdirs()) {
            if (scaled !== oriented) scaled.recycle()
            if (oriented !== decoded) oriented.recycle()
            decoded.recycle()
            throw IOException("Could not prepare private photo storage")
        }
        val target = File(photoDir, "incident_${UUID.randomUUID()}.jpg")
        val temporary = File(photoDir, "${target.name}.tmp")
        // finally frees the bitmaps and deletes the temporary file on success or failure; after a
        // rename that delete is a no-op.
        return try {
            temporary.outputStream().buffered().use { output ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                    throw IOException("The photo could not be converted to JPEG")
                }
            }
            // Same-directory rename is atomic. The copy fallback only runs on a filesystem that
            // rejects the rename and still writes through a temporary file.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            target
        } finally {
            if (scaled !== oriented) scaled.recycle()
            if (oriented !== decoded) oriented.recycle()
            decoded.recycle()
            temporary.delete()
        }
    }

    /** Only files directly inside the app-private photo directory count as incident attachments. */
    fun isManaged(file: File): Boolean = runCatching {
        // Canonical paths resolve symlinks and dot segments, so look-alike paths and files in
        // subdirectories fail, and an I/O error counts as unmanaged.
        file.canonicalFile.parentFile == photoDir.canonicalFile
    }.getOrDefault(false)

    /**
     * True for a managed file already gone; false, without touching it, for any file outside the
     * directory.
     */
    fun delete(file: File): Boolean = isManaged(file) && (!file.exists() || file.delete())

    fun thumbnail(file: File, targetPx: Int): Bitmap? {
        if (!isManaged(file) || !file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Stops once the long edge is at most twice targetPx: 1600 px with targetPx 200 reaches
        // sample 4 and decodes 400 px. A failed bounds decode leaves outWidth negative, so the
        // loop is skipped.
        while (max(bounds.outWidth, bounds.outHeight) / sample > targetPx * 2) sample *= 2
        return BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) },
        )
    }

    private fun orient(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse uses
            // -90 degrees instead.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Keeps the aspect ratio and clamps each side to at least 1 px, so a very thin image never
     * gets a zero dimension.
     */
    private fun scaleToLongEdge(source: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = max(source.width, source.height)
        if (longEdge <= maxEdge) return source
        val scale = maxEdge.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    companion object {
        private const val PHOTO_DIRECTORY = "incident_photos"
        private const val CAMERA_DIRECTORY = "incident_camera"
        private const val MAX_LONG_EDGE = 1600
        private const val DECODE_EDGE = 2400
        private const val JPEG_QUALITY = 85
    }
}
