package app.live.room

import android.app.Activity
import android.content.Intent
import app.call.common.CallState
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.activity.LiveEndedActivity
import me.zennerel.model.data.live.LiveInfo

/**
 * Enters a live room from a list, a banner or a push: LiveRoomManager.withLiveInfo(info), then
 * where the room was found (livePosition, pageLevel, positionOrderNum, passed on for the room's
 * statistics), then enterRoom(activity).
 */
object LiveRoomManager {

    fun withLiveInfo(liveInfo: LiveInfo): RoomEntry = RoomEntry(liveInfo)

    class RoomEntry(private val liveInfo: LiveInfo) {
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
            if (CallState.isLiveType() && CallState.isRoomId(liveInfo.liveId)) {
                activity.startActivity(Intent(activity, LiveActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                return
            }
            if (!CallState.canStartCall()) return
            if (liveInfo.state == LIVE_CLOSED) {
                activity.startActivity(Intent(activity, LiveEndedActivity::class.java).apply {
                    putExtra("ownerId", liveInfo.owner?.userId ?: 0)
                    putExtra("ownerName", liveInfo.owner?.name)
                    putExtra("ownerAvatar", liveInfo.owner?.avatar)
                    putExtra("backgroundUrl", liveInfo.background)
                })
                return
            }
            activity.startActivity(Intent(activity, LiveActivity::class.java).apply {
                putExtra("liveInfo", liveInfo)
                putExtra("livePosition", livePosition)
                putExtra("pageLevel", pageLevel)
                putExtra("positionOrderNum", positionOrderNum)
            })
        }
    }

    /** LiveInfo.state of a live that has ended (0 on air, 1 paused). */
    private const val LIVE_CLOSED = 2
}
