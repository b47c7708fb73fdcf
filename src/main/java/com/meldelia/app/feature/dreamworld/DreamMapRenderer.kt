/*
 * Draws an interactive 3D dream map of glowing orbs, background stars and connecting paths with
 * Filament, inside a SurfaceView. Construction picks a backend, creates the engine, view and
 * camera, loads materials and the orb texture, builds the scene, then attaches to the surface.
 * Public calls change the payload, the selection or the camera state: payload and selection
 * changes rebuild every renderable, while camera gestures only re-aim the camera. Once
 * setActive(true) is called, a Choreographer callback renders every frame and adjusts quality from
 * frame timings. UiHelper callbacks own the swap chain, and close() tears everything down in
 * dependency order with the engine last.
 */
package com.meldelia.app.feature.dreamworld

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceView
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.TextureHelper
import com.google.android.filament.android.UiHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Filament objects are created on the calling thread and drawn from Choreographer callbacks, so
 * the public methods are expected to be called on the UI thread; onFailure receives the backend in
 * use when a swap chain cannot be created.
 */
internal class DreamMapRenderer(
    private val context: Context,
    private val surface: SurfaceView,
    initialPayload: DreamWorldRendererPayload,
    forceOpenGl: Boolean,
    private val onFailure: (DreamMapBackend) -> Unit,
) : UiHelper.RendererCallback {
    /**
     * Kept so updatePayload can skip work when an equal payload arrives.
     */
    private var payload = initialPayload
    private var cameraState = DreamMapCameraState().fit(initialPayload.nodes)
    private var selectedId: String? = null
    private var backend = DreamMapBackend.OpenGl
    /**
     * Read once at construction; when animators are disabled, the orb "time" parameter keeps the
     * value it had when the scene was last built.
     */
    private val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    private var active = false
    /**
     * Zero means "no previous frame yet", so the first frame after activation does not add a bogus
     * delta.
     */
    private var lastFrameNanos = 0L
    private var elapsedSeconds = 0f
    /**
     * qualityWindow counts timed frames in the current 120-frame window and slowFrames counts
     * those over 25 ms.
     */
    private var qualityWindow = 0
    private var slowFrames = 0
    private var lowQuality = false
    private var closed = false

    private val engine: Engine
    private val renderer: Renderer
    private val scene: Scene
    private val view: View
    private val cameraEntity: Int
    private val camera: Camera
    private val orbMaterial: Material
    private val orbImageMaterial: Material
    private val orbTexture: Texture
    private val pathMaterial: Material
    private val background: DreamMapBackground
    private var swapChain: SwapChain? = null
    private var uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    /**
     * These lists record every engine object made by rebuildScene, so clearScene can destroy
     * exactly those and nothing loaded in init.
     */
    private val entities = mutableListOf<Int>()
    private val materialInstances = mutableListOf<MaterialInstance>()
    private val vertexBuffers = mutableListOf<VertexBuffer>()
    private val indexBuffers = mutableListOf<IndexBuffer>()
    /**
     * Subset of materialInstances (orb and star batches) whose "time" is updated each frame; it is
     * never destroyed through this list.
     */
    private val orbInstances = mutableListOf<MaterialInstance>()
    /**
     * A single callback instance, so removeFrameCallback in setActive can find the one that was
     * posted.
     */
    private val frameCallback = Choreographer.FrameCallback { frameNanos -> renderFrame(frameNanos) }

    init {
        // Must run before any Filament engine object is created.
        Filament.init()
        // Emulators are kept on OpenGL even when they report Vulkan support.
        val emulator = Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
            Build.FINGERPRINT.contains("emulator", ignoreCase = true) ||
            Build.HARDWARE.contains("ranchu", ignoreCase = true) ||
            Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
            Build.PRODUCT.startsWith("sdk_", ignoreCase = true)
        // The second argument is true only when OpenGL is not forced, the device is not detected
        // as an emulator and it reports some Vulkan hardware version.
        val preferred = selectDreamMapBackend(
            Build.VERSION.SDK_INT,
            !forceOpenGl &&
                !emulator &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION),
            true,
        )
        // May still end on OpenGL; createEngine records the backend actually obtained.
        engine = createEngine(preferred)
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        cameraEntity = EntityManager.get().create()
        camera = engine.createCamera(cameraEntity)

        view.scene = scene
        view.camera = camera
        view.isPostProcessingEnabled = true
        renderer.clearOptions = Renderer.ClearOptions().apply {
            clear = true
            clearColor = floatArrayOf(0.008f, 0.012f, 0.035f, 1f)
        }

        orbMaterial = loadMaterial("dreamworld/dream_orb.filamat")
        orbImageMaterial = loadMaterial("dreamworld/dream_orb_image.filamat")
        orbTexture = loadOrbTexture()
        pathMaterial = loadMaterial("dreamworld/dream_path.filamat")
        background = DreamMapBackground(context, engine, scene)

        // Quality, camera and scene are set up before attachTo, so the first UiHelper callbacks
        // find a complete view.
        configureQuality(false)
        updateCamera()
        rebuildScene()
        uiHelper.renderCallback = this
        uiHelper.attachTo(surface)
    }

    private fun createEngine(preferred: DreamMapBackend): Engine =
        try {
            Engine.create(
                if (preferred == DreamMapBackend.Vulkan) Engine.Backend.VULKAN else Engine.Backend.OPENGL,
            ).also { backend = preferred }
        } catch (error: Throwable) {
            // A failed Vulkan engine falls back to OpenGL.
            if (preferred == DreamMapBackend.OpenGl) throw error
            // Retried once on OpenGL; if that also throws, the exception leaves the constructor.
            Engine.create(Engine.Backend.OPENGL).also { backend = DreamMapBackend.OpenGl }
        }

    private fun loadMaterial(assetPath: String): Material {
        val bytes = context.assets.open(assetPath).use { it.readBytes() }
        // Filament reads material payloads from a direct buffer; flip rewinds the position to 0 so
        // the build sees all bytes from the start.
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buffer.put(bytes)
        buffer.flip()
        return Material.Builder().payload(buffer, bytes.size).build(engine)
    }

    private fun loadOrbTexture(): Texture {
        // requireNotNull throws if the asset cannot be decoded, which aborts construction.
        val bitmap = context.assets.open("dreamworld/meldelia-orb-red.png").use { stream ->
            requireNotNull(BitmapFactory.decodeStream(stream))
        }
        val texture = Texture.Builder()
            .width(bitmap.width)
            .height(bitmap.height)
            .levels(0xff)
            .usage(536)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8)
            .build(engine)
        // Only level 0 is uploaded from the bitmap; the bitmap is recycled once copied and the
        // remaining levels are generated from level 0.
        TextureHelper.setBitmap(engine, texture, 0, bitmap)
        bitmap.recycle()
        texture.generateMipmaps(engine)
        return texture
    }

    fun updatePayload(next: DreamWorldRendererPayload) {
        if (closed) return
        if (payload == next) return
        payload = next
        // The selection survives only if its id is still among the new nodes; otherwise it is
        // cleared so nothing is dimmed for a missing orb.
        selectedId = selectedId?.takeIf { id -> next.nodes.any { it.id == id } }
        // The camera is re-fitted to the new nodes, discarding any orbit, zoom or pan the user had
        // applied.
        cameraState = DreamMapCameraState().fit(next.nodes)
        rebuildScene()
        updateCamera()
    }

    fun setSelected(id: String?) {
        if (closed) return
        if (selectedId == id) return
        selectedId = id
        // Selection changes recolour and resize orbs, which requires rebuilding every renderable.
        rebuildScene()
    }

    fun focus(id: String) {
        // Unknown ids are ignored, leaving camera and selection unchanged.
        val node = payload.nodes.firstOrNull { it.id == id } ?: return
        cameraState = cameraState.focus(node)
        updateCamera()
        // The camera moves first; setSelected then rebuilds only if the selection actually
        // changed.
        setSelected(id)
    }

    fun reset() {
        cameraState = DreamMapCameraState().fit(payload.nodes)
        updateCamera()
        setSelected(null)
    }

    fun orbit(dx: Float, dy: Float) {
        // Screen pixels are scaled by 0.007, so a 100-pixel drag passes 0.7 to the camera state.
        cameraState = cameraState.orbit(dx * 0.007, dy * 0.007)
        updateCamera()
    }

    fun zoom(scaleFactor: Float) {
        if (scaleFactor <= 0f) return
        // The pinch factor is inverted before being passed on: spreading fingers with factor 2
        // passes 0.5, shrinking with 0.5 passes 2. Zero or negative factors are dropped.
        cameraState = cameraState.zoom(1.0 / scaleFactor)
        updateCamera()
    }

    fun pan(dx: Float, dy: Float) {
        // Pixels become world units in proportion to camera distance: at distance 10 on a
        // 1000-pixel-tall surface, one pixel moves 0.012 units.
        val scale = cameraState.distance / max(surface.height, 1) * 1.2
        // Horizontal drag is split along the yaw: at yaw 0 a 100-pixel drag moves targetX by -1.2
        // and leaves targetZ unchanged; at a quarter turn it moves targetZ instead.
        val right = cos(cameraState.yaw) * dx
        val forward = sin(cameraState.yaw) * dx
        cameraState = cameraState.copy(
            targetX = cameraState.targetX - right * scale,
            targetY = cameraState.targetY + dy * scale,
            targetZ = cameraState.targetZ + forward * scale,
        )
        updateCamera()
    }

    /**
     * Hit-testing is done against the current camera state in surface pixel coordinates, not
     * against the rendered frame.
     */
    fun pick(x: Float, y: Float): DreamWorldRendererNode? =
        cameraState.hitTest(payload.nodes, x.toDouble(), y.toDouble(), surface.width.toDouble(), surface.height.toDouble())

    fun setActive(value: Boolean) {
        if (closed) return
        if (active == value) return
        active = value
        // Reset so the first frame after resuming does not count the paused time.
        lastFrameNanos = 0L
        if (value) {
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } else {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
    }

    private fun renderFrame(frameNanos: Long) {
        if (!active || closed) return
        val previous = lastFrameNanos
        lastFrameNanos = frameNanos
        if (previous != 0L) {
            // Milliseconds since the last frame; the animation clock advances by at most 50 ms per
            // frame, so a 2-second stall adds only 0.05 s.
            val delta = (frameNanos - previous) / 1_000_000f
            elapsedSeconds += delta.coerceAtMost(50f) / 1_000f
            // Every 120 frames, switch to reduced quality when more than 48 of them were slow.
            qualityWindow += 1
            if (delta > 25f) slowFrames += 1
            if (qualityWindow >= 120) {
                // There is no separate threshold for recovering: a window with 48 or fewer slow
                // frames switches full quality back on.
                val shouldReduce = slowFrames > 48
                if (shouldReduce != lowQuality) configureQuality(shouldReduce)
                qualityWindow = 0
                slowFrames = 0
            }
        }
        if (!reducedMotion) {
            orbInstances.forEach { it.setParameter("time", elapsedSeconds) }
        }
        // Without a swap chain, or when beginFrame declines the frame, nothing is drawn, but the
        // callback is still re-posted so rendering resumes when the surface returns.
        swapChain?.let { chain ->
            if (uiHelper.isReadyToRender && renderer.beginFrame(chain, frameNanos)) {
                renderer.render(view)
                renderer.endFrame()
            }
        }
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun configureQuality(reduced: Boolean) {
        lowQuality = reduced
        // HDR colour buffer quality stays high in both modes; only antialiasing, bloom and the
        // dynamic resolution floor change.
        view.renderQuality = View.RenderQuality().apply {
            hdrColorBuffer = View.QualityLevel.HIGH
        }
        view.multiSampleAntiAliasingOptions = View.MultiSampleAntiAliasingOptions().apply {
            // Reduced mode turns multisampling off entirely rather than lowering the sample count.
            enabled = !reduced
            sampleCount = 4
        }
        view.bloomOptions = View.BloomOptions().apply {
            enabled = true
            strength = if (reduced) 0.16f else 0.28f
            resolution = if (reduced) 256 else 512
            levels = 5
            threshold = true
            quality = if (reduced) View.QualityLevel.LOW else View.QualityLevel.HIGH
        }
        view.dynamicResolutionOptions = View.DynamicResolutionOptions().apply {
            enabled = true
            // Reduced mode lets the resolution drop to 65% of the viewport instead of 80%.
            minScale = if (reduced) 0.65f else 0.8f
            maxScale = 1.0f
            quality = View.QualityLevel.MEDIUM
        }
    }

    private fun updateCamera() {
        if (closed) return
        val eye = cameraState.eye()
        // Sizes are clamped to 1 so an unmeasured surface gives a finite aspect ratio; a 1080×2340
        // surface gives about 0.46.
        val width = max(surface.width, 1)
        val height = max(surface.height, 1)
        camera.setProjection(45.0, width.toDouble() / height, 0.05, 200.0, Camera.Fov.VERTICAL)
        // The up vector is fixed to +Y, so the camera never rolls.
        camera.lookAt(
            eye[0].toDouble(), eye[1].toDouble(), eye[2].toDouble(),
            cameraState.targetX, cameraState.targetY, cameraState.targetZ,
            0.0, 1.0, 0.0,
        )
    }

    private fun rebuildScene() {
        // Every renderable is destroyed and rebuilt from scratch; with no nodes the scene stays
        // empty, including stars and paths.
        clearScene()
        if (payload.nodes.isEmpty()) return
        val sphere = DreamMapMesh.sphere(engine).also {
            vertexBuffers += it.vertices
            indexBuffers += it.indices
        }
        val billboard = DreamMapMesh.billboard(engine).also {
            vertexBuffers += it.vertices
            indexBuffers += it.indices
        }
        // Ids of both ends of each edge touching the selection; the selected id itself is
        // included, and the set is empty when nothing is selected.
        val neighborIds = payload.edges
            .filter { it.a == selectedId || it.b == selectedId }
            .flatMap { listOf(it.a, it.b) }
            .toSet()
        // Nodes outside the selection and its direct neighbours are dimmed.
        val orbs = payload.nodes.map { node ->
            val dimmed = selectedId != null && node.id != selectedId && node.id !in neighborIds
            // The selected orb is drawn 25% larger; dimmed orbs pass 0.12 instead of 1 to the
            // colour lookup.
            Orb(
                x = node.x.toFloat(),
                y = node.y.toFloat(),
                z = node.z.toFloat(),
                radius = node.radius.toFloat() * if (node.id == selectedId) 1.25f else 1f,
                color = DreamOrbColor.rgbFor(node.valence, if (dimmed) 0.12f else 1f),
            )
        }
        // Nodes use the flat billboard with the red orb texture, while stars use the sphere mesh
        // with the untextured material.
        addOrbBatches(orbs, billboard, orbImageMaterial, true)
        addOrbBatches(decorativeStars(), sphere, orbMaterial, false)

        // When no path mesh is returned, no path entity is added.
        DreamMapMesh.paths(engine, payload, selectedId)?.let { paths ->
            vertexBuffers += paths.vertices
            indexBuffers += paths.indices
            val instance = pathMaterial.createInstance().also { materialInstances += it }
            val entity = EntityManager.get().create()
            RenderableManager.Builder(1)
                .geometry(0, RenderableManager.PrimitiveType.LINES, paths.vertices, paths.indices)
                .material(0, instance)
                .boundingBox(Box(0f, 0f, 0f, 100f, 100f, 100f))
                .culling(false)
                .castShadows(false)
                .build(engine, entity)
            scene.addEntity(entity)
            entities += entity
        }
    }

    // Orbs are drawn as instanced renderables of up to 32 instances each.
    private fun addOrbBatches(orbs: List<Orb>, mesh: DreamMapMesh.Mesh, source: Material, textured: Boolean) {
        // Each chunk gets its own material instance and entity; 70 orbs make batches of 32, 32 and
        // 6, and the 64 stars make two batches of 32.
        orbs.chunked(32).forEach { chunk ->
            val instance = source.createInstance()
            if (textured) {
                instance.setParameter(
                    "image",
                    orbTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                        TextureSampler.MagFilter.LINEAR,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
            }
            materialInstances += instance
            orbInstances += instance
            // Each orb packs into one float4: xyz position with the radius in the fourth slot, and
            // rgb colour with alpha forced to 1.
            val positions = FloatArray(chunk.size * 4)
            val colors = FloatArray(chunk.size * 4)
            chunk.forEachIndexed { index, orb ->
                val offset = index * 4
                positions[offset] = orb.x
                positions[offset + 1] = orb.y
                positions[offset + 2] = orb.z
                positions[offset + 3] = orb.radius
                colors[offset] = orb.color[0]
                colors[offset + 1] = orb.color[1]
                colors[offset + 2] = orb.color[2]
                colors[offset + 3] = 1f
            }
            instance.setParameter("orbPosition", MaterialInstance.FloatElement.FLOAT4, positions, 0, chunk.size)
            instance.setParameter("orbColor", MaterialInstance.FloatElement.FLOAT4, colors, 0, chunk.size)
            // Starts the batch at the current clock, so a rebuild does not restart the animation.
            instance.setParameter("time", elapsedSeconds)
            val entity = EntityManager.get().create()
            RenderableManager.Builder(1)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, mesh.vertices, mesh.indices)
                .material(0, instance)
                .instances(chunk.size)
                .boundingBox(Box(0f, 0f, 0f, 100f, 100f, 100f))
                .culling(false)
                .castShadows(false)
                .build(engine, entity)
            scene.addEntity(entity)
            entities += entity
        }
    }

    private fun clearScene() {
        // Each entity is removed from the scene before its components and then its id are
        // destroyed.
        entities.forEach {
            scene.removeEntity(it)
            engine.destroyEntity(it)
            EntityManager.get().destroy(it)
        }
        entities.clear()
        // Material instances are destroyed before the buffers; orbInstances is only cleared
        // because its entries were already destroyed here.
        materialInstances.forEach(engine::destroyMaterialInstance)
        materialInstances.clear()
        orbInstances.clear()
        vertexBuffers.forEach(engine::destroyVertexBuffer)
        vertexBuffers.clear()
        indexBuffers.forEach(engine::destroyIndexBuffer)
        indexBuffers.clear()
    }

    // Background stars laid out on a golden-angle spiral.
    private fun decorativeStars(): List<Orb> =
        List(64) { index ->
            val angle = index * 2.3999632
            // Ring radii cycle through 10 to 15, and heights follow (index*37 mod 19) - 9,
            // spreading stars between -8.1 and 8.1.
            val radius = 10f + (index % 6)
            Orb(
                x = (radius * cos(angle)).toFloat(),
                y = ((index * 37 % 19) - 9) * 0.9f,
                z = (radius * sin(angle)).toFloat(),
                radius = if (index % 9 == 0) 0.065f else 0.027f,
                color = floatArrayOf(0.4f, 0.65f, 1f),
            )
        }

    override fun onNativeWindowChanged(surface: Surface) {
        // The old chain is destroyed before a new one is created for the new window.
        swapChain?.let(engine::destroySwapChain)
        swapChain = try {
            engine.createSwapChain(surface, uiHelper.swapChainFlags)
        } catch (error: Throwable) {
            // On failure the callback is posted to the UI thread and swapChain stays null, so
            // frames are skipped instead of crashing.
            this.surface.post { onFailure(backend) }
            null
        }
    }

    override fun onDetachedFromSurface() {
        swapChain?.let {
            // Waits for queued GPU work before destroying the swap chain it may still be using.
            engine.flushAndWait()
            engine.destroySwapChain(it)
        }
        swapChain = null
    }

    override fun onResized(width: Int, height: Int) {
        view.viewport = Viewport(0, 0, width, height)
        background.resize(width, height)
        // The projection aspect ratio depends on the new size.
        updateCamera()
    }

    fun close() {
        if (closed) return
        // Deactivation runs before closed is set, because setActive does nothing once closed is
        // true.
        setActive(false)
        uiHelper.detach()
        closed = true
        clearScene()
        background.close()
        // Materials are destroyed only after clearScene has destroyed all instances made from
        // them.
        engine.destroyMaterial(orbMaterial)
        engine.destroyMaterial(orbImageMaterial)
        engine.destroyTexture(orbTexture)
        engine.destroyMaterial(pathMaterial)
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyRenderer(renderer)
        engine.destroyEntity(cameraEntity)
        EntityManager.get().destroy(cameraEntity)
        // The engine goes last since every object above belongs to it.
        engine.destroy()
    }

    /**
     * Plain value carrier for one instance; color holds rgb only.
     */
    private data class Orb(
        val x: Float,
        val y: Float,
        val z: Float,
        val radius: Float,
        val color: FloatArray,
    )
}
