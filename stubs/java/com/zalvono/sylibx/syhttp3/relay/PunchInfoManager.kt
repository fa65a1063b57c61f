// Stand-in for the maker's syhttp3 library (not available): PunchInfoManager, the hole-punch
// sessions opened towards relay IDs. Hole punching is not part of this stand-in (RelayManager
// reaches the addresses the relay gives directly), so it opens none and there is nothing to stop.
package com.zalvono.sylibx.syhttp3.relay

class PunchInfoManager private constructor() {

    companion object {
        private val INSTANCE = PunchInfoManager()

        fun getInstance(): PunchInfoManager = INSTANCE
    }

    fun stopAll() {
    }

    fun stop(serverId: String?, deviceId: String?, serverPort: Int) {
    }
}
