package playerinfo

import com.obleno.common.AdPlayer
import com.obleno.common.CommonContext

/** The user agent of the requests about a player: the platform's, followed by the player's name. */
class PlayerInfoFormatter {

    fun format(player: AdPlayer?): String? {
        val name = player?.javaClass?.simpleName?.takeIf { it.isNotEmpty() } ?: return CommonContext.userAgent
        return listOfNotNull(CommonContext.userAgent, name).joinToString(" ")
    }

    companion object {
        val shared = PlayerInfoFormatter()
    }
}
