/*
 * Each engine carries the int stored in the setting, from 0 to 3.
 */
package app.constants

/** Which speech recognition a voice recording goes through (setting "asr_mode"). */
enum class SpeechEngine(val value: Int) {
    CLOSED(0),
    IFLYTEK(1),
    BAIDU(2),
    ALL(3);
}
