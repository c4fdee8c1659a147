/*
 * Compares a raw setting int, so a value outside 0–3 counts as not iFlytek.
 */
package app.constants

object SpeechEngineUtils {
    /** The mode recognizes through iFlytek (alone or with the others). */
    fun isIflytekOrAll(mode: Int): Boolean = mode == SpeechEngine.IFLYTEK.value || mode == SpeechEngine.ALL.value
}
