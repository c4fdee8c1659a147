/*
 * Shows trend notices, one row per liker with an avatar, a name and a like time, and reports taps
 * on rows as an RxJava stream. The adapter is itself the OnSubscribe of that stream. Subscribing
 * stores the subscriber, and each tap on a bound row then pushes that row's Trend through onNext
 * until the subscriber unsubscribes. Item rows use view type 0 and the load-more row uses type 1.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.TrendNoticeModel.Trend;
import me.obvenia.obvenia.util.TimeUtils;
import me.obvenia.obvenia.widget.BaseViewHolder;

import rx.Observable;
import rx.Subscriber;

public class TrendNoticeAdapter extends BaseAdapter implements Observable.OnSubscribe<Trend> {

    private Context               context;
    /**
     * Holds only the latest subscriber, so a new subscription replaces the previous one. Taps made
     * before any subscription are dropped.
     */
    private Subscriber<? super Trend> subscriber;

    public TrendNoticeAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        TrendViewHolder viewHolder = (TrendViewHolder) holder;
        bindViewHolder(viewHolder, position);
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        return createTrendViewHolder(parent, viewType);

    }

    @Override
    public int getLoadMoreViewType() {
        return 1;
    }

    public void bindViewHolder(TrendViewHolder holder, int position) {

        // Reads the row's item from the base adapter. The final local is captured by the tap
        // listener, so a click reports the Trend bound at this position.
        final Trend trend = (Trend)getItem(position);
        Glide.with(context).load(trend.liker.avatar_thumbnail).into(holder.iv_avatar);
        holder.tv_name.setText(trend.liker.name);
        // like_time is in seconds
        holder.tv_time.setText(TimeUtils.toFormatForMillisecond(trend.liker.like_time * 1000L));

        holder.rootView.setOnClickListener(view -> onTrendClicked(trend, view));
    }

    void onTrendClicked(Trend trend,View view) {
        // A tap is forwarded only while a subscriber exists and has not unsubscribed. Otherwise it
        // is ignored.
        if (subscriber != null&& !subscriber.isUnsubscribed()) {
            subscriber.onNext(trend);
        }
    }

    static class TrendViewHolder extends BaseViewHolder {

        @Bind(R.id.iv_avatar) ImageView iv_avatar;
        @Bind(R.id.tv_name) TextView tv_name;
        @Bind(R.id.tv_time) TextView tv_time;

        public TrendViewHolder(View itemView) {
            super(itemView);
        }
    }

    public TrendViewHolder createTrendViewHolder(ViewGroup parent, int viewType){
        // Passing attachToRoot false gives the row the parent's layout params without adding it;
        // the RecyclerView adds it itself.
        View itemView = inflater.inflate(R.layout.activity_trend_notice_item, parent, false);
        return new TrendViewHolder(itemView);
    }


    @Override
    public void call(Subscriber<? super Trend> subscriber) {
        this.subscriber = subscriber;
    }
}
