package com.dorletra.chadafm.helper

/**
 * The station that the player opens next, set by the lists just before they start AudioPlayer, and
 * the interstitial counter. type "private" marks a station shown without ads.
 */
object CompanionObject {
    @JvmField var name = ""
    @JvmField var link = ""
    @JvmField var logo = ""
    @JvmField var type = ""
    @JvmField var ads = 0

    fun setName(value: String) { name = value }
    fun setLink(value: String) { link = value }
    fun setLogo(value: String) { logo = value }
    fun setType(value: String) { type = value }
}
