// Stand-in for ML Kit's com.google.mlkit.vision.common.PointF3D and Triangle (ML Kit is not served
// for a JVM).
package com.google.mlkit.vision.common

class PointF3D(val x: Float, val y: Float, val z: Float)

class Triangle<T>(val allPoints: List<T>)
