/*
 * Lists album folders in a RecyclerView hosted by a MsgShowAlbumActvity. onCreateView binds the
 * view and builds the adapter, and setAlbumFolders then hands new folder lists to that adapter. It
 * must therefore not be called before the view is created, or albumFolderAdapter is still null.
 */
package me.obvenia.obvenia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.MsgShowAlbumActvity;
import me.obvenia.obvenia.adapter.AlbumFolderAdapter;
import me.obvenia.obvenia.model.AblumImageModel;

public class MsgShowAlbumFolderFragment extends Fragment {

    @Bind(R.id.album_folder_container)
    RecyclerView album_folder_container;

    /**
     * Starts empty and is handed to the adapter at creation; later lists reach the adapter through
     * setAlbumFolders, not through this field.
     */
    private ArrayList<AblumImageModel> albumFolders = new ArrayList<>();
    private AlbumFolderAdapter albumFolderAdapter;

    public static MsgShowAlbumFolderFragment newInstance(){
        return new MsgShowAlbumFolderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg_show_album_folder, container, false);
        ButterKnife.bind(this, view);
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        album_folder_container.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.b(LinearLayoutManager.VERTICAL);
        album_folder_container.setLayoutManager(linearLayoutManager);
        // The cast throws ClassCastException if the host activity is not a MsgShowAlbumActvity.
        albumFolderAdapter = new AlbumFolderAdapter((MsgShowAlbumActvity)getActivity(), albumFolders);
        album_folder_container.setAdapter(albumFolderAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    public void setAlbumFolders(List<AblumImageModel> albumFolders) {
        albumFolderAdapter.setAlbumFolderList(albumFolders);
    }
}
