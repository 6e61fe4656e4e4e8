package com.example.skinscopeai.analysis

/**
 * Detailed region type with left/right distinction, mapped to its coarse [RegionGroup].
 */
enum class RegionType(val displayName: String, val group: RegionGroup) {
    /**
     * Each type maps to one group. LEFT/RIGHT pairs merge, and FOREHEAD and NOSE share T_ZONE.
     */
    FOREHEAD("이마", RegionGroup.T_ZONE),
    NOSE("콧대", RegionGroup.T_ZONE),
    LEFT_CHEEK("왼쪽 볼", RegionGroup.CHEEK),
    RIGHT_CHEEK("오른쪽 볼", RegionGroup.CHEEK),
    LEFT_EYE("왼쪽 눈가", RegionGroup.EYE),
    RIGHT_EYE("오른쪽 눈가", RegionGroup.EYE),
    UNDER_EYE("눈밑", RegionGroup.EYE),
    T_ZONE("T존", RegionGroup.T_ZONE),
    JAWLINE("턱선", RegionGroup.CHIN),
    CHIN("턱", RegionGroup.CHIN)
}
