// Stand-in for the UVCCamera library's com.serenegiant.usb.Size (the library is not served): one
// video mode, its frame type (7 MJPEG, 5 YUYV), size and frame rate.
package com.serenegiant.usb

data class Size(val type: Int, val width: Int, val height: Int, val fps: Int, val fpsList: List<Float>)
