/*
 * Provides a RecyclerView adapter base that shows a list of items followed by one extra footer row
 * reporting load-more status. Position items.size() maps to the footer and every lower position to
 * a subclass item. Subclasses supply view types and create and bind item holders, while this class
 * routes creation by view type and binding by holder class. The loading flag and footer text are
 * shared state read only when the footer is bound, and each list-editing method changes items and
 * then sends a change notification.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.net.NetworkUtil;
import me.obvenia.obvenia.widget.BaseViewHolder;

public abstract class BaseAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter {
    /**
     * Set through setLoading; together with network availability it picks the footer's message.
     */
    private boolean loading = false;
    /**
     * Footer text shown when not loading and the list is non-empty; replaceable through
     * setHasMoreDescribe.
     */
    private String hasMoreDescribe = "-- 完 --";
    public List<T> items = new ArrayList<>();
    public LayoutInflater inflater;
    Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    // One extra row at the end for the load-more footer.
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public T getItem(int position) {
        // The footer position has no item, so it yields null; positions past it go to the list and
        // throw.
        return position == items.size() ? null : items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? getLoadMoreViewType() : getItemType(position);
    }

    public abstract int getLoadMoreViewType();

    public abstract int getItemType(int position);

    public final BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // A subclass item type equal to the footer type would get a footer holder here, so
        // subclasses must keep the two types distinct.
        return viewType == getLoadMoreViewType() ? new LoadMoreViewHolder(inflater.inflate(R.layout.layout_load_more, parent, false)) : createItemViewHolder(parent, viewType);
    }

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            bindLoadMore((LoadMoreViewHolder) holder);
        } else {
            bindItemViewHolder((VH) holder, position);
        }
    }

    public abstract void bindItemViewHolder(VH holder, int position);

    private void bindLoadMore(LoadMoreViewHolder holder) {
        // Branch order decides the text: loading with network shows the spinner, loading without
        // network shows an error text, otherwise a non-empty list shows the end text and an empty
        // list shows nothing.
        if (loading && NetworkUtil.isNetworkAvailable(context)) {
            holder.progress_loading.setVisibility(View.VISIBLE);
            holder.tv_describe.setText("正在加载");
        } else if (loading && !NetworkUtil.isNetworkAvailable(context)) {
            holder.progress_loading.setVisibility(View.GONE);
            holder.tv_describe.setText("当前网络不给力，请稍后重试");
        } else if (items.size() > 0) {
            holder.progress_loading.setVisibility(View.GONE);
            holder.tv_describe.setText(hasMoreDescribe);
        } else {
            holder.progress_loading.setVisibility(View.GONE);
            holder.tv_describe.setText(null);
        }
    }

    public void setLoading(boolean loading) {
        // Only stores the flag; the footer changes the next time its row is bound.
        this.loading = loading;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        int position = items.size();
        items.addAll(list);
        // Notifies only the appended range, starting at the old size, which is where the footer
        // used to sit.
        notifyItemRangeInserted(position, list.size());
    }

    public void appendAll(List<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void insert(T object, int index) {
        // index may equal size, inserting just before the footer; any index outside 0..size is
        // ignored without error.
        if (index >= 0 && index <= items.size()) {
            items.add(index, object);
            notifyItemInserted(index);
        }
    }

    public void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    public int size() {
        return items.size();
    }

    public int indexOf(T item) {
        return (item == null) ? -1 : items.indexOf(item);
    }

    public void remove(T item) {
        int index = indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public List<T> getItems() {
        // Returns the live list, so changes made through it send no notification.
        return items;
    }

    public void setHasMoreDescribe(String hasMoreDescribe) {
        this.hasMoreDescribe = hasMoreDescribe;
    }

    static class LoadMoreViewHolder extends BaseViewHolder {
        @Bind(R.id.progress_loading)
        ProgressBar progress_loading;
        @Bind(R.id.tv_describe)
        TextView tv_describe;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
