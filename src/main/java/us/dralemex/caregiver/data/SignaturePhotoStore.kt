/*
 * Stores signature photos in two directories: camera captures are temp files under the cache
 * directory, and importCamera turns one into a re-encoded JPEG under app-private files. Membership
 * checks compare a file's canonical parent with each directory, and the delete, copy, data URI and
 * thumbnail calls each run one before touching the file. importCamera leaves the capture in place,
 * so it is removed separately with deleteCamera. Managed photos can be copied to queued files or
 * read back as Base64 data URIs, with SignaturePhotoSizing limits checked on the bytes.
 */
package us.dralemex.caregiver.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Manages signature photo files: transient camera captures in the cache
 * directory and re-encoded photos in app-private storage.
 */
class SignaturePhotoStore(context: Context) {
    private val photoDir = File(
        context.filesDir,
        "signature_photos",
    )
    private val cameraDir = File(
        context.cacheDir,
        "signature_camera",
    )

    fun newCameraFile(): File {
        // Fails with IllegalStateException if the directory is missing and cannot be created;
        // createTempFile then gives each capture a unique name.
        check(cameraDir.isDirectory || cameraDir.mkdirs())
        return File.createTempFile(
            "signature_",
            ".jpg",
            cameraDir,
        )
    }

    /**
     * Canonical paths resolve ".." and symlinks, so only direct children of the camera directory
     * match, not nested ones; any exception yields false.
     */
    fun isCameraFile(file: File): Boolean = runCatching {
        file.canonicalFile.parentFile ==
            cameraDir.canonicalFile
    }.getOrDefault(false)

    fun isManaged(file: File): Boolean = runCatching {
        file.canonicalFile.parentFile == photoDir.canonicalFile
    }.getOrDefault(false)

    fun delete(file: File): Boolean {
        if (!isManaged(file)) return false
        // A missing file counts as deleted, so repeated calls still return true.
        return !file.exists() || file.delete()
    }

    fun deleteCamera(file: File) {
        if (isCameraFile(file)) {
            file.delete()
        }
    }

    /**
     * Convert a transient camera capture into a private photo file.
     *
     * The image is re-encoded with EXIF orientation applied, scaled to the
     * sizing limits, and JPEG quality is stepped down (shrinking the image
     * further when needed) until the bytes fit.
     */
    fun importCamera(source: File): File {
        require(isCameraFile(source))
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(
            source.absolutePath,
            bounds,
        )
        // A bounds-only decode reports non-positive sizes when the file is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Unreadable camera image")
        }

        // Doubles until the longest edge divided by sample is at most 3200, e.g. 8000 px gives
        // 8000, 4000, 2000, so sample is 4.
        var sample = 1
        while (
            maxOf(bounds.outWidth, bounds.outHeight) / sample >
            3200
        ) {
            sample *= 2
        }
        val sampled = BitmapFactory.decodeFile(
            source.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
            },
        ) ?: throw IOException("Unreadable camera image")

        // Every bitmap created below is added here so the finally block recycles them whether the
        // method returns or throws.
        val decoded = mutableSetOf<Bitmap>(sampled)
        try {
            val orientation = ExifInterface(source).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val oriented = orient(sampled, orientation)
            // orient hands back its input for normal or unrecognised orientations, which is
            // already tracked.
            if (oriented !== sampled) decoded += oriented

            val initial = SignaturePhotoSizing.dimensions(
                oriented.width, oriented.height)
            var current = Bitmap.createScaledBitmap(oriented, initial.first, initial.second, true)
            decoded += current
            while (true) {
                var encoded: ByteArray? = null
                // Qualities are tried in order and the first encoding that fits is kept.
                for (quality in SignaturePhotoSizing.qualities) {
                    val output = ByteArrayOutputStream()
                    if (!current.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        throw IOException("Could not save camera image")
                    }
                    val candidate = output.toByteArray()
                    if (SignaturePhotoSizing.fits(candidate.size)) {
                        encoded = candidate
                        break
                    }
                }
                if (encoded != null) {
                    check(photoDir.isDirectory || photoDir.mkdirs())
                    val out = File(photoDir, "signature_${UUID.randomUUID()}.jpg")
                    try {
                        FileOutputStream(out).use { it.write(encoded) }
                        return out
                    } catch (error: Throwable) {
                        // Removes a partly written file so no broken photo is left in the managed
                        // directory.
                        out.delete()
                        throw error
                    }
                }
                // No quality fits: shrink the current image by a quarter and retry.
                val currentEdge = maxOf(current.width, current.height)
                // A one-pixel edge cannot shrink further, so this stops the loop instead of
                // retrying forever.
                if (currentEdge == 1) {
                    throw IOException("Could not fit camera image")
                }
                // Each round targets three quarters of the longest edge, e.g. 2000, then 1500,
                // then 1125.
                val size = SignaturePhotoSizing.dimensions(
                    current.width, current.height, (currentEdge * 3 / 4).coerceAtLeast(1))
                current = Bitmap.createScaledBitmap(current, size.first, size.second, true)
                decoded += current
            }
        } finally {
            decoded.forEach(Bitmap::recycle)
        }
    }

    /**
     * Builds a matrix from the EXIF orientation and redraws the bitmap through it.
     */
    private fun orient(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // setRotate replaces the matrix and postScale then mirrors the rotated result.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Copy a managed photo into a new queued file in app-private storage. */
    fun copyForOutbox(file: File): File {
        require(isManaged(file) && file.isFile)
        // The file stays in photoDir, so isManaged still accepts the queued copy.
        val queued = File(photoDir, "queued_${UUID.randomUUID()}.jpg")
        try {
            // copyTo without overwrite throws if the target already exists.
            file.copyTo(queued)
            return queued
        } catch (error: Throwable) {
            queued.delete()
            throw error
        }
    }

    /** Return the JPEG bytes as a Base64 data URI. */
    fun dataUri(file: File): String {
        require(isManaged(file) && file.isFile)
        // Checks the size on disk before reading, so an oversized file is never loaded into
        // memory.
        require(file.length() < SignaturePhotoSizing.MAX_DATA_URI_BYTES)
        val bytes = file.readBytes()
        // Checks the bytes actually read, since the file may have changed after the length check.
        require(SignaturePhotoSizing.fits(bytes.size))
        // NO_WRAP keeps the Base64 text on one line, as a data URI needs.
        return "data:image/jpeg;base64," +
            Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * inSampleSize 4 decodes at a quarter of each dimension; null comes back for unmanaged or
     * undecodable files.
     */
    fun thumbnail(file: File): Bitmap? = when {
        !isManaged(file) || !file.isFile -> null
        else -> BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = 4 },
        )
    }

    companion object {
        const val LOCAL_CLIENT_PATH = "local_client_signature_photo_path"
        const val LOCAL_CAREGIVER_PATH = "local_caregiver_signature_photo_path"

        /**
         * Groups both path constants so they can be checked together.
         */
        val LOCAL_PATHS = setOf(
            LOCAL_CLIENT_PATH,
            LOCAL_CAREGIVER_PATH,
        )
    }
}
