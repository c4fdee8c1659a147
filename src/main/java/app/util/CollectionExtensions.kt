package app.util

import java.util.Random

/**
 * 从列表中随机取出一个元素
 *
 * @receiver List<T>
 * @return T
 */
fun <T> List<T>.randomElement(): T {
    // Throws a clear NoSuchElementException instead of an index error on an empty list.
    if (isEmpty()) {
        throw NoSuchElementException("List is empty.")
    }
    return this[Random().nextInt(size)]
}
