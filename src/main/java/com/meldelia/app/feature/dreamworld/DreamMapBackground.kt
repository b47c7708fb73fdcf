/*
 * Draws a full-screen image behind the dream map in a Filament scene. The constructor loads a
 * compiled material and a PNG from assets, uploads the image as an sRGB texture, builds a
 * four-corner quad and adds it to the scene as one renderable entity. Call resize whenever the
 * viewport changes, so the material's uvScale crops the image to cover it without stretching.
 * close releases every Filament object this class created, but not the engine or scene passed in,
 * and nothing may be called afterwards.
 */
package com.meldelia.app.feature.dreamworld

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import com.google.android.filament.android.TextureHelper
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

internal class DreamMapBackground(
    context: Context,
    private val engine: Engine,
    private val scene: Scene,
) {
    private val material: Material
    private val instance: MaterialInstance
    private val texture: Texture
    private val vertices: VertexBuffer
    private val indices: IndexBuffer
    private val entity = EntityManager.get().create()
    private val imageAspect: Float

    init {
        val program = context.assets.open("dreamworld/dream_background.filamat").use(InputStream::readBytes)
        // The builder reads from the buffer's position, so flip rewinds it to the start after the
        // bytes are written.
        material = Material.Builder()
            .payload(buffer(program.size).apply { put(program); flip() }, program.size)
            .build(engine)
        instance = material.createInstance()
        val bitmap: Bitmap = context.assets.open("dreamworld/meldelia-space-background.png")
            .use { requireNotNull(BitmapFactory.decodeStream(it)) }
        // For example, a 2048×1024 image gives 2.0.
        imageAspect = bitmap.width.toFloat() / bitmap.height
        texture = Texture.Builder().width(bitmap.width).height(bitmap.height).levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8).build(engine)
        TextureHelper.setBitmap(engine, texture, 0, bitmap)
        bitmap.recycle()
        // The image is sampled with linear filtering, and coordinates outside the image are
        // clamped to its edge pixels.
        instance.setParameter(
            "image", texture, TextureSampler(
                TextureSampler.MinFilter.LINEAR,
                TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE,
            ),
        )
        // Sets uvScale before any real size is known, treating the viewport as square until the
        // first real resize.
        resize(width = 1, height = 1)
        // Full-screen quad, each vertex packed as x, y, z followed by u, v (20 bytes).
        vertices = VertexBuffer.Builder().vertexCount(4).bufferCount(1)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3, 0, 20,
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0, 0,
                VertexBuffer.AttributeType.FLOAT2, 12, 20,
            )
            .build(engine).also {
                // 4 vertices × 5 floats × 4 bytes gives 80 bytes. The corners run from (-1,-1) to
                // (1,1), and v is 1 at the bottom, so the image appears upright.
                it.setBufferAt(
                    engine, 0, buffer(80).apply {
                        floatArrayOf(
                            -1f, -1f, 0f, 0f, 1f, 1f, -1f, 0f, 1f, 1f, -1f, 1f, 0f,
                            0f, 0f, 1f, 1f, 0f, 1f, 0f,
                        ).forEach(::putFloat)
                        flip()
                    },
                )
            }
        indices = IndexBuffer.Builder().indexCount(6)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine).also {
                it.setBuffer(
                    engine,
                    buffer(12).apply {
                        // Two triangles, (0,1,2) and (2,1,3), together cover the quad; 6 shorts
                        // take 12 bytes.
                        shortArrayOf(0, 1, 2, 2, 1, 3).forEach(::putShort)
                        flip()
                    },
                )
            }
        // Culling is off, so the winding order of the triangles does not matter.
        RenderableManager.Builder(1)
            .geometry(
                0, RenderableManager.PrimitiveType.TRIANGLES,
                vertices, indices,
            )
            .material(0, instance).priority(0)
            .culling(false).castShadows(false)
            .receiveShadows(false).build(engine, entity)
        scene.addEntity(entity)
    }

    // Scales the UVs so the image covers the viewport while keeping its aspect ratio.
    fun resize(width: Int, height: Int) {
        // Clamping both sides to at least 1 avoids dividing by zero on an empty viewport.
        val viewport = width.coerceAtLeast(minimumValue = 1).toFloat() /
            height.coerceAtLeast(minimumValue = 1)
        // Only one axis is shrunk. With an image aspect of 2.0 on a 1080×2400 viewport (0.45), u
        // is 0.225 and v is 1. With a viewport aspect of 2.5, u is 1 and v is 0.8.
        instance.setParameter(
            "uvScale",
            min(a = 1f, b = viewport / imageAspect),
            min(a = 1f, b = imageAspect / viewport),
        )
    }

    /**
     * Teardown runs from the scene outwards. The entity leaves the scene first, then its
     * renderable goes before the buffers and instance it uses, and the instance goes before its
     * material.
     */
    fun close() {
        scene.removeEntity(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
        engine.destroyVertexBuffer(vertices)
        engine.destroyIndexBuffer(indices)
        engine.destroyMaterialInstance(instance)
        engine.destroyMaterial(material)
        engine.destroyTexture(texture)
    }

    /**
     * Filament reads these buffers natively, so they are direct and in native byte order.
     */
    private fun buffer(size: Int): ByteBuffer =
        ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
}
