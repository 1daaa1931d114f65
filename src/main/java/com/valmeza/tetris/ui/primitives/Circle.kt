/*
 * Builds a flat disc mesh facing +z at depth center.z; the short constructors default the center
 * to the origin and samples to 16. The main constructor stores its values, selects triangle-strip
 * mode and calls updateGeometry, which places rim points, then orders indices so the strip
 * zig-zags across the disc.
 */
package com.valmeza.tetris.ui.primitives

import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.scene.Mesh
import com.jme3.scene.VertexBuffer
import com.jme3.util.BufferUtils
import java.nio.FloatBuffer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Circle : Mesh {
    private val center: Vector3f
    private val radius: Float
    private val samples: Int
    private val log: Logger = LoggerFactory.getLogger(Circle::class.java)

    constructor(radius: Float) : this(Vector3f.ZERO, radius, 16)

    constructor(center: Vector3f, radius: Float, samples: Int) {
        this.center = center
        this.radius = radius
        this.samples = samples
        setMode(Mesh.Mode.TriangleStrip)
        updateGeometry()
    }

    constructor(radius: Float, samples: Int) : this(Vector3f.ZERO, radius, samples)

    protected fun updateGeometry() {
        val positions: FloatBuffer = BufferUtils.createFloatBuffer(samples * 3)
        val normals: FloatBuffer = BufferUtils.createFloatBuffer(samples * 3)
        val texCoords: FloatBuffer = BufferUtils.createFloatBuffer(samples * 2)
        val indices = ShortArray(samples)
        // Rim points are evenly spaced from +x; with 16 samples the step is 2π/16, every 22.5
        // degrees.
        val rate = FastMath.TWO_PI / samples
        var angle = 0f
        for (i in 0 until samples) {
            val x = FastMath.cos(angle) * radius + center.x
            val y = FastMath.sin(angle) * radius + center.y
            positions.put(x).put(y).put(center.z)
            normals.put(floatArrayOf(0f, 0f, 1f))
            // Maps the rim onto the circle inscribed in the unit texture square, centered at (0.5,
            // 0.5).
            texCoords.put(FastMath.cos(angle) * 0.5f + 0.5f).put(FastMath.sin(angle) * 0.5f + 0.5f)
            angle += rate
        }
        // triangle strip order zig-zags around the rim: 0, 1, n-1, 2, n-2, ...
        indices[0] = 0
        // With 16 samples steps is 9, producing 0,1,15,2,14,...,8; the guard skips index 16, past
        // the array end.
        val steps = (samples + 2) / 2
        for (step in 1 until steps) {
            indices[(step - 1) * 2 + 1] = step.toShort()
            if (step * 2 < samples)
                indices[step * 2] = (samples - step).toShort()
        }
        log.info("indices: {}", indices)
        setBuffer(VertexBuffer.Type.Position, 3, positions)
        setBuffer(VertexBuffer.Type.Normal, 3, normals)
        setBuffer(VertexBuffer.Type.Index, 2, indices)
        setBuffer(VertexBuffer.Type.TexCoord, 2, texCoords)
        updateBound()
    }
}
