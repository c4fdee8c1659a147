/*
 * Lists the system topics fetched from "v1.0/feed/topic/system" and marks the one whose id matches
 * the "topic_id" intent extra. It returns the tapped topic's id and content as a RESULT_OK result.
 * The adapter acts as an Observable source of tapped positions, and both it and the network
 * request are kept in a CompositeSubscription that is released in onDestroy.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Bind;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.TopicListAdapter;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.util.DialogUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class SelectTopicActivity extends BaseActivity {

    @Bind(R.id.rv_topic_set)
    RecyclerView rv_topic_set;

    private List<TopicItem> topicItems = new ArrayList<>();
    private TopicListAdapter adapter;

    private CompositeSubscription subscriptions;

    private int selectedTopicId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);
        this.subscriptions = new CompositeSubscription();
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // setup toolbar
        DialogUtils.setupToolbar(this, "选择话题", this::onBackClick, null, null);

        // A missing extra gives -1, so no topic is marked unless the server returns an id of -1.
        selectedTopicId = getIntent().getIntExtra("topic_id", -1);
        adapter = new TopicListAdapter(this, topicItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_topic_set.setLayoutManager(layoutManager);
        rv_topic_set.setAdapter(adapter);

        // Observable.create takes the adapter as its OnSubscribe, so each position the adapter
        // emits reaches onTopicSelected. This subscription is added before the topics load.
        subscriptions.add(Observable.create(adapter).subscribe(this::onTopicSelected));

        loadTopics();
    }

    void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The position indexes topicItems, so it must fall within the loaded list when finishWithTopic
     * looks it up.
     */
    void onTopicSelected(Integer position) {
        finishWithTopic(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * 载入话题集
     */
    private void loadTopics() {
        ArrayList<NameValuePair> postParams = new ArrayList<>();
        Subscription subscription = ApiClient.request(this, postParams, "v1.0/feed/topic/system").observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure the list keeps whatever it held before and is only redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNext(JSONObject stringJSONObjectHashMap) {
                JSONArray topics = stringJSONObjectHashMap.optJSONArray("topics");
                // A response without "topics" leaves the old list in place; when the array is
                // present, it replaces the whole list.
                if (topics != null) {
                    topicItems.clear();
                    for (int i = 0; i < topics.length(); i++) {
                        JSONObject topicItem = topics.optJSONObject(i);
                        // optInt gives 0 when "id" is absent, so such a topic is matched against
                        // selectedTopicId as id 0.
                        int topicId = topicItem.optInt("id");
                        String topicContent = topicItem.optString("content");
                        TopicItem item = new TopicItem(topicContent, topicId);
                        // Exactly the items whose id equals the extra are marked: with an extra of
                        // 3 and ids [1, 3, 5], only the second item is selected.
                        if (selectedTopicId == topicId) {
                            item.selected = true;
                        } else {
                            item.selected = false;
                        }
                        topicItems.add(item);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        subscriptions.add(subscription);
    }

    private void finishWithTopic(int position) {
        TopicItem topicItem = topicItems.get(position);
        Intent dataIntent = new Intent();
        // The caller gets the extras "topic_id" and "topic_content", the same key as the incoming
        // extra, so a returned id can be passed back in to preselect it.
        dataIntent.putExtra("topic_id", topicItem.topicId);
        dataIntent.putExtra("topic_content", topicItem.content);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Guarded in case onCreate did not reach the point where the set is created.
        if (this.subscriptions != null) {
            this.subscriptions.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * A mutable holder for one topic row. The constructor sets topicId and content, and selected
     * stays false until loadTopics marks the matching id.
     */
    public static class TopicItem {
        public TopicItem(String content, int topicId) {
            this.content = content;
            this.topicId = topicId;
        }

        public int topicId = 0;
        public String content;

        public boolean selected = false;
    }

}
