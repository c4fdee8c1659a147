/*
 * Entry screen for relation search. The keyboard's search action, the Enter key and the search
 * text all run the same trimmed-key check before the relation results open. The stranger link
 * opens the global user search with no key. Nothing is searched here; the key only travels on as
 * an intent extra.
 */
package me.zennerel.user.search.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import app.imageurl.BaseActivity
import kotlinx.android.synthetic.main.user_activity_search_bridge.*
import me.obvenia.obvenia.R

/**
 * Takes a search key for the user's own relations (friends, followees, followers, groups) and
 * hands it to SearchRelationActivity as "searchContent". Strangers are searched from the
 * global search, which is linked here as well.
 */
class SearchBridgeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_bridge)
        setTitle(R.string.search_bridge_title)
        // event is null for plain IME actions, hence the safe call; true consumes the action,
        // false leaves it to default handling.
        et_search_relation.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                searchRelations()
                true
            } else {
                false
            }
        }
        tv_search_relation.setOnClickListener { searchRelations() }
        tv_search_stranger.setOnClickListener {
            startActivity(Intent(this, SearchFriendActivity::class.java))
        }
    }

    private fun searchRelations() {
        // Surrounding spaces are dropped, so "  ab " is sent as "ab" and a field of only spaces
        // opens nothing.
        val key = et_search_relation.text.toString().trim()
        if (key.isEmpty()) {
            return
        }
        val intent = Intent(this, SearchRelationActivity::class.java)
        intent.putExtra("searchContent", key)
        startActivity(intent)
    }
}
