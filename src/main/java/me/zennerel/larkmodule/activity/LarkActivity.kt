package me.zennerel.larkmodule.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.quickreply.QuickChatPopup
import app.imageurl.BaseActivity
import app.lark.R
import app.lark.adapter.LarkChatAdapter
import app.lark.adapter.PlayerAdapter
import app.lark.dialog.InputDialogFragment
import app.lark.dialog.LarkQuitDialog
import app.lark.dialog.MemberInfo
import app.lark.game.LarkGamePresenter
import app.util.setClickInterval
import com.bumptech.glide.Glide
import me.zennerel.larkmodule.model.SongModel
import me.zennerel.larkmodule.widget.RoundFourImageView
import me.zennerel.model.data.gift.GiftCombo

/**
 * The lark game room (热歌抢唱), the view of [LarkGamePresenter], opened with the match found by the
 * team room ("lark_info"). Each round plays a song; after the countdown the players grab the turn,
 * the winner sings into the recorder and the round result follows. The room also has the players'
 * row, the chat with its input sheet, a gift for the performer and the exit prompt.
 */
class LarkActivity : BaseActivity() {

    private val presenter by lazy(LazyThreadSafetyMode.NONE) { LarkGamePresenter(this) }

    /** The chat input kept between two openings of the input sheet. */
    private var inputText: CharSequence? = null
    private var eliminated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lark_activity_game)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        findViewById<ImageView>(R.id.iv_lark_game_exit).setOnClickListener { showQuitDialog() }
        findViewById<TextView>(R.id.tv_lark_game_vie).setClickInterval { presenter.startPerformance() }
        findViewById<TextView>(R.id.tv_lark_game_submit).setClickInterval { presenter.submitRecording() }
        findViewById<ImageView>(R.id.iv_lark_game_gift).setClickInterval { presenter.sendGift() }
        findViewById<TextView>(R.id.tv_lark_game_input).setOnClickListener {
            InputDialogFragment.newInstance().show(supportFragmentManager, "lark_input")
        }
        findViewById<TextView>(R.id.tv_lark_game_quick_chat).setOnClickListener {
            QuickChatPopup(this) { sendMessage(it) }.showAtBottom(it)
        }
        presenter.initLarkInfo()
    }

    override fun onBackPressed() {
        showQuitDialog()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(this, "lark_room", requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        presenter.finishIfActive()
        super.onDestroy()
    }

    private fun showQuitDialog() {
        LarkQuitDialog.newInstance().show(supportFragmentManager, "lark_quit")
    }

    /** Leaves the room for good (from the quit prompt). */
    fun confirmExit() {
        presenter.release(true)
    }

    fun saveInputText(text: CharSequence) {
        inputText = text
    }

    fun restoreInputText(): CharSequence? = inputText

    fun showTip(resId: Int) {
        showToast(resId)
    }

    fun sendMessage(text: String) {
        inputText = null
        presenter.sendChatMessage(text, false)
    }

    fun setupPlayers(adapter: PlayerAdapter) {
        val list = findViewById<RecyclerView>(R.id.rv_lark_players)
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
    }

    fun setUpChatAdapter(adapter: LarkChatAdapter) {
        val list = findViewById<RecyclerView>(R.id.rv_lark_chat)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    fun scrollChat(count: Int) {
        if (count > 0) findViewById<RecyclerView>(R.id.rv_lark_chat).scrollToPosition(count - 1)
    }

    fun showLoadingView() {
        findViewById<View>(R.id.tv_lark_game_loading).visibility = View.VISIBLE
    }

    // ------------------------------------------------------------------ countdowns and rounds

    fun showStartCountdown(res: Int) {
        findViewById<View>(R.id.tv_lark_game_loading).visibility = View.GONE
        showStage(res)
    }

    fun hideCountdown() {
        findViewById<View>(R.id.iv_lark_game_stage).visibility = View.GONE
    }

    fun showGameStart() {
        findViewById<View>(R.id.ll_lark_game_song).visibility = View.VISIBLE
    }

    fun showSong(song: SongModel, progress: String) {
        findViewById<TextView>(R.id.tv_lark_game_progress).text = progress
        findViewById<TextView>(R.id.tv_lark_game_song).text = song.name
        findViewById<TextView>(R.id.tv_lark_game_lyric).text = song.lyric
        findViewById<View>(R.id.ll_lark_game_song).visibility = View.VISIBLE
    }

    fun showPrepareText(res: Int) {
        findViewById<ImageView>(R.id.iv_lark_game_countdown).apply {
            setImageResource(res)
            visibility = View.VISIBLE
        }
    }

    fun showCountdownStart() {
        findViewById<View>(R.id.tv_lark_game_countdown_tip).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_lark_game_vie).visibility = View.GONE
    }

    fun hideCountdownTip() {
        findViewById<View>(R.id.tv_lark_game_countdown_tip).visibility = View.GONE
        findViewById<View>(R.id.iv_lark_game_countdown).visibility = View.GONE
        if (!eliminated) findViewById<View>(R.id.tv_lark_game_vie).visibility = View.VISIBLE
    }

    /** Back to waiting: nothing to grab or submit. */
    fun showReady() {
        findViewById<View>(R.id.tv_lark_game_vie).visibility = View.GONE
        findViewById<View>(R.id.tv_lark_game_submit).visibility = View.GONE
    }

    fun showVieResult() {
        findViewById<View>(R.id.tv_lark_game_countdown_tip).visibility = View.GONE
        findViewById<View>(R.id.iv_lark_game_countdown).visibility = View.GONE
    }

    fun showVieWinner(userId: Int, avatar: String?, gender: Int, self: Boolean) {
        showSinger(avatar, gender, if (self) "你抢到了，开唱吧" else "抢到了")
    }

    fun showStageResult(userId: Int, avatar: String?, gender: Int, listening: Boolean) {
        showSinger(avatar, gender, if (listening) "正在演唱" else "请开始演唱")
    }

    fun showSongResult(song: SongModel, selfPerforming: Boolean) {
        findViewById<TextView>(R.id.tv_lark_game_song).text = song.name
        findViewById<TextView>(R.id.tv_lark_game_lyric).text =
                if (selfPerforming) song.lyric else song.nextLyric ?: song.lyric
    }

    fun showWinAnimation() {
        findViewById<View>(R.id.tv_lark_game_submit).visibility = View.VISIBLE
    }

    fun showRecordEnd() {
        findViewById<View>(R.id.tv_lark_game_submit).visibility = View.GONE
    }

    fun showSubmitDone() {
        findViewById<TextView>(R.id.tv_lark_game_singer).text = "演唱完成，等待结果"
    }

    fun showRoundResult(title: Int) {
        findViewById<View>(R.id.ll_lark_game_singer).visibility = View.GONE
        showStage(title)
    }

    fun showRoundStart() {
        findViewById<View>(R.id.ll_lark_game_song).visibility = View.VISIBLE
    }

    fun showRoundEnd() {
        findViewById<View>(R.id.ll_lark_game_song).visibility = View.GONE
    }

    fun showNextRound(res: Int, visible: Boolean) {
        if (visible) showStage(res) else hideCountdown()
    }

    fun setEliminated(performerFailed: Boolean) {
        if (performerFailed) findViewById<View>(R.id.tv_lark_game_submit).visibility = View.GONE
    }

    /** The own round failed; out of the game only when setEnergy found no energy left. */
    fun showKnockOut() {
        findViewById<View>(R.id.tv_lark_game_vie).visibility = View.GONE
    }

    fun setEnergy(energy: Int) {
        eliminated = energy == 0
        findViewById<TextView>(R.id.tv_lark_game_energy).text = if (eliminated) "已淘汰" else "♥ $energy"
    }

    // ------------------------------------------------------------------ players and gifts

    /** A tap on a player or a chat row opens that player's sheet. */
    fun showPlayerAction(userId: Int, selfId: Int, selfName: String?) {
        if (userId <= 0) return
        MemberInfo.create(userId, selfId, selfName).show(supportFragmentManager, "lark_member")
    }

    fun showGiftCombo(combo: GiftCombo) {
        showGiftEffect(combo)
    }

    fun showGiftEffect(combo: GiftCombo) {
        findViewById<TextView>(R.id.tv_lark_game_gift).apply {
            text = "${combo.sender?.name.orEmpty()} 送给 ${combo.receiver?.name.orEmpty()} ${combo.gift?.name.orEmpty()} x${combo.comboTotal}"
            visibility = View.VISIBLE
        }
    }

    private fun showStage(res: Int) {
        findViewById<ImageView>(R.id.iv_lark_game_stage).apply {
            setImageResource(res)
            visibility = View.VISIBLE
        }
    }

    private fun showSinger(avatar: String?, gender: Int, text: String) {
        findViewById<View>(R.id.ll_lark_game_singer).visibility = View.VISIBLE
        val avatarView = findViewById<RoundFourImageView>(R.id.iv_lark_game_singer)
        avatarView.setGender(gender == 1)
        Glide.with(this).load(translateText(avatar, 80, this)).apply(createOptions()).into(avatarView)
        findViewById<TextView>(R.id.tv_lark_game_singer).text = text
    }
}
