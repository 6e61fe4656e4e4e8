// Stand-in for the UVCCamera library's com.serenegiant.usb.UVCParam (the library is not served):
// the camera's open parameters, all left at their defaults.
package com.serenegiant.usb

class UVCParam
