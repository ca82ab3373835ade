/*
 * Keeps one TalviLorDbHelper per process behind a lazily created static instance. getInstance
 * builds it on the first call with that call's context. Later calls return the same object and
 * ignore their context.
 */
package com.talvilor.android.database;

import android.content.Context;

import com.talvilor.android.database.realm.BandAppData;

import io.realm.Realm;

/**
 * Process-wide holder for a single TalviLorDbHelper.
 */
public class SqlLiteDatabaseHelper {

    private static SqlLiteDatabaseHelper sqlLiteDatabaseHelper;
    /**
     * Created once in the private constructor; SQLiteOpenHelper opens the file only when a
     * database is first asked of it.
     */
    private final TalviLorDbHelper talviLorDbHelper;

    public static SqlLiteDatabaseHelper getInstance(Context context) {
        if (sqlLiteDatabaseHelper == null) {
            sqlLiteDatabaseHelper = new SqlLiteDatabaseHelper(context);
        }
        return sqlLiteDatabaseHelper;
    }

    private SqlLiteDatabaseHelper(Context context) {
        talviLorDbHelper = new TalviLorDbHelper(context);
    }

    private void getBands() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(BandAppData.class);
            }
        });
    }
}
