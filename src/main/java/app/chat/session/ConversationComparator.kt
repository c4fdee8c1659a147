/*
 * Orders conversations with the highest priority first, then the highest subPriority, then the
 * newest timestamp; returning 1 when rhs has the larger value places rhs earlier, and a full tie
 * returns 0.
 */
package app.chat.session

import me.zennerel.im.model.Conversation

object ConversationComparator : Comparator<Conversation> {
    override fun compare(lhs: Conversation, rhs: Conversation): Int {
        if (rhs.priority > lhs.priority) {
            return 1
        } else if (rhs.priority < lhs.priority) {
            return -1
        } else if (rhs.subPriority > lhs.subPriority) {
            return 1
        } else if (rhs.subPriority < lhs.subPriority) {
            return -1
        } else if (rhs.timestamp > lhs.timestamp) {
            return 1
        } else if (rhs.timestamp < lhs.timestamp) {
            return -1
        }
        return 0
    }
}
