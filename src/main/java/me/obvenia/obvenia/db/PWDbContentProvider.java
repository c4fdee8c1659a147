/*
 * Serves five SQLite tables through content URIs under one authority, mapping each path to a code
 * from 1 to 5 that every operation switches on. Each operation first calls openDatabase, which
 * opens the database whose name DbNameResolver currently returns and reopens it whenever that name
 * changes. Writes notify observers of the URI, and queries register the URI on their cursor. A
 * bulk insert of dialogs also starts a background thread that folds the newest inserted row into
 * the matching message row's content, time and unread count.
 */
package me.obvenia.obvenia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import me.obvenia.obvenia.activity.MsgAcceptedMsgActivity;
import me.obvenia.obvenia.chat.MessageFormatter;
import me.obvenia.obvenia.util.Logger;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class PWDbContentProvider extends ContentProvider {

    /**
     * Maps paths to codes: 1 pw_messages, 2 pw_dialogs, 3 pw_contacts, 4 pw_requests, 5 uid_msgid.
     */
    private UriMatcher  uriMatcher;
    private PWDbOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Empty until the first openDatabase call, which forces that first open.
     */
    private String currentDbName = "";
    /**
     * Serializes the background dialog-to-message updates, so two batches cannot interleave their
     * read-then-write of the same message row.
     */
    private final Object lock = new Object();


    public PWDbContentProvider() {}

    @Override
    public boolean onCreate() {

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("me.obvenia.message", "pw_dialogs", 2);
        uriMatcher.addURI("me.obvenia.message", "pw_messages", 1);
        uriMatcher.addURI("me.obvenia.message", "pw_contacts", 3);
        uriMatcher.addURI("me.obvenia.message", "pw_requests", 4);
        uriMatcher.addURI("me.obvenia.message", "uid_msgid", 5);

        return true;
    }

    private boolean needsReopen(String uid) {
        // True when nothing is open yet or the resolved name differs. For example, current "a"
        // with resolved "b" triggers a reopen.
        return TextUtils.isEmpty(currentDbName) || !currentDbName.equals(uid) ;
    }

    /**
     * Called at the start of every operation, so each one uses the database named for the current
     * context. It is synchronized so two threads cannot replace dbHelper and database at the same
     * time.
     */
    private synchronized void openDatabase()  {
        String dbName = DbNameResolver.getDatabaseName(getContext());

        if(needsReopen(dbName)) {
            dbHelper = new PWDbOpenHelper(getContext(), dbName, null, 14);
            database = dbHelper.getWritableDatabase();
            currentDbName = dbName;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The match result is discarded, so every URI ends in IllegalArgumentException.
        uriMatcher.match(uri);
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        openDatabase();
        // Each case inserts one row. A positive row id yields the table URI with that id appended,
        // after observers of it are notified. For code 5, a failed insert falls into default and
        // throws there.
        switch (uriMatcher.match(uri)) {
            case 1:
                long msgRowId = database.insert("pw_messages", null, values);
                if(msgRowId > 0) {

                    Uri msgInsertUri = ContentUris.withAppendedId(DbUris.MessagesUri.CONTENT_URI, msgRowId);
                    getContext().getContentResolver().notifyChange(msgInsertUri, null);

                    return msgInsertUri;
                }
                break;
            case 2:
                long rowId = database.insert("pw_dialogs", null, values);
                if(rowId > 0) {

                    Uri dialogInsertUri = ContentUris.withAppendedId(DbUris.DialogsUri.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(dialogInsertUri, null);
                    return dialogInsertUri;
                }
                break;
            case 3:
                long contactRowId = database.insert("pw_contacts", null, values);
                if(contactRowId > 0) {

                    Uri contactInsertUri = ContentUris.withAppendedId(DbUris.ContactsUri.CONTENT_URI, contactRowId);
                    getContext().getContentResolver().notifyChange(contactInsertUri, null);

                    return contactInsertUri;
                }
                break;
            case 4:
                long requestRowId = database.insert("pw_requests", null, values);
                if(requestRowId > 0) {

                    Uri requestInsertUri = ContentUris.withAppendedId(DbUris.RequestsUri.CONTENT_URI, requestRowId);
                    getContext().getContentResolver().notifyChange(requestInsertUri, null);

                    return requestInsertUri;
                }
                break;
            case 5:
                long uidMsgRowId = database.insert("uid_msgid", null, values);
                if(uidMsgRowId > 0) {

                    Uri uidMsgInsertUri = ContentUris.withAppendedId(DbUris.RequestsUri.CONTENT_URI, uidMsgRowId);
                    getContext().getContentResolver().notifyChange(uidMsgInsertUri, null);

                    return uidMsgInsertUri;
                }
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Reached when a code 1 to 4 insert returns a non-positive id, such as the -1
        // SQLiteDatabase returns on error.
        throw new IllegalArgumentException("Unknown URI" + uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int count = 0;
        // Null or empty input returns 0 without opening the database or notifying anyone.
        if(values == null|| values.length == 0) {
            return count;
        }
        openDatabase();
        // All rows share one transaction. Only a case that completes its loop marks it successful,
        // so an unmatched URI or an exception rolls back every row.
        database.beginTransaction();
        int len = values.length;
        int personalCount = 0;
        // Dialog ids of rows whose insert failed. These entries are later removed from
        // MessageDao's cached dialog list.
        ArrayList<Integer> needUpdateDids = null;
        // The last dialog row inserted successfully; it drives the background message update.
        ContentValues topMsg = null;
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    for(int i = 0; i < len; i ++) {
                        long rowId = database.insert("pw_messages", null, values[i]);
                        // insert returns -1 on error, so count tallies successful rows only.
                        if (rowId >= 0) {
                            count++;
                        }
                    }
                    database.setTransactionSuccessful();
                    break;

                case 2:
                    for (int i = 0; i < len; i++) {
                        long rowId = database.insert("pw_dialogs", null, values[i]);
                        if (rowId >= 0) {
                            // Rows with type 0 count as personal and are later subtracted from the
                            // unread increment.
                            if(values[i].containsKey("type")
                                    && values[i].getAsInteger("type") == 0) {
                                personalCount ++;
                            }
                            count++;
                            topMsg = values[i];
                        } else {
                            if(needUpdateDids == null) {
                                needUpdateDids = new ArrayList<Integer>();
                            }
                            // Failed rows without a dialog_id are simply skipped.
                            if(values[i] != null && values[i].containsKey("dialog_id")) {
                                needUpdateDids.add(values[i].getAsInteger("dialog_id"));
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
                case 3:
                    for (int i = 0; i < len; i++) {
                        long rowId = database.insert("pw_contacts", null, values[i]);
                        if (rowId >= 0) {
                            count++;
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
                case 4:
                    for (int i = 0; i < len; i++) {
                        long rowId = database.insert("pw_requests", null, values[i]);
                        if(rowId >= 0) {
                            count++;
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
                case 5:
                    for (int i = 0; i < len; i++) {
                        long rowId = database.insert("uid_msgid", null, values[i]);
                        if (rowId >= 0) {
                            count++;
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
            }
        } catch (Exception e){
            // The exception is printed and swallowed. count still reports the rows counted before
            // the failure, even though endTransaction rolls them back.
            e.printStackTrace();
        } finally {
            database.endTransaction();
            // Observers of the table URI are notified once per batch, after the transaction ends,
            // whatever the outcome.
            getContext().getContentResolver().notifyChange(uri, null);

            if(uriMatcher.match(uri) == 2) {
                // Compares the array's hashCode with the helper's stored value. The dialog
                // follow-up runs only when the two differ.
                int hashCode = values.hashCode();
                if(dbHelper.getLastInsertHash() != hashCode) {
                    startDialogUpdate(topMsg, count, personalCount);
                    if(needUpdateDids != null) {
                        for(int i = 0;i < needUpdateDids.size();i ++) {
                            // For each failed dialog id, removes the first cached dialog with that
                            // id. The break stops after one removal, which also keeps j from
                            // running past the shrunken list.
                            for(int j = 0;j < MessageDao.getInstance().dialogs.size();j ++) {
                                if(needUpdateDids.get(i) == MessageDao.getInstance().dialogs.get(j).dialog_id) {
                                    MessageDao.getInstance().dialogs.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    private void startDialogUpdate(ContentValues msgValues,int length,int personalCount) {

        // Runs on a new thread, so bulkInsert returns without waiting for the message-row query
        // and updates.
        new Thread(() -> updateMessageFromDialog(msgValues, length, personalCount)).start();
    }

    void updateMessageFromDialog(ContentValues msgValues,int msgLength,int personalCount) {
        synchronized (lock) {
            try {
                // There is nothing to fold when no dialog row was inserted.
                if (msgValues == null || msgLength == 0) {
                    return;
                }

                String updateTime = msgValues.getAsString("update_time");
                String details = msgValues.getAsString("details");
                String content = msgValues.getAsString("content");
                Logger.debug("updateMessageFromDialog content is : "+content);
                // getAsInteger is unboxed here, so a missing type or dialog_type throws. The outer
                // catch then ends the update.
                int type = msgValues.getAsInteger("type");
                String uid = msgValues.getAsString("uid");
                int dialogType = msgValues.getAsInteger("dialog_type");
                boolean isFirstEnKeyMsg = false;
                // details is parsed as JSON only when longer than two characters, so "{}" is
                // skipped. A non-empty msg replaces content, and a non-null em_name keeps
                // dialog_type 11 from the placeholder below.
                if (!TextUtils.isEmpty(details) && details.length() > 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(details);
                        if(!android.text.TextUtils.isEmpty(jsonObject.optString("msg"))){
                            content = jsonObject.optString("msg");
                        }
                        if(!jsonObject.isNull("em_name")){
                            isFirstEnKeyMsg = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Dialog types 11 and 13 replace content with fixed display text; for 13 that text
                // includes "@" followed by the uid.
                if(dialogType == 11 && !isFirstEnKeyMsg){
                    content = "[图片]";
                }
                if(dialogType == 13){
                    content = "@"+uid+" 发来了一个红包";
                }
                String[] updateWhere = new String[]{String.valueOf(uid)};
                ContentValues dialogContentValues = new ContentValues();
                String originalUpdateTime = "";
                ContentValues insideMsgValues = null;
                // Reads the existing message row for this uid through this provider's own query,
                // so the same database and table mapping apply.
                Cursor cursor = query(DbUris.MessagesUri.CONTENT_URI,null,"uid = ?",updateWhere,null);
                String oriName = "";
                if(cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    originalUpdateTime = cursor.getString(cursor.getColumnIndex("update_time"));
                    int needInsert = cursor.getInt(cursor.getColumnIndex("inside_new"));

                    int inside = cursor.getInt(cursor.getColumnIndex("inside"));
                    // sender name from the stored user JSON
                    String content1 =  cursor.getString(cursor.getColumnIndex("user")) ;
                    // A missing or malformed user column throws here and aborts the update, so
                    // nothing below is written.
                    JSONObject object = new JSONObject(content1) ;
                    oriName = object.optString("name") ;
                    // When inside is 1, the row with uid "-2000" is updated with the same content
                    // below.
                    if(inside == 1) {
                        insideMsgValues = new ContentValues();
                    }
                    // The unread count is left alone while the chat screen's chatUid equals this
                    // uid. Otherwise it grows by the non-personal rows: stored 3, with 5 inserted
                    // and 2 personal, gives 3 + (5 - 2) = 6.
                    if(!String.valueOf(MsgAcceptedMsgActivity.chatUid).equals(uid)) {
                        dialogContentValues.put("unread_count", count + (msgLength - personalCount));
                    }

                    // inside_new becomes 1 only if the row has inside set, the batch had
                    // non-personal rows, and the flag is still 0.
                    if (insideMsgValues != null && msgLength > personalCount && needInsert == 0) {
                        if (needInsert == 0) {
                            dialogContentValues.put("inside_new", 1);
                        }
                    }
                }
                if(cursor != null) {
                    cursor.close();
                }



                // Times compare as strings. With stored "1600" and new "1700", content, time and
                // type are replaced. With stored "1800", only the counters and flag from above are
                // written.
                if(TextUtils.isEmpty(originalUpdateTime) || originalUpdateTime.compareTo(updateTime) <= 0) {
                    dialogContentValues.put("content", content);
                    dialogContentValues.put("update_time", updateTime);
                    dialogContentValues.put("type", type);
                    if(insideMsgValues != null) {
                        if(!TextUtils.isEmpty(oriName)) {
                            // With a stored sender name, the "-2000" row gets the content passed
                            // through MessageFormatter together with the type.
                            insideMsgValues.put("content",MessageFormatter.format(content,type));
                        }else{
                            insideMsgValues.put("content", content);
                        }
                        insideMsgValues.put("update_time", updateTime);
                        insideMsgValues.put("type", type);
                    }
                }

                // Both writes go through update(), which notifies observers of the messages URI.
                update(DbUris.MessagesUri.CONTENT_URI, dialogContentValues, "uid = ?", updateWhere);
                if(insideMsgValues != null) {
                    update(DbUris.MessagesUri.CONTENT_URI, insideMsgValues, "uid = ?", new String[]{String.valueOf("-2000")});
                }
            } catch (Exception e) {
                // Any failure, such as bad JSON or missing values, is printed and the update stops
                // where it is.
                e.printStackTrace();
            }

        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        openDatabase();
        int count = 0;
        // selection and selectionArgs reach SQLite unchanged, and a null selection deletes every
        // row of the table.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.delete("pw_messages", selection, selectionArgs);
                break;
            case 2:
                count = database.delete("pw_dialogs", selection, selectionArgs);
                break;
            case 3:
                count = database.delete("pw_contacts", selection, selectionArgs);
                break;
            case 4:
                count = database.delete("pw_requests", selection, selectionArgs);
                break;
            case 5:
                count = database.delete("uid_msgid", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Notifies even when zero rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int updateCount = 0;
        openDatabase();
        // Each case updates its table and then notifies the request URI. An unknown URI throws
        // before any write.
        switch (uriMatcher.match(uri)) {
            case 1:
                updateCount = database.update("pw_messages", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri,null);
                break;
            case 2:
                updateCount = database.update("pw_dialogs", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 3:
                updateCount = database.update("pw_contacts", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 4:
                updateCount = database.update("pw_requests", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 5:
                updateCount = database.update("uid_msgid", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return updateCount;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        openDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = database.query("pw_messages", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                cursor = database.query("pw_dialogs", projection, selection, selectionArgs, null, null, sortOrder);

                break;
            case 3:
                cursor = database.query("pw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4:
                cursor = database.query("pw_requests", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 5:
                cursor = database.query("uid_msgid", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        if(cursor != null){
            // Registers the request URI on the cursor, so it is told of later notifyChange calls
            // on that URI from insert, update, delete or bulkInsert.
            cursor.setNotificationUri(getContext().getContentResolver(),uri);
        }
        return cursor;
    }

}
