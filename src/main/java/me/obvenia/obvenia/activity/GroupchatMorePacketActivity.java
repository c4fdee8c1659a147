/*
 * Shows a vertical list of packet items passed in through the launching Intent, and returns a
 * chosen position pair to the caller. onCreate sets the layout before setupRecyclerView, which
 * uses the bound list view. The adapter is given this activity and the packet list.
 * finishWithResult packs a group and child position into an OK result and closes the screen.
 */
package me.obvenia.obvenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.Bind;

import java.util.ArrayList;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.GroupchatPacketsAdapter;

public class GroupchatMorePacketActivity extends BaseActivity {

    @Bind(R.id.v_recycler_packets)
    RecyclerView v_recycler_packets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupchat_more_packet);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        setTitle("选择图片");
        v_recycler_packets.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // vertical orientation
        layoutManager.b(1);
        v_recycler_packets.setLayoutManager(layoutManager);
        // If the "packets" extra is absent, no adapter is set and the list stays empty instead of
        // failing.
        ArrayList packetItemInfos = getIntent().getParcelableArrayListExtra("packets");
        if (packetItemInfos != null) {
            GroupchatPacketsAdapter groupchatPacketsAdapter = new GroupchatPacketsAdapter(this, packetItemInfos);
            v_recycler_packets.setAdapter(groupchatPacketsAdapter);
        }
    }

    /**
     * The caller reads the choice from the "g_p" and "c_p" extras. Both positions are passed on as
     * given, with no range check.
     */
    public void finishWithResult(int groupPosition, int childPosition) {
        Intent intent = new Intent();
        intent.putExtra("g_p", groupPosition);
        intent.putExtra("c_p", childPosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
