/*
 * Looks up the album folder RecyclerView in an inflated layout, casts it and stores it on the
 * fragment, and unbind clears that field; the lookup fails if the layout lacks the id.
 */
package me.obvenia.obvenia.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class MsgShowAlbumFolderFragment$$ViewBinder<T extends MsgShowAlbumFolderFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.album_folder_container, "field 'album_folder_container'");
    target.album_folder_container = finder.<RecyclerView>castView(view, R.id.album_folder_container, "field 'album_folder_container'");
  }

  @Override
  public void unbind(T target) {
    target.album_folder_container = null;
  }
}
