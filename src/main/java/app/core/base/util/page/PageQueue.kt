/*
 * Holds one activity queue for the whole process; activities() returns that same LinkedList, so
 * all callers share and edit it directly.
 */
package app.core.base.util.page

import android.app.Activity
import java.util.LinkedList
import java.util.Queue

/**
 * Screens that should exist only once in the back stack (the label editor): a new one polls the
 * previous one, finishes it and offers itself.
 */
object PageQueue {
    private val pages: Queue<Activity> = LinkedList()

    fun activities(): Queue<Activity> = pages
}
