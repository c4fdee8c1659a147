/*
 * Loads emoji, animated and large sticker definitions from parallel Android resource arrays into
 * in-memory maps keyed by their text code, and also indexes animated and large stickers by an
 * integer id. Each loader reads resource ids through readResourceIds, recycles the TypedArray,
 * then pairs entries by index with the string and int arrays. Any index missing from a shorter
 * array is skipped. loadAll fills a map only while it is empty, so repeated calls reuse earlier
 * loads, while each loader clears and rebuilds its own map.
 */
package app.im.chat

import android.content.Context
import android.content.res.TypedArray
import android.util.SparseArray
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker

object StickerManager {

    private val emojiMap = HashMap<String,EmojiSticker>()
    private val gifMap = HashMap<String,GifSticker>()
    private val stickerMap = HashMap<String,BigSticker>()
    /**
     * Shared id index for GIF and big stickers. No loader clears it, so a reload overwrites
     * matching ids and keeps the rest. If a GIF face id equals a big sticker id, the one loaded
     * later wins, which under loadAll is the big sticker.
     */
    private val stickerIdMap = SparseArray<BaseSticker>()

    /**
     * Each map is checked on its own, so after an earlier partial load only the still-empty maps
     * are filled.
     */
    fun loadAll(context: Context) {
        if(emojiMap.isEmpty()) {
            loadEmojiStickers(context)
        }
        if(gifMap.isEmpty()) {
            loadGifStickers(context)
        }
        if(stickerMap.isEmpty()) {
            loadBigStickers(context)
        }
    }

    fun loadEmojiStickers(context: Context) {
        emojiMap.clear()
        //通用表情
        val typedArray = context.resources.obtainTypedArray(R.array.emotion_res_id)
        val resIds = IntArray(typedArray.length())
        readResourceIds(typedArray,resIds)
        typedArray.recycle()
        val regex: Array<String> = context.resources.getStringArray(R.array.emotion_regular)
        // The resource id array sets how many entries are built. For example, 10 ids and 8 codes
        // give 8 emojis. A repeated code replaces the earlier entry.
        resIds.forEachIndexed { index, i ->
            if(regex.size > index) {
                val code = regex[index]
                emojiMap[code] = EmojiSticker(i,code)
            }
        }
    }

    fun loadGifStickers(context: Context) {
        gifMap.clear()
        val gifArray = context.resources.obtainTypedArray(R.array.gif_res_id)
        val gifIds = IntArray(gifArray.length())
        readResourceIds(gifArray,gifIds)
        gifArray.recycle()
        val movieArray = context.resources.obtainTypedArray(R.array.movie_res_id)
        val movieIds  = IntArray(movieArray.length())
        readResourceIds(movieArray,movieIds)
        movieArray.recycle()
        // Five arrays are aligned purely by index: drawable ids, movie ids, face ids, codes and
        // titles.
        val indices = context.resources.getIntArray(R.array.pipi_face_index)
        val regex: Array<String> = context.resources.getStringArray(R.array.gif_regular)
        val titles: Array<String> = context.resources.getStringArray(R.array.gif_title)
        // An index becomes a sticker only if all five arrays reach it, so the shortest array caps
        // the count. For example, 20 GIF ids with 18 titles yield 18 stickers.
        gifIds.forEachIndexed { index, i ->
            if(indices.size > index) {
                val faceId = indices[index]
                if(regex.size > index) {
                    val code = regex[index]
                    if(titles.size > index) {
                        val title = titles[index]
                        if(movieIds.size > index) {
                            val movieId = movieIds[index]
                            val sticker = GifSticker(i,faceId,code,title,movieId)
                            gifMap[code] = sticker
                            stickerIdMap.put(faceId,sticker)
                        }
                    }
                }
            }
        }

    }

    fun loadBigStickers(context: Context) {
        stickerMap.clear()
        val typedArray = context.resources.obtainTypedArray(R.array.zhizhang_res_id)
        val resIds = IntArray(typedArray.length())
        readResourceIds(typedArray,resIds)
        typedArray.recycle()
        val indices = context.resources.getIntArray(R.array.zhizhang_face_index)
        val regex: Array<String> = context.resources.getStringArray(R.array.zhizhang_regular)
        val titles: Array<String> = context.resources.getStringArray(R.array.zhizhang_title)
        // Same index alignment as the GIF loader, with four arrays. The group string passed to
        // BigSticker is fixed here for every entry.
        resIds.forEachIndexed { index, i ->
            if(indices.size > index) {
                val sid = indices[index]
                if(regex.size > index) {
                    val code = regex[index]
                    if(titles.size > index) {
                        val title = titles[index]
                        val sticker =  BigSticker("zhizhang",i,sid,title,code)
                        stickerMap[code] = sticker
                        stickerIdMap.put(sid,sticker)
                    }
                }
            }
        }
    }

    /**
     * Fills resIds in place up to its own length, which callers size from the TypedArray. An entry
     * that is not a resource reference becomes 0, the default passed here. The caller still owns
     * and recycles the TypedArray.
     */
    fun readResourceIds(typedArray: TypedArray,resIds: IntArray) {
        for(i in resIds.indices)  {
            resIds[i] = typedArray.getResourceId(i,0)
        }
    }

    /**
     * Returns null for an unknown id, and also for emoji stickers, which are never put in the id
     * index. The result also stays null until the GIF or big loader has run.
     */
    fun getSticker(id: Int): BaseSticker?  = stickerIdMap[id]

    fun getEmojiStickers(): List<EmojiSticker> {
        return emojiMap.values.toList()
    }

    /**
     * Returns the live map, so later reloads are visible to anyone holding it. The list getters
     * return copies instead.
     */
    fun getEmojiMap(): Map<String, EmojiSticker> = emojiMap

    fun getBigStickers(): List<BigSticker> {
        return stickerMap.values.toList()
    }

    fun getGifStickers(): List<GifSticker> {
        return gifMap.values.toList()
    }
}
