package com.ad.core.macro

/** Who makes the ad request, as the VAST macro [SERVERSIDE] tells it. */
enum class ServerSide(val rawValue: Int) {
    CLIENT(0),
    SERVER_ON_BEHALF_OF_A_CLIENT(1)
}
