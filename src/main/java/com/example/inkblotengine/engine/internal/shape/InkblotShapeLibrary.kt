/*
 * Turns a fixed list of 30 drawables into two cached products, looked up by shape index. bitmap
 * decodes a 1024x1024 ARGB_8888 source and keeps up to four in an LRU cache. canvasSdf downscales
 * that source to a 256x256 byte mask and keeps it per index until dispose. Both caches and the
 * disposed flag sit behind one lock, and after dispose every call to either method throws.
 * canvasSdf returns the cached array itself, so every caller of the same index shares one
 * instance.
 */
package com.example.inkblotengine.engine.internal.shape

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import com.meldelia.app.R

/**
 * Loads the inkblot shape drawables and provides decoded source bitmaps and
 * 256x256 canvas SDFs as plain [ByteArray]s.
 */
class InkblotShapeLibrary(
    private val resources: Resources
) {
    private val cacheLock = Any()
    /**
     * LruCache's default sizeOf counts each entry as 1, so at most four bitmaps stay cached. An
     * evicted bitmap is decoded again on its next request.
     */
    private val bitmapCache = LruCache<Int, Bitmap>(BITMAP_CACHE_SIZE)

    /**
     * One slot per shape index, where null means the mask is not built yet. Entries are never
     * evicted, only cleared by dispose.
     */
    private val canvasSdfCache = arrayOfNulls<ByteArray>(SHAPE_RESOURCE_IDS.size)
    private var isDisposed = false

    val size: Int get() = SHAPE_RESOURCE_IDS.size

    fun resourceId(index: Int): Int {
        // With 30 ids the valid range is 0..29. Any other index throws IllegalArgumentException
        // before a cache or decode is touched.
        require(index in SHAPE_RESOURCE_IDS.indices) {
            "Inkblot shape index $index is outside 0..${SHAPE_RESOURCE_IDS.lastIndex}"
        }
        return SHAPE_RESOURCE_IDS[index]
    }

    /** Decoded 1024x1024 source bitmap, kept in a small LRU cache. */
    fun bitmap(index: Int): Bitmap = synchronized(cacheLock) {
        checkNotDisposed()
        // On a miss the decode runs while the lock is held. If the decode throws, nothing is put
        // into the cache.
        bitmapCache[index] ?: decodeBitmap(index).also { bitmapCache.put(index, it) }
    }

    /** 256x256 mask, row-major, one byte (the red channel) per pixel. */
    fun canvasSdf(index: Int): ByteArray = synchronized(cacheLock) {
        checkNotDisposed()
        resourceId(index) // Fails fast on an out-of-range index.
        // createCanvasSdf calls bitmap while cacheLock is already held. JVM monitors are
        // reentrant, so this nests instead of deadlocking.
        canvasSdfCache[index] ?: createCanvasSdf(index).also { canvasSdfCache[index] = it }
    }

    fun dispose() = synchronized(cacheLock) {
        // Calling dispose again does nothing. Later bitmap and canvasSdf calls fail in
        // checkNotDisposed.
        if (!isDisposed) {
            isDisposed = true
            bitmapCache.evictAll()
            canvasSdfCache.fill(null)
        }
    }

    private fun checkNotDisposed() {
        check(!isDisposed) { "InkblotShapeLibrary has been disposed" }
    }

    private fun decodeBitmap(index: Int): Bitmap {
        val resourceId = resourceId(index)
        // Decode at full resolution without density scaling.
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeResource(resources, resourceId, options)
            ?: error("Unable to decode inkblot shape at index $index (resource $resourceId)")
        // A drawable of the wrong size fails here with IllegalStateException, so it never reaches
        // the cache.
        check(decoded.width == SOURCE_SIZE && decoded.height == SOURCE_SIZE) {
            "Inkblot shape at index $index must be ${SOURCE_SIZE}x$SOURCE_SIZE, " +
                "but was ${decoded.width}x${decoded.height}"
        }
        return decoded
    }

    private fun createCanvasSdf(index: Int): ByteArray {
        val source = bitmap(index)
        // Filtered 4:1 downscale, 1024 to 256. Because the sizes differ this yields a new bitmap,
        // so the recycle below never touches the cached source.
        val scaled = Bitmap.createScaledBitmap(source, CANVAS_SIZE, CANVAS_SIZE, true)
        return try {
            val pixels = IntArray(CANVAS_SIZE * CANVAS_SIZE)
            // Stride 256 gives row-major order, with pixel (x, y) at y*256+x across 65536 entries.
            // Red values above 127 are stored as negative signed bytes, e.g. 200 becomes -56, so
            // readers must mask with 0xFF.
            scaled.getPixels(pixels, 0, CANVAS_SIZE, 0, 0, CANVAS_SIZE, CANVAS_SIZE)
            // The red channel carries the mask value.
            ByteArray(pixels.size) { Color.red(pixels[it]).toByte() }
        } finally {
            scaled.recycle()
        }
    }

    private companion object {
        const val SOURCE_SIZE = 1024
        const val CANVAS_SIZE = 256
        const val BITMAP_CACHE_SIZE = 4

        private val SHAPE_RESOURCE_IDS = intArrayOf(
            R.drawable.inkblot_sdf_01,
            R.drawable.inkblot_sdf_02,
            R.drawable.inkblot_sdf_03,
            R.drawable.inkblot_sdf_04,
            R.drawable.inkblot_sdf_05,
            R.drawable.inkblot_sdf_06,
            R.drawable.inkblot_sdf_07,
            R.drawable.inkblot_sdf_08,
            R.drawable.inkblot_sdf_09,
            R.drawable.inkblot_sdf_10,
            R.drawable.inkblot_sdf_11,
            R.drawable.inkblot_sdf_12,
            R.drawable.inkblot_sdf_13,
            R.drawable.inkblot_sdf_14,
            R.drawable.inkblot_sdf_15,
            R.drawable.inkblot_sdf_16,
            R.drawable.inkblot_sdf_17,
            R.drawable.inkblot_sdf_18,
            R.drawable.inkblot_sdf_19,
            R.drawable.inkblot_sdf_20,
            R.drawable.inkblot_sdf_21,
            R.drawable.inkblot_sdf_22,
            R.drawable.inkblot_sdf_23,
            R.drawable.inkblot_sdf_24,
            R.drawable.inkblot_sdf_25,
            R.drawable.inkblot_sdf_26,
            R.drawable.inkblot_sdf_27,
            R.drawable.inkblot_sdf_28,
            R.drawable.inkblot_sdf_29,
            R.drawable.inkblot_sdf_30
        )
    }
}
