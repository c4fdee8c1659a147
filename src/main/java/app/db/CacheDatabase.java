/*
 * Opens each of two SQLite files at most once, wrapped by SqlBrite so queries can be observed, and
 * hands the same BriteDatabase to every caller. The getters and their short aliases all lead to
 * open(), which builds the helper with that file's migration callback and forces the first open at
 * once. A failed open yields null without storing it, so the next call tries again.
 */
package app.db;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.Context;

import com.squareup.sqlbrite3.BriteDatabase;
import com.squareup.sqlbrite3.SqlBrite;

import app.call.common.AppState;
import app.database.migration.AccountSchemaMigration;
import app.database.migration.ContactUserSchemaMigration;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The app's two cache databases, each opened on first use from AppState's context:
 * the primary one holds the tables kept across accounts (account, gift, red_theme), the
 * secondary one the current user's data (user, contact, followees, followers, cluster,
 * lark_recent_player). A database that cannot be opened is returned as null, and the callers
 * then signal {@link DbErrors#buildOpenFailure()}.
 */
public final class CacheDatabase {

    /**
     * The version number is passed to the migration callback. The name is the file on disk, so a
     * new name starts from an empty database.
     */
    private static final String PRIMARY_NAME = "obvenia_account.db";
    private static final int PRIMARY_VERSION = 2;
    private static final String SECONDARY_NAME = "obvenia_cache.db";
    private static final int SECONDARY_VERSION = 2;

    /** The one instance; its databases open lazily. */
    public static final CacheDatabase lazyInstance = new CacheDatabase();

    /**
     * One SqlBrite builds both wrappers.
     */
    private final SqlBrite sqlBrite = new SqlBrite.Builder().build();
    private BriteDatabase primaryDb;
    private BriteDatabase secondaryDb;

    private CacheDatabase() {
    }

    public static CacheDatabase getInstance() {
        return lazyInstance;
    }

    public static CacheDatabase getLazyInstance() {
        return lazyInstance;
    }

    /**
     * Synchronized on the instance, so concurrent first calls open the file only once; both
     * getters share that lock, so opening one database blocks the other getter.
     */
    public synchronized BriteDatabase getPrimaryDb() {
        if (primaryDb == null) {
            primaryDb = open(PRIMARY_NAME, new AccountSchemaMigration(PRIMARY_VERSION));
        }
        return primaryDb;
    }

    public BriteDatabase primaryDb() {
        return getPrimaryDb();
    }

    public synchronized BriteDatabase getSecondaryDb() {
        if (secondaryDb == null) {
            secondaryDb = open(SECONDARY_NAME, new ContactUserSchemaMigration(SECONDARY_VERSION));
        }
        return secondaryDb;
    }

    public BriteDatabase secondaryDb() {
        return getSecondaryDb();
    }

    private BriteDatabase open(String name, SupportSQLiteOpenHelper.Callback callback) {
        try {
            Context context = AppState.INSTANCE.getContext();
            SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(
                    SupportSQLiteOpenHelper.Configuration.builder(context)
                            .name(name)
                            .callback(callback)
                            .build());
            // Query notifications from this wrapper are delivered on Schedulers.io().
            BriteDatabase db = sqlBrite.wrapDatabaseHelper(helper, Schedulers.io());
            // Opening here runs onCreate/onUpgrade now, so a failure is seen at once.
            db.getWritableDatabase();
            return db;
        } catch (Exception e) {
            Timber.e(e, "open %s", name);
            return null;
        }
    }
}
