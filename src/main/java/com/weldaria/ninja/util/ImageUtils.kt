/*
 * Saves a Bitmap as a JPEG in app-private storage, decodes image files scaled down to a requested
 * size, and rotates bitmaps to match their EXIF orientation. saveBitmap writes once at quality 50
 * and rewrites the file at lower quality if the result is over 2 MB. decodeSampledBitmap first
 * reads only the image bounds, then uses calculateInSampleSize to pick a subsampling factor for
 * the real decode.
 */
package com.weldaria.ninja.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

object ImageUtils {

    fun saveBitmap(bitmap: Bitmap, activity: Activity?): String {
        val cw = ContextWrapper(activity)
        // getDir creates the private "Images" folder if it does not exist yet.
        val directory = cw.getDir("Images", Context.MODE_PRIVATE)
        // A random UUID name gives each call a new file instead of overwriting an earlier one.
        val myPath = File(directory, UUID.randomUUID().toString() + ".jpg")
        var fileOutputStream: OutputStream? = null

        try {
            fileOutputStream = FileOutputStream(myPath)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            logException(e)
        } catch (e: IOException) {
            e.printStackTrace()
            logException(e)
        } finally {
            fileOutputStream?.close()
        }

        val kilo: Long = 1024
        // Integer division gives whole megabytes, so 3,500,000 bytes is 3417 KB, which becomes 3
        // MB; anything under 3 MB yields at most 2 and skips the rewrite.
        val fileSize = (myPath.absoluteFile.length() / kilo) / kilo
        var quality: Long

        //original image size > 2MB = 2048kb
        if (fileSize > 2) {
            // Quality scales inversely with size: 5 MB gives 200 / 5 = 40, and 3 MB gives 66.
            quality = (2.toLong() * 100) / fileSize

            if (quality > 100) {
                quality = 100
            }
            // Reopening the stream truncates the same file, and the original bitmap is compressed
            // again rather than the first JPEG.
            fileOutputStream = FileOutputStream(myPath)
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), fileOutputStream)
                fileOutputStream.flush()
            } finally {
                fileOutputStream.close()
            }

            log("compress Quality ", quality.toString() + " - " + fileSize)
        }
        return myPath.absolutePath
    }

    /**
     * Returns the smaller of the two size ratios, so both dimensions stay at or above the request;
     * for example, 4000x3000 against 1000x1000 gives min(4, 3) = 3. Once the image is larger in
     * either dimension, reqHeight and reqWidth must be non-zero or the division throws.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqHeight: Int, reqWidth: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth

        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / reqHeight
            val halfWidth = width / reqWidth
            // A result of 0 (one side smaller than requested) is treated by BitmapFactory like 1.
            inSampleSize = if (halfHeight < halfWidth) halfHeight else halfWidth
        }
        return inSampleSize
    }

    /** Null when the file is missing, unreadable or not an image. */
    fun decodeSampledBitmap(path: String?, reqHeight: Int, reqWidth: Int): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // In bounds-only mode the decoder fills outHeight and outWidth without allocating pixels,
        // and it returns null, which is ignored here.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // A fresh Options object keeps inJustDecodeBounds false, so this decode returns real
        // pixels.
        val sampledOptions = BitmapFactory.Options()
        sampledOptions.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth)

        return BitmapFactory.decodeFile(path, sampledOptions)
    }

    /**
     * Only the 90, 180 and 270 rotations are applied; any other orientation value, or an
     * IOException while reading EXIF, returns the input bitmap unchanged.
     */
    fun fixOrientation(bitmap: Bitmap, imagePath: String): Bitmap {
        var rotatedBitmap = bitmap
        var exif: ExifInterface
        try {
            exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap = rotateBitmap(bitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap = rotateBitmap(bitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap = rotateBitmap(bitmap, 270f)
            }
        } catch (e: IOException) {
            logException(e)
        }

        return rotatedBitmap
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // Returns a new bitmap whose width and height swap for 90 and 270 degrees; filtering
        // smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
