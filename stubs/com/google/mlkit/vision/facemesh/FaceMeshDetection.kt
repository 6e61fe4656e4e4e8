// Stand-in for ML Kit face mesh detection, com.google.mlkit.vision.facemesh (ML Kit is not served
// for a JVM). No model: the mesh is a GRID x GRID lattice over the skin-coloured area of the image,
// keeping the lattice points that fall on skin and the triangles whose three corners were kept.
package com.google.mlkit.vision.facemesh

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.common.Triangle
import java.io.Closeable

class FaceMeshPoint(val index: Int, val position: PointF3D)

class FaceMesh(val allPoints: List<FaceMeshPoint>, val allTriangles: List<Triangle<FaceMeshPoint>>)

class FaceMeshDetector internal constructor() : Closeable {
    /** Nothing is held: no model is loaded. */
    override fun close() {}

    fun process(image: InputImage): Task<List<FaceMesh>> = try {
        Tasks.forResult(listOfNotNull(image.skin()?.let { mesh(it) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun mesh(skin: InputImage.Skin): FaceMesh {
        val b = skin.bounds
        val points = HashMap<Int, FaceMeshPoint>()
        for (row in 0 until GRID) for (col in 0 until GRID) {
            val x = b.left + (b.width() - 1) * col / (GRID - 1)
            val y = b.top + (b.height() - 1) * row / (GRID - 1)
            // Here z is always 0 and an index names a lattice cell, whereas ML Kit gives 468
            // points with depth, each index a fixed place on the face.
            if (skin.at(x, y)) points[row * GRID + col] = FaceMeshPoint(row * GRID + col, PointF3D(x.toFloat(), y.toFloat(), 0f))
        }
        val triangles = ArrayList<Triangle<FaceMeshPoint>>()
        for (row in 0 until GRID - 1) for (col in 0 until GRID - 1) {
            val i = row * GRID + col
            for (corners in listOf(listOf(i, i + 1, i + GRID), listOf(i + 1, i + GRID + 1, i + GRID))) {
                val tri = corners.mapNotNull { points[it] }
                if (tri.size == 3) triangles.add(Triangle(tri))
            }
        }
        return FaceMesh(points.values.sortedBy { it.index }, triangles)
    }

    private companion object {
        const val GRID = 12
    }
}

object FaceMeshDetection {
    @JvmStatic
    fun getClient(): FaceMeshDetector = FaceMeshDetector()
}
