// Stand-in for the Filament renderer (com.google.android.filament), written for this project:
// only the classes and members the app calls. It keeps what it is handed and draws nothing.
// No native code, no network.
package com.google.android.filament

import java.nio.Buffer
import java.nio.ByteBuffer

object Filament {
    /**
     * Does nothing in this stub; Filament's init loads its native library before any engine is
     * created.
     */
    fun init() {}
}

class Engine private constructor(val backend: Backend) {
    enum class Backend { OPENGL, VULKAN }

    /** Renderable settings by entity, as RenderableManager.Builder.build left them. */
    val renderables = mutableMapOf<Int, RenderableManager.Builder>()

    fun createRenderer(): Renderer = Renderer()
    fun createScene(): Scene = Scene()
    fun createView(): View = View()
    fun createCamera(entity: Int): Camera = Camera(entity)
    fun createSwapChain(surface: Any, flags: Long): SwapChain = SwapChain(surface, flags)
    fun destroySwapChain(swapChain: SwapChain) {}
    fun destroyRenderer(renderer: Renderer) {}
    fun destroyScene(scene: Scene) {}
    fun destroyView(view: View) {}
    fun destroyEntity(entity: Int) {
        renderables.remove(entity)
    }
    fun destroyMaterial(material: Material) {}
    fun destroyMaterialInstance(materialInstance: MaterialInstance) {}
    fun destroyTexture(texture: Texture) {}
    fun destroyVertexBuffer(vertexBuffer: VertexBuffer) {}
    fun destroyIndexBuffer(indexBuffer: IndexBuffer) {}
    /**
     * Returns at once in this stub; Filament's flushAndWait blocks until the engine has executed
     * all pending commands.
     */
    fun flushAndWait() {}
    fun destroy() {
        renderables.clear()
    }

    companion object {
        @JvmStatic
        fun create(backend: Backend): Engine = Engine(backend)
    }
}

class EntityManager private constructor() {
    private var next = 1

    @Synchronized
    fun create(): Int = next++
    fun destroy(entity: Int) {}

    companion object {
        private val instance = EntityManager()

        @JvmStatic
        fun get(): EntityManager = instance
    }
}

class SwapChain internal constructor(val nativeWindow: Any, val flags: Long)

class Renderer internal constructor() {
    class ClearOptions {
        var clearColor = FloatArray(4)
        var clear = false
    }

    var clearOptions = ClearOptions()

    /**
     * Always true in this stub, so no frame is ever skipped; Filament's beginFrame returns false
     * when the frame should be skipped.
     */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean = true
    fun render(view: View) {}
    fun endFrame() {}
}

class Scene internal constructor() {
    val entities = linkedSetOf<Int>()

    fun addEntity(entity: Int) {
        entities += entity
    }

    fun removeEntity(entity: Int) {
        entities -= entity
    }
}

class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

class View internal constructor() {
    enum class QualityLevel { LOW, MEDIUM, HIGH }

    class RenderQuality {
        var hdrColorBuffer = QualityLevel.HIGH
    }

    class MultiSampleAntiAliasingOptions {
        var enabled = false
        var sampleCount = 4
    }

    class BloomOptions {
        var enabled = false
        var strength = 0.10f
        var resolution = 384
        var levels = 6
        var threshold = true
        var quality = QualityLevel.LOW
    }

    class DynamicResolutionOptions {
        var enabled = false
        var minScale = 0.5f
        var maxScale = 1.0f
        var quality = QualityLevel.LOW
    }

    var scene: Scene? = null
    var camera: Camera? = null
    var isPostProcessingEnabled = true
    var viewport = Viewport(0, 0, 0, 0)
    var renderQuality = RenderQuality()
    var multiSampleAntiAliasingOptions = MultiSampleAntiAliasingOptions()
    var bloomOptions = BloomOptions()
    var dynamicResolutionOptions = DynamicResolutionOptions()
}

class Camera internal constructor(val entity: Int) {
    enum class Fov { VERTICAL }

    /** fovInDegrees, aspect, near, far, direction. */
    var projectionArgs: List<Any> = emptyList()
        private set

    /** eye, center and up, x y z each. */
    var lookAtArgs = DoubleArray(9)
        private set

    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        projectionArgs = listOf(fovInDegrees, aspect, near, far, direction)
    }

    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {
        lookAtArgs = doubleArrayOf(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ)
    }
}

class Box(centerX: Float, centerY: Float, centerZ: Float, halfExtentX: Float, halfExtentY: Float, halfExtentZ: Float) {
    val center = floatArrayOf(centerX, centerY, centerZ)
    val halfExtent = floatArrayOf(halfExtentX, halfExtentY, halfExtentZ)
}

/** Accepts any bytes as the material package. */
class Material internal constructor(val payload: Buffer, val size: Int) {
    class Builder {
        private var payload: Buffer = ByteBuffer.allocate(0)
        private var size = 0

        fun payload(buffer: Buffer, size: Int): Builder = apply {
            payload = buffer
            this.size = size
        }

        fun build(engine: Engine): Material = Material(payload, size)
    }

    fun createInstance(): MaterialInstance = MaterialInstance(this)
}

class MaterialInstance internal constructor(val material: Material) {
    enum class FloatElement { FLOAT4 }

    /** Last value set under each parameter name. */
    val parameters = mutableMapOf<String, Any>()

    fun setParameter(name: String, x: Float) {
        parameters[name] = x
    }

    fun setParameter(name: String, x: Float, y: Float) {
        parameters[name] = floatArrayOf(x, y)
    }

    fun setParameter(name: String, texture: Texture, sampler: TextureSampler) {
        parameters[name] = texture to sampler
    }

    fun setParameter(name: String, type: FloatElement, v: FloatArray, offset: Int, count: Int) {
        parameters[name] = listOf(type, v, offset, count)
    }
}

class Texture internal constructor(
    val width: Int,
    val height: Int,
    val levels: Int,
    val usage: Int,
    val sampler: Sampler,
    val format: InternalFormat,
) {
    enum class Sampler { SAMPLER_2D }
    enum class InternalFormat { SRGB8_A8 }

    class Builder {
        private var width = 1
        private var height = 1
        private var levels = 1
        private var usage = 0
        private var sampler = Sampler.SAMPLER_2D
        private var format = InternalFormat.SRGB8_A8

        fun width(width: Int): Builder = apply { this.width = width }
        fun height(height: Int): Builder = apply { this.height = height }
        fun levels(levels: Int): Builder = apply { this.levels = levels }
        fun usage(flags: Int): Builder = apply { usage = flags }
        fun sampler(target: Sampler): Builder = apply { sampler = target }
        fun format(format: InternalFormat): Builder = apply { this.format = format }
        fun build(engine: Engine): Texture = Texture(width, height, levels, usage, sampler, format)
    }

    /**
     * Does nothing in this stub; Filament fills the texture's lower mip levels from level 0.
     */
    fun generateMipmaps(engine: Engine) {}
}

class TextureSampler(val minFilter: MinFilter, val magFilter: MagFilter, val wrapMode: WrapMode) {
    enum class MinFilter { LINEAR, LINEAR_MIPMAP_LINEAR }
    enum class MagFilter { LINEAR }
    enum class WrapMode { CLAMP_TO_EDGE }
}

class VertexBuffer internal constructor(
    val vertexCount: Int,
    val bufferCount: Int,
    /** bufferIndex, attributeType, byteOffset, byteStride by attribute. */
    val attributes: Map<VertexAttribute, List<Any>>,
) {
    enum class VertexAttribute { POSITION, COLOR, UV0 }
    enum class AttributeType { FLOAT2, FLOAT3, FLOAT4 }

    val buffers = mutableMapOf<Int, Buffer>()

    fun setBufferAt(engine: Engine, bufferIndex: Int, buffer: Buffer) {
        buffers[bufferIndex] = buffer
    }

    class Builder {
        private var vertexCount = 0
        private var bufferCount = 0
        private val attributes = linkedMapOf<VertexAttribute, List<Any>>()

        fun vertexCount(vertexCount: Int): Builder = apply { this.vertexCount = vertexCount }
        fun bufferCount(bufferCount: Int): Builder = apply { this.bufferCount = bufferCount }
        fun attribute(
            attribute: VertexAttribute,
            bufferIndex: Int,
            attributeType: AttributeType,
            byteOffset: Int,
            byteStride: Int,
        ): Builder = apply { attributes[attribute] = listOf(bufferIndex, attributeType, byteOffset, byteStride) }
        fun build(engine: Engine): VertexBuffer = VertexBuffer(vertexCount, bufferCount, attributes.toMap())
    }
}

class IndexBuffer internal constructor(val indexCount: Int, val indexType: Builder.IndexType) {
    var data: Buffer? = null
        private set

    fun setBuffer(engine: Engine, buffer: Buffer) {
        data = buffer
    }

    class Builder {
        enum class IndexType { USHORT, UINT }

        private var indexCount = 0
        private var indexType = IndexType.USHORT

        fun indexCount(indexCount: Int): Builder = apply { this.indexCount = indexCount }
        fun bufferType(indexType: IndexType): Builder = apply { this.indexType = indexType }
        fun build(engine: Engine): IndexBuffer = IndexBuffer(indexCount, indexType)
    }
}

class RenderableManager private constructor() {
    enum class PrimitiveType { LINES, TRIANGLES }

    /** Keeps every setting under its member's name (geometry and material also by index). */
    class Builder(val count: Int) {
        val settings = linkedMapOf<String, Any>()

        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer): Builder =
            apply { settings["geometry$index"] = listOf(type, vertices, indices) }
        fun material(index: Int, material: MaterialInstance): Builder = apply { settings["material$index"] = material }
        fun instances(instanceCount: Int): Builder = apply { settings["instances"] = instanceCount }
        fun boundingBox(aabb: Box): Builder = apply { settings["boundingBox"] = aabb }
        fun culling(enabled: Boolean): Builder = apply { settings["culling"] = enabled }
        fun castShadows(enabled: Boolean): Builder = apply { settings["castShadows"] = enabled }
        fun receiveShadows(enabled: Boolean): Builder = apply { settings["receiveShadows"] = enabled }
        fun priority(priority: Int): Builder = apply { settings["priority"] = priority }
        /**
         * Stores the builder in the engine's renderables map under the entity; Filament instead
         * attaches a renderable component to that entity.
         */
        fun build(engine: Engine, entity: Int) {
            engine.renderables[entity] = this
        }
    }
}
