/*
 * Uses the content provider's onCreate, which Android runs at process start, to register a
 * LoadingStateBinder with StatusLayoutManager; every data operation is a stub returning null or 0.
 */
package me.zennerel.common.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import app.ui.loading.LoadingStateBinder
import app.ui.loading.StatusLayoutManager

class CommonProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        StatusLayoutManager.setStatusListener(LoadingStateBinder())
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri) = null

}
