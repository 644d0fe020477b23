/*
 * Owns one LiteOrm database per enum constant and runs its reads and writes. Each constant's
 * constructor opens its database through DbIniter; if that throws, the ORM stays null and the
 * constant is locked down. Reads run on the calling thread through
 * DbOperator.executeReadOperation, and the query methods turn a null result into an empty list.
 * Writes are wrapped as WriteOperation objects, queued, and run in batches on one database thread,
 * each operation's future completed from the batch outcome. A failing statement sets
 * mIsDbLockDown, after which queued writes are abandoned.
 */
package com.xiaomi.appuniverse.common.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.common.db.util.UiThreadEventChecker;
import com.xiaomi.appuniverse.util.Log;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * MAIN uses a cascade ORM instance and is the only constant given the market create and update
 * listeners; TRAFFIC and CHAT use single instances.
 */
enum DbHelper {
    MAIN("market_2.db", 2, true),
    TRAFFIC("traffic.db", 1, false),
    CHAT("chat.db", 1, false);


    private static final String TAG = "DbHelper";

    private LiteOrm mLiteOrm;
    private SQLiteHelper.OnCreateListener mMarketOnCreateListener;
    private SQLiteHelper.OnUpdateListener mMarketOnUpdateListener;
    private DbOperator mRunner;
    private Runnable mOnDbUpdateAction;
    private Runnable mOnDbCreateAction;
    /**
     * Set after a failed open, a failed retried write or a SQLiteException on read; once set,
     * batches are skipped. volatile because the database thread and reading threads both write it.
     */
    private volatile boolean mIsDbLockDown;

    /**
     * DbIniter compares dbName with MARKET_DB_NAME, so MAIN's name must equal it for the market
     * listeners to be attached.
     */
    static class Config {
        static final String MARKET_DB_NAME = "market_2.db";
        static final int MARKET_DB_VERSION = 2;
        static final String TRIFFIC_DB_NAME = "traffic.db";
        static final int TRIFFIC_DB_VERSION = 1;
        static final String AI_CHAT_RECORD_NAME = "chat.db";
        static final int AI_CHAT_RECORD_VERSION = 1;

        private Config() {
        }
    }

    /**
     * With a one-thread executor, batches never overlap and run in the order they were scheduled.
     */
    private class DbOperator {
        private final List<WriteOperation> mPendingOperations = new ArrayList<>();
        private ThreadPoolExecutor mDbExecutor = ThreadExecutors.newFixedThreadPool(1, "database");
        /**
         * True from the time a batch task is submitted until it starts draining, so many enqueues
         * share one task.
         */
        private volatile boolean mScheduledWrite = false;

        private void batchExecuteWriteOperation() {
            // Cleared before draining, so an operation enqueued after the copy schedules a new
            // task instead of staying in the list.
            mScheduledWrite = false;
            final List<WriteOperation> copy;
            synchronized (mPendingOperations) {
                // Copying and clearing under the list's lock lets enqueuers keep adding while the
                // batch runs.
                copy = new ArrayList<>(mPendingOperations);
                mPendingOperations.clear();
            }
            if (copy.isEmpty()) {
                return;
            }

            Exception exception = null;
            if (mLiteOrm == null || mIsDbLockDown) {
                Log.e(TAG, "DB already locked down, abandon operation");
            } else {
                try {
                    // All queued writes share one non-exclusive transaction. If any throws,
                    // endTransaction without setTransactionSuccessful rolls the whole batch back.
                    mLiteOrm.getWritableDatabase().beginTransactionNonExclusive();
                    try {
                        UiThreadEventChecker.Companion.checkEventIfUiThread();

                        for (WriteOperation operation : copy) {
                            operation.doOperation();
                        }

                        mLiteOrm.getWritableDatabase().setTransactionSuccessful();
                    } finally {
                        mLiteOrm.getWritableDatabase().endTransaction();
                    }
                } catch (Exception e) {
                    exception = e;
                    Log.e(TAG, "DB exception when batch execute", exception);
                }
            }

            // Every operation in the copy is run again, including those that succeeded inside the
            // rolled-back transaction.
            if (exception != null) {
                UiThreadEventChecker.Companion.checkEventIfUiThread();

                // Batch failed: retry one by one outside the transaction
                for (WriteOperation operation : copy) {
                    try {
                        if (mLiteOrm == null || mIsDbLockDown) {
                            Log.e(TAG, "DB already locked down, abandon operation");
                            break;
                        }
                        operation.doOperation();
                        operation.onFinish(true);
                    } catch (Exception e) {
                        Log.e(TAG, "DB exception, lock down!", e);
                        Log.e(TAG, e.getMessage(), e);
                        // One failure locks down the database for the rest of this loop and every
                        // later batch; the check at the top of the loop ends the retry at the next
                        // operation.
                        mIsDbLockDown = true;
                        operation.onFinish(false);
                    }
                }
            } else {
                for (WriteOperation operation : copy) {
                    operation.onFinish(true);
                }
            }
        }

        private void enqueWriteOperation(WriteOperation writeOperation) {
            synchronized (mPendingOperations) {
                mPendingOperations.add(writeOperation);
            }
            // The check and set aren't atomic, so two tasks may be submitted; the later one finds
            // an empty list and returns.
            if (!mScheduledWrite) {
                mScheduledWrite = true;
                mDbExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        batchExecuteWriteOperation();
                    }
                });
            }
        }


        /**
         * Runs on the caller's thread, not the executor. null means the ORM never opened or a
         * SQLiteException was thrown, which also locks down writes; other exception types
         * propagate.
         */
        private <T> T executeReadOperation(ReadOperation<T> readOperation) {
            if (mLiteOrm == null) {
                Log.e(TAG, "DB not inited successfully, abandon operation");
                return null;
            }
            try {
                UiThreadEventChecker.Companion.checkEventIfUiThread();

                return readOperation.doOperation();
            } catch (SQLiteException e) {
                Log.e(TAG, "DB exception, lock down!", e);
                mIsDbLockDown = true;
                return null;
            }
        }

        /**
         * Logs and returns false instead of throwing. A null mLiteOrm also ends here, since its
         * NullPointerException is caught like any other exception.
         */
        private boolean safeBeginTransaction() {
            String errorMessage = "";
            boolean endTransactionSuccess = false;
            try {
                mLiteOrm.getWritableDatabase().beginTransaction();
                endTransactionSuccess = true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            if (!endTransactionSuccess) {
                Log.e(TAG, "beginTransaction: " + errorMessage);
                return false;
            }
            return true;
        }


        /**
         * Same pattern as safeBeginTransaction: any exception from endTransaction is logged and
         * reported as false.
         */
        private boolean safeEndTransaction() {
            String errorMessage = "";
            boolean endTransactionSuccess = false;
            try {
                mLiteOrm.getWritableDatabase().endTransaction();
                endTransactionSuccess = true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            if (!endTransactionSuccess) {
                Log.e(TAG, "endTransaction: " + errorMessage);
                return false;
            }
            return true;
        }
    }

    /**
     * Each operation carries its own future, completed by onFinish with the outcome the batch or
     * the retry gives it.
     */
    static abstract class WriteOperation {
        FutureTaskCompat<Boolean> future;

        WriteOperation() {
            future = new FutureTaskCompat<>();
        }

        abstract protected void doOperation();

        protected void onFinish(boolean success) {
            future.set(success);
        }
    }

    abstract static class ReadOperation<T> {
        abstract protected T doOperation();
    }

    class DbIniter {
        /**
         * WAL is enabled for every database. After a successful open, the create action runs and
         * then the update action, in that order, whenever they are set.
         */
        private void init(String dbName, int dbVersion, boolean isMarketDataTable) {
            try {
                DataBaseConfig config = new DataBaseConfig(Log.context, dbName, dbVersion);
                config.onCreateListener = dbName.equals(Config.MARKET_DB_NAME) ? mMarketOnCreateListener : null;
                config.onUpdateListener = dbName.equals(Config.MARKET_DB_NAME) ? mMarketOnUpdateListener : null;
                config.enableWriteAheadLogging = true;
                config.debugged = false;
                if (isMarketDataTable) {
                    mLiteOrm = LiteOrm.newCascadeInstance(config);
                } else {
                    mLiteOrm = LiteOrm.newSingleInstance(config);
                }

                mLiteOrm.openOrCreateDatabase();

                if (mOnDbCreateAction != null) {
                    mOnDbCreateAction.run();
                }
                if (mOnDbUpdateAction != null) {
                    mOnDbUpdateAction.run();
                }
            } catch (Exception e) {
                // Any failure here leaves mLiteOrm null and sets lock-down, so reads return empty
                // lists and writes are abandoned.
                Log.e(TAG, "DB instance create failed, DB lock down!", e);
                mLiteOrm = null;
                mIsDbLockDown = true;
            }
        }
    }

    public LiteOrm getLiteOrm() {
        return mLiteOrm;
    }

    public void setMarketUpdateListener(SQLiteHelper.OnUpdateListener listener) {
        mMarketOnUpdateListener = listener;
    }

    public void setMarketCreateListener(SQLiteHelper.OnCreateListener listener) {
        mMarketOnCreateListener = listener;
    }

    public void setUpdateAction(Runnable onUpdate) {
        mOnDbUpdateAction = onUpdate;
    }

    public void setCreateAction(Runnable onDbCreate) {
        mOnDbCreateAction = onDbCreate;
    }

    public void setRunnerSafeEndTransaction() {
        // The boolean from safeEndTransaction is dropped.
        mRunner.safeEndTransaction();
    }

    public boolean canRunnerSafeBeginTransaction() {
        return mRunner.safeBeginTransaction();
    }

    public SQLiteDatabase getReadableDatabase() {
        // Null when the database failed to open.
        if (mLiteOrm == null) {
            return null;
        }
        return mLiteOrm.getReadableDatabase();
    }


    <T> ArrayList<T> queryAll(final Class<T> clazz) {
        // Runs synchronously; a skipped or failed read becomes an empty list, so callers never
        // receive null.
        ArrayList<T> list = mRunner.executeReadOperation(new ReadOperation<ArrayList<T>>() {
            @Override
            protected ArrayList<T> doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                return mLiteOrm.query(clazz);
            }
        });
        return list == null ? new ArrayList<>() : list;
    }

    <T> ArrayList<T> queryBySpecifyCondition(final QueryBuilder<T> qb) {
        ArrayList<T> list = mRunner.executeReadOperation(new ReadOperation<ArrayList<T>>() {
            @Override
            protected ArrayList<T> doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                return mLiteOrm.query(qb);
            }
        });
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Returns at once; the future completes on the database thread when this operation's batch
     * commits or its single retry ends.
     */
    FutureTaskCompat<Boolean> update(final Object entity) {
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.update(entity);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    FutureTaskCompat<Boolean> save(final Object entity) {
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.save(entity);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    <T> FutureTaskCompat<Boolean> saveAll(final Collection<T> list) {
        // The whole collection is one WriteOperation, so in a retry it is saved or fails as a
        // unit.
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.save(list);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    FutureTaskCompat<Boolean> delete(final Object entity) {
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.delete(entity);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    FutureTaskCompat<Boolean> deleteAll(final Class<?> clazz) {
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.deleteAll(clazz);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    FutureTaskCompat<Boolean> deleteBySpecifyCondition(final WhereBuilder where) {
        // Deletes rows matching the condition without touching any DbCache table, which may still
        // hold them.
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.delete(where);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    FutureTaskCompat<Boolean> deleteAll(final Collection<?> objs) {
        WriteOperation operation = new WriteOperation() {
            @Override
            protected void doOperation() {
                UiThreadEventChecker.Companion.checkEventIfUiThread();
                mLiteOrm.delete(objs);
            }
        };
        mRunner.enqueWriteOperation(operation);
        return operation.future;
    }

    /**
     * Runs during enum class initialization, so the first use of any DbHelper constant opens all
     * three databases on that thread.
     */
    private DbHelper(String dbName, int dbVersion, boolean isMarketDataTable) {
        // Created before init, so mRunner exists even when opening the database fails.
        mRunner = new DbOperator();
        mIsDbLockDown = false;

        DbIniter mPrepareDbTask = new DbIniter();
        mPrepareDbTask.init(dbName, dbVersion, isMarketDataTable);
    }
}
