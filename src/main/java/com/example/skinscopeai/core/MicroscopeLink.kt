package com.example.skinscopeai.core

/**
 * How the microscope connects to the app.
 *
 * USB is a UVC camera on a USB-C/OTG cable (Hayve 1600X and similar). WIFI is a
 * microscope that opens its own Wi-Fi (XiView family).
 */
enum class MicroscopeLink(val label: String, val description: String) {
    /**
     * MicroscopeStore saves entry names; renaming one resets saved choices to USB.
     */
    USB("유선 (USB)", "USB-C/OTG 케이블로 꽂는 UVC 현미경 (Hayve 1600X 등)"),
    WIFI("무선 (Wi-Fi)", "자체 Wi-Fi를 켜는 현미경 (XiView 계열)"),
}
