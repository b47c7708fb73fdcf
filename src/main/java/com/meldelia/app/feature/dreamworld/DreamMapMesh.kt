/*
 * Builds Filament vertex and index buffers for the dream map: a textured quad, a unit sphere with
 * positions only, and colored arc lines for the edges between nodes. Each builder fills direct
 * byte buffers, flips them, declares the attribute layout, uploads both buffers and returns them
 * as a Mesh. The path builder reads node positions and edge fields from the renderer payload and
 * returns null when nothing can be drawn.
 */
package com.meldelia.app.feature.dreamworld

import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.VertexBuffer
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object DreamMapMesh {
    /**
     * Builds a quad spanning -1..1 in x and y at z 0, with five floats per vertex (position, then
     * UV), so the stride is 20 bytes and UV starts at byte 12. V runs opposite to y, so y = -1
     * maps to v = 1.
     */
    fun billboard(engine: Engine): Mesh {
        val vertexData = directBuffer(20 * 4)
        floatArrayOf(
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 0f,
        ).forEach(vertexData::putFloat)
        (vertexData as Buffer).flip()
        val indexData = directBuffer(6 * 2)
        // Two triangles share the 1–2 diagonal: (0,1,2) and (2,1,3).
        shortArrayOf(0, 1, 2, 2, 1, 3).forEach(indexData::putShort)
        (indexData as Buffer).flip()
        val vertices = VertexBuffer.Builder().vertexCount(4).bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 20)
            .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, 20)
            .build(engine)
        val indices = IndexBuffer.Builder().indexCount(6).bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
        vertices.setBufferAt(engine, 0, vertexData)
        indices.setBuffer(engine, indexData)
        return Mesh(vertices, indices)
    }

    fun sphere(engine: Engine): Mesh {
        val latitudes = 14
        val longitudes = 20
        // Both loops include their end value, so the seam column is stored twice: 15 × 21 = 315
        // vertices, well within USHORT indices.
        val vertexCount = (latitudes + 1) * (longitudes + 1)
        val vertexData = directBuffer(vertexCount * 3 * 4)
        for (latitude in 0..latitudes) {
            // Theta runs from the top pole (y = 1) to the bottom pole (y = -1), and sin(theta)
            // gives the ring radius, which is zero at both poles.
            val theta = PI * latitude / latitudes
            val y = cos(theta).toFloat()
            val radius = sin(theta).toFloat()
            for (longitude in 0..longitudes) {
                val phi = 2.0 * PI * longitude / longitudes
                vertexData.putFloat((radius * cos(phi)).toFloat())
                vertexData.putFloat(y)
                vertexData.putFloat((radius * sin(phi)).toFloat())
            }
        }
        (vertexData as Buffer).flip()

        // Each quad between two rings becomes two triangles, so 14 × 20 × 6 = 1680 indices.
        val indexCount = latitudes * longitudes * 6
        val indexData = directBuffer(indexCount * 2)
        for (latitude in 0 until latitudes) {
            for (longitude in 0 until longitudes) {
                val first = latitude * (longitudes + 1) + longitude
                // second is the same column one ring lower. At ring 0, column 0 this gives the
                // triangles (0, 21, 1) and (1, 21, 22).
                val second = first + longitudes + 1
                indexData.putShort(first.toShort())
                indexData.putShort(second.toShort())
                indexData.putShort((first + 1).toShort())
                indexData.putShort((first + 1).toShort())
                indexData.putShort(second.toShort())
                indexData.putShort((second + 1).toShort())
            }
        }
        (indexData as Buffer).flip()

        val vertices = VertexBuffer.Builder().vertexCount(vertexCount).bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 12)
            .build(engine)
        val indices = IndexBuffer.Builder().indexCount(indexCount).bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)

        vertices.setBufferAt(engine, 0, vertexData)
        indices.setBuffer(engine, indexData)
        return Mesh(vertices, indices)
    }

    fun paths(engine: Engine, payload: DreamWorldRendererPayload, selectedId: String?): Mesh? {
        // Edges whose endpoint ids are missing from the node list are skipped below.
        val nodeById = payload.nodes.associateBy { it.id }
        val vertices = mutableListOf<LineVertex>()

        payload.edges.forEach { edge ->
            val source = nodeById[edge.a] ?: return@forEach
            val target = nodeById[edge.b] ?: return@forEach
            val active = selectedId != null && (edge.a == selectedId || edge.b == selectedId)
            // With a selection, edges touching it show at 0.90 and every other edge fades to
            // 0.035. Without a selection, strength scales alpha, so strength 1 gives 0.32.
            val alpha = when {
                active -> 0.90f
                selectedId != null -> 0.035f
                else -> (0.12 + edge.strength * 0.20).toFloat()
            }
            val red = if (active) 0.72f else 0.40f
            val green = if (active) 0.75f else 0.47f
            val blue = 1f
            // Straight-line length between the endpoints, used only to scale the arc height.
            val distance = sqrt((source.x - target.x) * (source.x - target.x) + (source.y - target.y) * (source.y - target.y) + (source.z - target.z) * (source.z - target.z))
            val segmentCount = 8
            repeat(segmentCount) { segment ->
                // Co-occurrence edges are drawn dashed by skipping every other segment.
                if (edge.kind != "CoOccurs" || segment % 2 == 0) {
                    // Each kept segment adds its own start and end vertex, so a solid edge yields
                    // 16 vertices and a dashed CoOccurs edge yields 8 (segments 0, 2, 4 and 6).
                    val t0 = segment / segmentCount.toDouble()
                    val t1 = (segment + 1) / segmentCount.toDouble()
                    // point lifts y by sin(πt) · distance · 0.12, which is zero at the ends and
                    // 1.2 at t = 0.5 for a 10-unit edge.
                    vertices.add(point(distance, source, target, red, green, blue, alpha, t0))
                    vertices.add(point(distance, source, target, red, green, blue, alpha, t1))
                }
            }
        }
        // A payload with no drawable edges, including an empty one, produces no mesh.
        if (vertices.isEmpty()) return null

        // Seven floats per vertex (position, then RGBA) give a 28-byte stride with color at byte
        // 12.
        val vertexData = directBuffer(vertices.size * 7 * 4)
        vertices.forEach { vertex ->
            vertexData.putFloat(vertex.x).putFloat(vertex.y).putFloat(vertex.z)
            vertexData.putFloat(vertex.red).putFloat(vertex.green).putFloat(vertex.blue).putFloat(vertex.alpha)
        }
        (vertexData as Buffer).flip()
        // Indices are simply 0 to n − 1 as 32-bit ints, because the vertices are already stored in
        // segment order.
        val indexData = directBuffer(vertices.size * 4)
        for (index in vertices.indices) indexData.putInt(index)
        (indexData as Buffer).flip()

        val vertexBuffer = VertexBuffer.Builder().vertexCount(vertices.size).bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 28)
            .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.FLOAT4, 12, 28)
            .build(engine)
        val indexBuffer = IndexBuffer.Builder().indexCount(vertices.size).bufferType(IndexBuffer.Builder.IndexType.UINT).build(engine)
        vertexBuffer.setBufferAt(engine, 0, vertexData)
        indexBuffer.setBuffer(engine, indexData)
        return Mesh(vertexBuffer, indexBuffer)
    }

    // Interpolates along the edge and lifts it into an arc whose height grows with the edge length.
    private fun point(
        distance: Double,
        source: DreamWorldRendererNode,
        target: DreamWorldRendererNode,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        t: Double,
    ) = LineVertex(
        x = (source.x + (target.x - source.x) * t).toFloat(),
        y = (source.y + (target.y - source.y) * t + sin(PI * t) * distance * 0.12).toFloat(),
        z = (source.z + (target.z - source.z) * t).toFloat(),
        red = red,
        green = green,
        blue = blue,
        alpha = alpha,
    )

    /**
     * Buffers are direct and use native byte order, so the floats and indices match the platform
     * layout. Callers flip them after writing so reads start at byte 0.
     */
    private fun directBuffer(capacity: Int): ByteBuffer =
        ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())

    data class Mesh(val vertices: VertexBuffer, val indices: IndexBuffer)
}
