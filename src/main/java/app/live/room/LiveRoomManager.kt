/*
 * withLiveInfo starts a RoomEntry whose with methods return the same entry for chaining. enterRoom
 * then chooses one of three ways in, from CallState and LiveInfo.state: back to the room already
 * joined, the ended page built from the owner's details, or a new room screen given the full
 * LiveInfo.
 */
package app.live.room

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.call.common.CallState
import app.service.ServiceRegistry
import me.zennerel.model.data.live.LiveInfo

/**
 * Enters a live room from a list, a banner or a push: LiveRoomManager.withLiveInfo(info), then
 * where the room was found (livePosition, pageLevel, positionOrderNum, passed on for the room's
 * statistics), then enterRoom(activity). The room screens are opened through the live module's
 * service (ServiceRegistry.liveService).
 */
object LiveRoomManager {

    fun withLiveInfo(liveInfo: LiveInfo): RoomEntry = RoomEntry(liveInfo)

    class RoomEntry(private val liveInfo: LiveInfo) {
        // Values left unset go out as null, 0 and -1.
        private var livePosition: String? = null
        private var pageLevel = 0
        private var positionOrderNum = -1

        fun withLivePosition(position: String?): RoomEntry = apply { livePosition = position }

        fun withPageLevel(level: Int): RoomEntry = apply { pageLevel = level }

        fun withPositionOrderNum(orderNum: Int): RoomEntry = apply { positionOrderNum = orderNum }

        /**
         * The room this app is already in comes back to the front. Any other room waits until the
         * running live, call or lark room ends (CallState shows why). A closed live shows its
         * ended page.
         */
        fun enterRoom(activity: Activity) {
            // Without a registered live service nothing opens.
            val liveService = ServiceRegistry.liveService ?: return
            // Only when the current call is a live with the same room id; the flag brings the open
            // room screen forward, so it is given an empty bundle.
            if (CallState.isLiveType() && CallState.isRoomId(liveInfo.liveId)) {
                liveService.openLiveRoomForResult(activity, Bundle(), Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                return
            }
            // When CallState refuses, enterRoom returns without opening anything.
            if (!CallState.canStartCall()) return
            if (liveInfo.state == LIVE_CLOSED) {
                liveService.openLiveRoom(activity, Bundle().apply {
                    // A missing owner gives id 0 and a null name and avatar.
                    putInt("ownerId", liveInfo.owner?.userId ?: 0)
                    putString("ownerName", liveInfo.owner?.name)
                    putString("ownerAvatar", liveInfo.owner?.avatar)
                    putString("backgroundUrl", liveInfo.background)
                })
                return
            }
            liveService.openLiveRoomForResult(activity, Bundle().apply {
                putParcelable("liveInfo", liveInfo)
                putString("livePosition", livePosition)
                putInt("pageLevel", pageLevel)
                putInt("positionOrderNum", positionOrderNum)
            }, NO_FLAGS)
        }
    }

    /** LiveInfo.state of a live that has ended (0 on air, 1 paused). */
    private const val LIVE_CLOSED = 2

    /** openLiveRoomForResult adds no intent flags for -1. */
    private const val NO_FLAGS = -1
}
