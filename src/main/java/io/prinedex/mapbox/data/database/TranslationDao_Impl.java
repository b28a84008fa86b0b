/*
 * Stores and loads GuidanceTranslation records in the `translation` table through Room, mapping 64
 * columns onto 64 getters and constructor arguments. Writes go through an INSERT OR REPLACE
 * adapter built once in the constructor. Deletes use either a shared statement for the whole table
 * or a statement compiled per call for a list of ids, and every write runs inside its own
 * transaction. Reads come in two forms: getAll runs the query once on the calling thread, while
 * getAllLiveData hands the same row-mapping code to Room's invalidation tracker so it runs again
 * whenever the table changes. The `levels` and `units` columns pass through a converter held in a
 * field, and every other column is stored as plain text with nulls kept as SQL NULL.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.GuidanceTranslation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The class holds no row data of its own: every method opens its own cursor or statement against
 * the injected database. The three write methods follow the same shape. They assert the call
 * context, begin a transaction, execute, mark success, and end the transaction in a finally block.
 * If an exception is thrown, setTransactionSuccessful is never reached, so endTransaction rolls
 * the changes back instead of committing them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TranslationDao_Impl implements TranslationDao {
    // Database that every query, statement and transaction in this class runs against. It is set
    // once in the constructor and is also captured by the insertion adapter, the shared delete
    // statement and the LiveData callable, so all of them work on the same instance.
    private final RoomDatabase __db;

    // Built once in the constructor and reused by insertOrUpdateAll. It pairs the INSERT OR
    // REPLACE text with the bind routine that copies one GuidanceTranslation into the 64 numbered
    // parameters. Because of this, the column order in the SQL and the bind indices below must
    // always be changed together.
    private final EntityInsertionAdapter<GuidanceTranslation> __insertionAdapterOfGuidanceTranslation;

    // Converter used on both sides of the two fields that are not plain strings. The bind routine
    // turns levels and units into strings for parameters 63 and 64, and both read paths turn those
    // strings back into a QuantityString and a String-keyed map of QuantityString values. This
    // class creates the instance itself rather than receiving it from the database builder.
    private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

    // Pooled statement for clearing the whole table. deleteAll() acquires it before opening its
    // transaction and releases it afterward, so a later call can reuse the compiled statement
    // instead of compiling a new one.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Takes the database the rest of the class uses and prepares the insert adapter and the
    // table-wide delete statement. No SQL runs here; both objects only supply query text and bind
    // logic, which are used when a write method first needs them.
    public TranslationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The adapter is created against the same database as the rest of the class, so the insert
        // statements it compiles run inside the transaction that insertOrUpdateAll opens on that
        // database.
        this.__insertionAdapterOfGuidanceTranslation = new EntityInsertionAdapter<GuidanceTranslation>(__db) {
            // Supplies the SQL text the adapter compiles. The text is fixed, so one compiled
            // statement can be rebound and executed for every entity in a list.
            @Override
            public String createQuery() {
                // Lists 64 columns, with a positional placeholder in the VALUES list for each one,
                // so the k-th column name receives whatever bind() sets at index k. For example,
                // `hazard` is the 53rd name and is filled from getHazard() at index 53. OR REPLACE
                // means a new row that collides with an existing row on a uniqueness constraint
                // replaces that row instead of failing, which lets insertOrUpdateAll act as an
                // update as well as an insert.
                return "INSERT OR REPLACE INTO `translation` (`id`,`route_ready`,`update_turn`,`update_turn_confirmation`,`update_turn_left_hard`,`update_turn_left`,`update_turn_left_slight`,`update_turn_straight`,`update_turn_right_slight`,`update_turn_right`,`update_turn_right_hard`,`update_turn_around`,`update_waypoint`,`update_destination`,`update_levelchange_elevator`,`update_levelchange_escalator`,`update_levelchange_stairs`,`immediate_turn_left_hard`,`immediate_turn_left`,`immediate_turn_left_slight`,`immediate_turn_straight`,`immediate_turn_right_slight`,`immediate_turn_right`,`immediate_turn_right_hard`,`immediate_turn_around`,`immediate_waypoint`,`immediate_levelchange_elevator`,`immediate_levelchange_escalator`,`immediate_levelchange_stairs`,`direction_up`,`direction_down`,`immediate_levelchange_side_left`,`immediate_levelchange_side_right`,`immediate_levelchange_side_ahead`,`next_step_destination`,`next_step_landmarks`,`next_step_landmarks_landmark_position_left`,`next_step_landmarks_landmark_position_right`,`next_step_levelchanger_elevator`,`next_step_levelchanger_escalator`,`next_step_levelchanger_stairs`,`exit_levelchanger_elevator`,`exit_levelchanger_escalator`,`exit_levelchanger_stairs`,`passing_landmark`,`destination_arriving`,`destination_arrived`,`state_calculating`,`state_recalculating`,`state_route_not_found`,`state_route_osrm_error`,`state_canceled`,`hazard`,`hazard_side_left`,`hazard_side_right`,`hazard_side_ahead`,`decision`,`segment_enter`,`segment_leave`,`heading_correction`,`heading_start`,`heading_wrong_way`,`levels`,`units`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called for each entity before the insert executes. Indices start at 1, as SQLite
            // parameters do. Each getter result is checked for null so that a missing value is
            // stored as SQL NULL, because the framework statement rejects a null passed to
            // bindString.
            @Override
            public void bind(SupportSQLiteStatement stmt, GuidanceTranslation value) {
                // Index 1 is the `id` column, yet its value comes from getLang(). Both read paths
                // reverse this by loading `id` into the first constructor argument. As a result,
                // the value returned by getLang() is the one that deleteAll(List) compares
                // against.
                if (value.getLang() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getLang());
                }
                // Indices 2 through 62 are all plain text fields handled the same way. A null
                // getter result becomes NULL, and any other string is stored unchanged, with no
                // trimming, length limit or validation applied here.
                if (value.getRouteReady() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getRouteReady());
                }
                // Indices 3 through 17 hold the update_* columns in the order they appear in the
                // INSERT list, from update_turn at 3 to update_levelchange_stairs at 17. Adding a
                // column inside this run would shift every later index by one, both here and in
                // the column list.
                if (value.getUpdateTurn() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUpdateTurn());
                }
                if (value.getUpdateTurnConfirmation() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getUpdateTurnConfirmation());
                }
                if (value.getUpdateTurnLeftHard() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getUpdateTurnLeftHard());
                }
                if (value.getUpdateTurnLeft() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getUpdateTurnLeft());
                }
                if (value.getUpdateTurnLeftSlight() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getUpdateTurnLeftSlight());
                }
                if (value.getUpdateTurnStraight() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUpdateTurnStraight());
                }
                if (value.getUpdateTurnRightSlight() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUpdateTurnRightSlight());
                }
                if (value.getUpdateTurnRight() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getUpdateTurnRight());
                }
                if (value.getUpdateTurnRightHard() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getUpdateTurnRightHard());
                }
                if (value.getUpdateTurnAround() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getUpdateTurnAround());
                }
                if (value.getUpdateWaypoint() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getUpdateWaypoint());
                }
                if (value.getUpdateDestination() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getUpdateDestination());
                }
                if (value.getUpdateLevelchangeElevator() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getUpdateLevelchangeElevator());
                }
                if (value.getUpdateLevelchangeEscalator() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getUpdateLevelchangeEscalator());
                }
                if (value.getUpdateLevelchangeStairs() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getUpdateLevelchangeStairs());
                }
                // Indices 18 through 29 hold the twelve immediate_* turn, waypoint and levelchange
                // columns. immediate_turn_left_hard at 18 follows directly after
                // update_levelchange_stairs at 17, so the two runs meet with no gap.
                if (value.getImmediateTurnLeftHard() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getImmediateTurnLeftHard());
                }
                if (value.getImmediateTurnLeft() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getImmediateTurnLeft());
                }
                if (value.getImmediateTurnLeftSlight() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getImmediateTurnLeftSlight());
                }
                if (value.getImmediateTurnStraight() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getImmediateTurnStraight());
                }
                if (value.getImmediateTurnRightSlight() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getImmediateTurnRightSlight());
                }
                if (value.getImmediateTurnRight() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getImmediateTurnRight());
                }
                if (value.getImmediateTurnRightHard() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getImmediateTurnRightHard());
                }
                if (value.getImmediateTurnAround() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getImmediateTurnAround());
                }
                if (value.getImmediateWaypoint() == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, value.getImmediateWaypoint());
                }
                if (value.getImmediateLevelchangeElevator() == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.getImmediateLevelchangeElevator());
                }
                if (value.getImmediateLevelchangeEscalator() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getImmediateLevelchangeEscalator());
                }
                if (value.getImmediateLevelchangeStairs() == null) {
                    stmt.bindNull(29);
                } else {
                    stmt.bindString(29, value.getImmediateLevelchangeStairs());
                }
                // direction_up and direction_down take indices 30 and 31. They sit between
                // immediate_levelchange_stairs at 29 and the side columns at 32, matching their
                // position in the column list rather than any grouping by name.
                if (value.getDirectionUp() == null) {
                    stmt.bindNull(30);
                } else {
                    stmt.bindString(30, value.getDirectionUp());
                }
                if (value.getDirectionDown() == null) {
                    stmt.bindNull(31);
                } else {
                    stmt.bindString(31, value.getDirectionDown());
                }
                // Indices 32 to 34 are the immediate_levelchange side_left, side_right and
                // side_ahead columns, bound in that order.
                if (value.getImmediateLevelchangeSideLeft() == null) {
                    stmt.bindNull(32);
                } else {
                    stmt.bindString(32, value.getImmediateLevelchangeSideLeft());
                }
                if (value.getImmediateLevelchangeSideRight() == null) {
                    stmt.bindNull(33);
                } else {
                    stmt.bindString(33, value.getImmediateLevelchangeSideRight());
                }
                if (value.getImmediateLevelchangeSideAhead() == null) {
                    stmt.bindNull(34);
                } else {
                    stmt.bindString(34, value.getImmediateLevelchangeSideAhead());
                }
                // Indices 35 to 41 cover the seven next_step_* columns, from next_step_destination
                // at 35 to next_step_levelchanger_stairs at 41. This includes the two landmark
                // position columns at 37 and 38.
                if (value.getNextStepDestination() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.getNextStepDestination());
                }
                if (value.getNextStepLandmarks() == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindString(36, value.getNextStepLandmarks());
                }
                if (value.getNextStepLandmarksLandmarkPositionLeft() == null) {
                    stmt.bindNull(37);
                } else {
                    stmt.bindString(37, value.getNextStepLandmarksLandmarkPositionLeft());
                }
                if (value.getNextStepLandmarksLandmarkPositionRight() == null) {
                    stmt.bindNull(38);
                } else {
                    stmt.bindString(38, value.getNextStepLandmarksLandmarkPositionRight());
                }
                if (value.getNextStepLevelchangerElevator() == null) {
                    stmt.bindNull(39);
                } else {
                    stmt.bindString(39, value.getNextStepLevelchangerElevator());
                }
                if (value.getNextStepLevelchangerEscalator() == null) {
                    stmt.bindNull(40);
                } else {
                    stmt.bindString(40, value.getNextStepLevelchangerEscalator());
                }
                if (value.getNextStepLevelchangerStairs() == null) {
                    stmt.bindNull(41);
                } else {
                    stmt.bindString(41, value.getNextStepLevelchangerStairs());
                }
                // Indices 42 to 44 come from the getExitLevelChanger* getters. Their capital C
                // differs from the lowercase `levelchanger` in the column names, so here only the
                // index ties a getter to its column, not the spelling.
                if (value.getExitLevelChangerElevator() == null) {
                    stmt.bindNull(42);
                } else {
                    stmt.bindString(42, value.getExitLevelChangerElevator());
                }
                if (value.getExitLevelChangerEscalator() == null) {
                    stmt.bindNull(43);
                } else {
                    stmt.bindString(43, value.getExitLevelChangerEscalator());
                }
                if (value.getExitLevelChangerStairs() == null) {
                    stmt.bindNull(44);
                } else {
                    stmt.bindString(44, value.getExitLevelChangerStairs());
                }
                // passing_landmark, destination_arriving and destination_arrived fill indices 45
                // to 47.
                if (value.getPassingLandmark() == null) {
                    stmt.bindNull(45);
                } else {
                    stmt.bindString(45, value.getPassingLandmark());
                }
                if (value.getDestinationArriving() == null) {
                    stmt.bindNull(46);
                } else {
                    stmt.bindString(46, value.getDestinationArriving());
                }
                if (value.getDestinationArrived() == null) {
                    stmt.bindNull(47);
                } else {
                    stmt.bindString(47, value.getDestinationArrived());
                }
                // The five state_* columns take indices 48 to 52, from state_calculating to
                // state_canceled, in the same order as the column list.
                if (value.getStateCalculating() == null) {
                    stmt.bindNull(48);
                } else {
                    stmt.bindString(48, value.getStateCalculating());
                }
                if (value.getStateRecalculating() == null) {
                    stmt.bindNull(49);
                } else {
                    stmt.bindString(49, value.getStateRecalculating());
                }
                if (value.getStateRouteNotFound() == null) {
                    stmt.bindNull(50);
                } else {
                    stmt.bindString(50, value.getStateRouteNotFound());
                }
                if (value.getStateRouteOsrmError() == null) {
                    stmt.bindNull(51);
                } else {
                    stmt.bindString(51, value.getStateRouteOsrmError());
                }
                if (value.getStateCanceled() == null) {
                    stmt.bindNull(52);
                } else {
                    stmt.bindString(52, value.getStateCanceled());
                }
                // hazard and its three side variants take indices 53 to 56.
                if (value.getHazard() == null) {
                    stmt.bindNull(53);
                } else {
                    stmt.bindString(53, value.getHazard());
                }
                if (value.getHazardSideLeft() == null) {
                    stmt.bindNull(54);
                } else {
                    stmt.bindString(54, value.getHazardSideLeft());
                }
                if (value.getHazardSideRight() == null) {
                    stmt.bindNull(55);
                } else {
                    stmt.bindString(55, value.getHazardSideRight());
                }
                if (value.getHazardSideAhead() == null) {
                    stmt.bindNull(56);
                } else {
                    stmt.bindString(56, value.getHazardSideAhead());
                }
                // decision, segment_enter and segment_leave take indices 57 to 59. The three
                // heading_* columns after them take 60 to 62, which is the last plain text index
                // before the two converted fields.
                if (value.getDecision() == null) {
                    stmt.bindNull(57);
                } else {
                    stmt.bindString(57, value.getDecision());
                }
                if (value.getSegmentEnter() == null) {
                    stmt.bindNull(58);
                } else {
                    stmt.bindString(58, value.getSegmentEnter());
                }
                if (value.getSegmentLeave() == null) {
                    stmt.bindNull(59);
                } else {
                    stmt.bindString(59, value.getSegmentLeave());
                }
                if (value.getHeadingCorrection() == null) {
                    stmt.bindNull(60);
                } else {
                    stmt.bindString(60, value.getHeadingCorrection());
                }
                if (value.getHeadingStart() == null) {
                    stmt.bindNull(61);
                } else {
                    stmt.bindString(61, value.getHeadingStart());
                }
                if (value.getHeadingWrongWay() == null) {
                    stmt.bindNull(62);
                } else {
                    stmt.bindString(62, value.getHeadingWrongWay());
                }
                // Index 63 is not filled from a String getter. getLevels() is passed through the
                // converter first, and only the converter's result is null-checked. A null levels
                // value therefore still reaches the converter, and NULL is stored only if the
                // converter itself returns null.
                final String _tmp;
                _tmp = __converter.fromQuantityString(value.getLevels());
                if (_tmp == null) {
                    stmt.bindNull(63);
                } else {
                    stmt.bindString(63, _tmp);
                }
                // Index 64 works the same way for units, a map keyed by String. The converter
                // reduces the whole map to one string, so the table holds the units as a single
                // text value in this row rather than as separate rows.
                final String _tmp_1;
                _tmp_1 = __converter.fromQuantityStringList(value.getUnits());
                if (_tmp_1 == null) {
                    stmt.bindNull(64);
                } else {
                    stmt.bindString(64, _tmp_1);
                }
            }
        };
        // Shared statement with fixed text and no parameters, so it can be compiled once and run
        // again by every deleteAll() call without any rebinding.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row of the table is removed, including any
                // row whose id is NULL.
                final String _query = "DELETE FROM translation";
                return _query;
            }
        };
    }

    // Writes every entity in the list to the table, replacing rows that collide on a uniqueness
    // constraint. Nothing is returned, so callers cannot tell how many rows were new and how many
    // were replaced.
    @Override
    public void insertOrUpdateAll(final List<GuidanceTranslation> list) {
        // Room guard that throws if a suspending transaction is active while this thread is not
        // part of it. This keeps the blocking write from running outside that transaction.
        __db.assertNotSuspendingTransaction();
        // All entities go in under one transaction. A list of, say, 40 translations is therefore
        // committed together or not at all. An exception from any single insert skips
        // setTransactionSuccessful, and endTransaction then rolls back the rows already inserted
        // during this call.
        __db.beginTransaction();
        try {
            // The adapter binds and executes once per element, in list order. If two entries
            // collide on a uniqueness constraint, the later one is the row that remains, because
            // OR REPLACE overwrites the earlier one. An empty list runs no inserts and commits an
            // empty transaction.
            __insertionAdapterOfGuidanceTranslation.insert(list);
            // Reached only if every insert completed without throwing. It marks the transaction
            // for commit, which then happens in endTransaction.
            __db.setTransactionSuccessful();
        } finally {
            // Runs on both the success and the failure path, so the transaction is always closed.
            // Without it, the connection would be left inside an open transaction.
            __db.endTransaction();
        }
    }

    // Clears the whole table. The pooled statement is acquired before the transaction begins and
    // released in the same finally block that ends it, so it is returned both when the delete
    // succeeds and when it throws.
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, but the count is discarded
            // here. Callers therefore get the same outcome whether the table was already empty or
            // held rows.
            _stmt.executeUpdateDelete();
            // Marks the delete for commit only after it ran without throwing. endTransaction below
            // then commits it.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Loads every row synchronously on the calling thread and maps each one to a
    // GuidanceTranslation. An empty table yields an empty list, never null.
    @Override
    public List<GuidanceTranslation> getAll() {
        // `*` selects every column, so the cursor's column order follows the table. The by-name
        // index lookups below are what make this method independent of that order.
        final String _sql = "SELECT * FROM translation";
        // Borrows a pooled query object with zero bind arguments. It is released in the finally
        // block at the end, so the pool can hand it out again once this read completes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The two trailing arguments tell DBUtil not to copy the cursor into memory first and to
        // run without a cancellation signal. Rows are therefore read straight from the database
        // cursor while the loop runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name because the query selects with `*`.
            // getColumnIndexOrThrow throws if a column is absent, so a table missing any of these
            // 64 columns fails before a single row is read. The index of the `id` column is stored
            // under the Lang name and feeds the first constructor argument.
            final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfRouteReady = CursorUtil.getColumnIndexOrThrow(_cursor, "route_ready");
            final int _cursorIndexOfUpdateTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn");
            final int _cursorIndexOfUpdateTurnConfirmation = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_confirmation");
            final int _cursorIndexOfUpdateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_hard");
            final int _cursorIndexOfUpdateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left");
            final int _cursorIndexOfUpdateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_slight");
            final int _cursorIndexOfUpdateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_straight");
            final int _cursorIndexOfUpdateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_slight");
            final int _cursorIndexOfUpdateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right");
            final int _cursorIndexOfUpdateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_hard");
            final int _cursorIndexOfUpdateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_around");
            final int _cursorIndexOfUpdateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "update_waypoint");
            final int _cursorIndexOfUpdateDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "update_destination");
            final int _cursorIndexOfUpdateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_elevator");
            final int _cursorIndexOfUpdateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_escalator");
            final int _cursorIndexOfUpdateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_stairs");
            final int _cursorIndexOfImmediateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_hard");
            final int _cursorIndexOfImmediateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left");
            final int _cursorIndexOfImmediateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_slight");
            final int _cursorIndexOfImmediateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_straight");
            final int _cursorIndexOfImmediateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_slight");
            final int _cursorIndexOfImmediateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right");
            final int _cursorIndexOfImmediateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_hard");
            final int _cursorIndexOfImmediateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_around");
            final int _cursorIndexOfImmediateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_waypoint");
            final int _cursorIndexOfImmediateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_elevator");
            final int _cursorIndexOfImmediateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_escalator");
            final int _cursorIndexOfImmediateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_stairs");
            final int _cursorIndexOfDirectionUp = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_up");
            final int _cursorIndexOfDirectionDown = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_down");
            final int _cursorIndexOfImmediateLevelchangeSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_left");
            final int _cursorIndexOfImmediateLevelchangeSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_right");
            final int _cursorIndexOfImmediateLevelchangeSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_ahead");
            final int _cursorIndexOfNextStepDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_destination");
            final int _cursorIndexOfNextStepLandmarks = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks");
            final int _cursorIndexOfNextStepLandmarksLandmarkPositionLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_left");
            final int _cursorIndexOfNextStepLandmarksLandmarkPositionRight = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_right");
            final int _cursorIndexOfNextStepLevelchangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_elevator");
            final int _cursorIndexOfNextStepLevelchangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_escalator");
            final int _cursorIndexOfNextStepLevelchangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_stairs");
            final int _cursorIndexOfExitLevelChangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_elevator");
            final int _cursorIndexOfExitLevelChangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_escalator");
            final int _cursorIndexOfExitLevelChangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_stairs");
            final int _cursorIndexOfPassingLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "passing_landmark");
            final int _cursorIndexOfDestinationArriving = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arriving");
            final int _cursorIndexOfDestinationArrived = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arrived");
            final int _cursorIndexOfStateCalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_calculating");
            final int _cursorIndexOfStateRecalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_recalculating");
            final int _cursorIndexOfStateRouteNotFound = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_not_found");
            final int _cursorIndexOfStateRouteOsrmError = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_osrm_error");
            final int _cursorIndexOfStateCanceled = CursorUtil.getColumnIndexOrThrow(_cursor, "state_canceled");
            final int _cursorIndexOfHazard = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard");
            final int _cursorIndexOfHazardSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_left");
            final int _cursorIndexOfHazardSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_right");
            final int _cursorIndexOfHazardSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_ahead");
            final int _cursorIndexOfDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "decision");
            final int _cursorIndexOfSegmentEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_enter");
            final int _cursorIndexOfSegmentLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_leave");
            final int _cursorIndexOfHeadingCorrection = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_correction");
            final int _cursorIndexOfHeadingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_start");
            final int _cursorIndexOfHeadingWrongWay = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_wrong_way");
            // levels and units hold converter output, so only their positions are found here.
            // Their raw strings are read and decoded row by row inside the loop.
            final int _cursorIndexOfLevels = CursorUtil.getColumnIndexOrThrow(_cursor, "levels");
            final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
            // Presized to the cursor's row count, so the list does not grow while rows are added.
            // For a table of 10 rows, it starts with capacity 10 and ends holding 10 items.
            final List<GuidanceTranslation> _result = new ArrayList<GuidanceTranslation>(_cursor.getCount());
            // The cursor starts before the first row, and moveToNext returns false after the last.
            // Each row is therefore visited exactly once, and an empty cursor skips the loop
            // entirely.
            while(_cursor.moveToNext()) {
                final GuidanceTranslation _item;
                final String _tmpLang;
                // Each text column is checked with isNull before getString, so a NULL cell becomes
                // a null field explicitly rather than depending on what getString returns for a
                // NULL cell.
                if (_cursor.isNull(_cursorIndexOfLang)) {
                    _tmpLang = null;
                } else {
                    _tmpLang = _cursor.getString(_cursorIndexOfLang);
                }
                final String _tmpRouteReady;
                if (_cursor.isNull(_cursorIndexOfRouteReady)) {
                    _tmpRouteReady = null;
                } else {
                    _tmpRouteReady = _cursor.getString(_cursorIndexOfRouteReady);
                }
                final String _tmpUpdateTurn;
                if (_cursor.isNull(_cursorIndexOfUpdateTurn)) {
                    _tmpUpdateTurn = null;
                } else {
                    _tmpUpdateTurn = _cursor.getString(_cursorIndexOfUpdateTurn);
                }
                final String _tmpUpdateTurnConfirmation;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnConfirmation)) {
                    _tmpUpdateTurnConfirmation = null;
                } else {
                    _tmpUpdateTurnConfirmation = _cursor.getString(_cursorIndexOfUpdateTurnConfirmation);
                }
                final String _tmpUpdateTurnLeftHard;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnLeftHard)) {
                    _tmpUpdateTurnLeftHard = null;
                } else {
                    _tmpUpdateTurnLeftHard = _cursor.getString(_cursorIndexOfUpdateTurnLeftHard);
                }
                final String _tmpUpdateTurnLeft;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnLeft)) {
                    _tmpUpdateTurnLeft = null;
                } else {
                    _tmpUpdateTurnLeft = _cursor.getString(_cursorIndexOfUpdateTurnLeft);
                }
                final String _tmpUpdateTurnLeftSlight;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnLeftSlight)) {
                    _tmpUpdateTurnLeftSlight = null;
                } else {
                    _tmpUpdateTurnLeftSlight = _cursor.getString(_cursorIndexOfUpdateTurnLeftSlight);
                }
                final String _tmpUpdateTurnStraight;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnStraight)) {
                    _tmpUpdateTurnStraight = null;
                } else {
                    _tmpUpdateTurnStraight = _cursor.getString(_cursorIndexOfUpdateTurnStraight);
                }
                final String _tmpUpdateTurnRightSlight;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnRightSlight)) {
                    _tmpUpdateTurnRightSlight = null;
                } else {
                    _tmpUpdateTurnRightSlight = _cursor.getString(_cursorIndexOfUpdateTurnRightSlight);
                }
                final String _tmpUpdateTurnRight;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnRight)) {
                    _tmpUpdateTurnRight = null;
                } else {
                    _tmpUpdateTurnRight = _cursor.getString(_cursorIndexOfUpdateTurnRight);
                }
                final String _tmpUpdateTurnRightHard;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnRightHard)) {
                    _tmpUpdateTurnRightHard = null;
                } else {
                    _tmpUpdateTurnRightHard = _cursor.getString(_cursorIndexOfUpdateTurnRightHard);
                }
                final String _tmpUpdateTurnAround;
                if (_cursor.isNull(_cursorIndexOfUpdateTurnAround)) {
                    _tmpUpdateTurnAround = null;
                } else {
                    _tmpUpdateTurnAround = _cursor.getString(_cursorIndexOfUpdateTurnAround);
                }
                final String _tmpUpdateWaypoint;
                if (_cursor.isNull(_cursorIndexOfUpdateWaypoint)) {
                    _tmpUpdateWaypoint = null;
                } else {
                    _tmpUpdateWaypoint = _cursor.getString(_cursorIndexOfUpdateWaypoint);
                }
                final String _tmpUpdateDestination;
                if (_cursor.isNull(_cursorIndexOfUpdateDestination)) {
                    _tmpUpdateDestination = null;
                } else {
                    _tmpUpdateDestination = _cursor.getString(_cursorIndexOfUpdateDestination);
                }
                final String _tmpUpdateLevelchangeElevator;
                if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeElevator)) {
                    _tmpUpdateLevelchangeElevator = null;
                } else {
                    _tmpUpdateLevelchangeElevator = _cursor.getString(_cursorIndexOfUpdateLevelchangeElevator);
                }
                final String _tmpUpdateLevelchangeEscalator;
                if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeEscalator)) {
                    _tmpUpdateLevelchangeEscalator = null;
                } else {
                    _tmpUpdateLevelchangeEscalator = _cursor.getString(_cursorIndexOfUpdateLevelchangeEscalator);
                }
                final String _tmpUpdateLevelchangeStairs;
                if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeStairs)) {
                    _tmpUpdateLevelchangeStairs = null;
                } else {
                    _tmpUpdateLevelchangeStairs = _cursor.getString(_cursorIndexOfUpdateLevelchangeStairs);
                }
                // As on the write side, the immediate_* values are read into locals in column-list
                // order. Each local uses its own looked-up index, so the order of these reads does
                // not matter. The constructor call at the end must still receive them in its
                // parameter order.
                final String _tmpImmediateTurnLeftHard;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnLeftHard)) {
                    _tmpImmediateTurnLeftHard = null;
                } else {
                    _tmpImmediateTurnLeftHard = _cursor.getString(_cursorIndexOfImmediateTurnLeftHard);
                }
                final String _tmpImmediateTurnLeft;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnLeft)) {
                    _tmpImmediateTurnLeft = null;
                } else {
                    _tmpImmediateTurnLeft = _cursor.getString(_cursorIndexOfImmediateTurnLeft);
                }
                final String _tmpImmediateTurnLeftSlight;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnLeftSlight)) {
                    _tmpImmediateTurnLeftSlight = null;
                } else {
                    _tmpImmediateTurnLeftSlight = _cursor.getString(_cursorIndexOfImmediateTurnLeftSlight);
                }
                final String _tmpImmediateTurnStraight;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnStraight)) {
                    _tmpImmediateTurnStraight = null;
                } else {
                    _tmpImmediateTurnStraight = _cursor.getString(_cursorIndexOfImmediateTurnStraight);
                }
                final String _tmpImmediateTurnRightSlight;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnRightSlight)) {
                    _tmpImmediateTurnRightSlight = null;
                } else {
                    _tmpImmediateTurnRightSlight = _cursor.getString(_cursorIndexOfImmediateTurnRightSlight);
                }
                final String _tmpImmediateTurnRight;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnRight)) {
                    _tmpImmediateTurnRight = null;
                } else {
                    _tmpImmediateTurnRight = _cursor.getString(_cursorIndexOfImmediateTurnRight);
                }
                final String _tmpImmediateTurnRightHard;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnRightHard)) {
                    _tmpImmediateTurnRightHard = null;
                } else {
                    _tmpImmediateTurnRightHard = _cursor.getString(_cursorIndexOfImmediateTurnRightHard);
                }
                final String _tmpImmediateTurnAround;
                if (_cursor.isNull(_cursorIndexOfImmediateTurnAround)) {
                    _tmpImmediateTurnAround = null;
                } else {
                    _tmpImmediateTurnAround = _cursor.getString(_cursorIndexOfImmediateTurnAround);
                }
                final String _tmpImmediateWaypoint;
                if (_cursor.isNull(_cursorIndexOfImmediateWaypoint)) {
                    _tmpImmediateWaypoint = null;
                } else {
                    _tmpImmediateWaypoint = _cursor.getString(_cursorIndexOfImmediateWaypoint);
                }
                final String _tmpImmediateLevelchangeElevator;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeElevator)) {
                    _tmpImmediateLevelchangeElevator = null;
                } else {
                    _tmpImmediateLevelchangeElevator = _cursor.getString(_cursorIndexOfImmediateLevelchangeElevator);
                }
                final String _tmpImmediateLevelchangeEscalator;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeEscalator)) {
                    _tmpImmediateLevelchangeEscalator = null;
                } else {
                    _tmpImmediateLevelchangeEscalator = _cursor.getString(_cursorIndexOfImmediateLevelchangeEscalator);
                }
                final String _tmpImmediateLevelchangeStairs;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeStairs)) {
                    _tmpImmediateLevelchangeStairs = null;
                } else {
                    _tmpImmediateLevelchangeStairs = _cursor.getString(_cursorIndexOfImmediateLevelchangeStairs);
                }
                final String _tmpDirectionUp;
                if (_cursor.isNull(_cursorIndexOfDirectionUp)) {
                    _tmpDirectionUp = null;
                } else {
                    _tmpDirectionUp = _cursor.getString(_cursorIndexOfDirectionUp);
                }
                final String _tmpDirectionDown;
                if (_cursor.isNull(_cursorIndexOfDirectionDown)) {
                    _tmpDirectionDown = null;
                } else {
                    _tmpDirectionDown = _cursor.getString(_cursorIndexOfDirectionDown);
                }
                final String _tmpImmediateLevelchangeSideLeft;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideLeft)) {
                    _tmpImmediateLevelchangeSideLeft = null;
                } else {
                    _tmpImmediateLevelchangeSideLeft = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideLeft);
                }
                final String _tmpImmediateLevelchangeSideRight;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideRight)) {
                    _tmpImmediateLevelchangeSideRight = null;
                } else {
                    _tmpImmediateLevelchangeSideRight = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideRight);
                }
                final String _tmpImmediateLevelchangeSideAhead;
                if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideAhead)) {
                    _tmpImmediateLevelchangeSideAhead = null;
                } else {
                    _tmpImmediateLevelchangeSideAhead = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideAhead);
                }
                final String _tmpNextStepDestination;
                if (_cursor.isNull(_cursorIndexOfNextStepDestination)) {
                    _tmpNextStepDestination = null;
                } else {
                    _tmpNextStepDestination = _cursor.getString(_cursorIndexOfNextStepDestination);
                }
                final String _tmpNextStepLandmarks;
                if (_cursor.isNull(_cursorIndexOfNextStepLandmarks)) {
                    _tmpNextStepLandmarks = null;
                } else {
                    _tmpNextStepLandmarks = _cursor.getString(_cursorIndexOfNextStepLandmarks);
                }
                final String _tmpNextStepLandmarksLandmarkPositionLeft;
                if (_cursor.isNull(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft)) {
                    _tmpNextStepLandmarksLandmarkPositionLeft = null;
                } else {
                    _tmpNextStepLandmarksLandmarkPositionLeft = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft);
                }
                final String _tmpNextStepLandmarksLandmarkPositionRight;
                if (_cursor.isNull(_cursorIndexOfNextStepLandmarksLandmarkPositionRight)) {
                    _tmpNextStepLandmarksLandmarkPositionRight = null;
                } else {
                    _tmpNextStepLandmarksLandmarkPositionRight = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionRight);
                }
                final String _tmpNextStepLevelchangerElevator;
                if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerElevator)) {
                    _tmpNextStepLevelchangerElevator = null;
                } else {
                    _tmpNextStepLevelchangerElevator = _cursor.getString(_cursorIndexOfNextStepLevelchangerElevator);
                }
                final String _tmpNextStepLevelchangerEscalator;
                if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerEscalator)) {
                    _tmpNextStepLevelchangerEscalator = null;
                } else {
                    _tmpNextStepLevelchangerEscalator = _cursor.getString(_cursorIndexOfNextStepLevelchangerEscalator);
                }
                final String _tmpNextStepLevelchangerStairs;
                if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerStairs)) {
                    _tmpNextStepLevelchangerStairs = null;
                } else {
                    _tmpNextStepLevelchangerStairs = _cursor.getString(_cursorIndexOfNextStepLevelchangerStairs);
                }
                // The exit_levelchanger_* values are read from the lowercase column names. They
                // are later passed to the constructor in the slots that the getExitLevelChanger*
                // getters supply on write.
                final String _tmpExitLevelChangerElevator;
                if (_cursor.isNull(_cursorIndexOfExitLevelChangerElevator)) {
                    _tmpExitLevelChangerElevator = null;
                } else {
                    _tmpExitLevelChangerElevator = _cursor.getString(_cursorIndexOfExitLevelChangerElevator);
                }
                final String _tmpExitLevelChangerEscalator;
                if (_cursor.isNull(_cursorIndexOfExitLevelChangerEscalator)) {
                    _tmpExitLevelChangerEscalator = null;
                } else {
                    _tmpExitLevelChangerEscalator = _cursor.getString(_cursorIndexOfExitLevelChangerEscalator);
                }
                final String _tmpExitLevelChangerStairs;
                if (_cursor.isNull(_cursorIndexOfExitLevelChangerStairs)) {
                    _tmpExitLevelChangerStairs = null;
                } else {
                    _tmpExitLevelChangerStairs = _cursor.getString(_cursorIndexOfExitLevelChangerStairs);
                }
                final String _tmpPassingLandmark;
                if (_cursor.isNull(_cursorIndexOfPassingLandmark)) {
                    _tmpPassingLandmark = null;
                } else {
                    _tmpPassingLandmark = _cursor.getString(_cursorIndexOfPassingLandmark);
                }
                final String _tmpDestinationArriving;
                if (_cursor.isNull(_cursorIndexOfDestinationArriving)) {
                    _tmpDestinationArriving = null;
                } else {
                    _tmpDestinationArriving = _cursor.getString(_cursorIndexOfDestinationArriving);
                }
                final String _tmpDestinationArrived;
                if (_cursor.isNull(_cursorIndexOfDestinationArrived)) {
                    _tmpDestinationArrived = null;
                } else {
                    _tmpDestinationArrived = _cursor.getString(_cursorIndexOfDestinationArrived);
                }
                final String _tmpStateCalculating;
                if (_cursor.isNull(_cursorIndexOfStateCalculating)) {
                    _tmpStateCalculating = null;
                } else {
                    _tmpStateCalculating = _cursor.getString(_cursorIndexOfStateCalculating);
                }
                final String _tmpStateRecalculating;
                if (_cursor.isNull(_cursorIndexOfStateRecalculating)) {
                    _tmpStateRecalculating = null;
                } else {
                    _tmpStateRecalculating = _cursor.getString(_cursorIndexOfStateRecalculating);
                }
                final String _tmpStateRouteNotFound;
                if (_cursor.isNull(_cursorIndexOfStateRouteNotFound)) {
                    _tmpStateRouteNotFound = null;
                } else {
                    _tmpStateRouteNotFound = _cursor.getString(_cursorIndexOfStateRouteNotFound);
                }
                final String _tmpStateRouteOsrmError;
                if (_cursor.isNull(_cursorIndexOfStateRouteOsrmError)) {
                    _tmpStateRouteOsrmError = null;
                } else {
                    _tmpStateRouteOsrmError = _cursor.getString(_cursorIndexOfStateRouteOsrmError);
                }
                final String _tmpStateCanceled;
                if (_cursor.isNull(_cursorIndexOfStateCanceled)) {
                    _tmpStateCanceled = null;
                } else {
                    _tmpStateCanceled = _cursor.getString(_cursorIndexOfStateCanceled);
                }
                final String _tmpHazard;
                if (_cursor.isNull(_cursorIndexOfHazard)) {
                    _tmpHazard = null;
                } else {
                    _tmpHazard = _cursor.getString(_cursorIndexOfHazard);
                }
                final String _tmpHazardSideLeft;
                if (_cursor.isNull(_cursorIndexOfHazardSideLeft)) {
                    _tmpHazardSideLeft = null;
                } else {
                    _tmpHazardSideLeft = _cursor.getString(_cursorIndexOfHazardSideLeft);
                }
                final String _tmpHazardSideRight;
                if (_cursor.isNull(_cursorIndexOfHazardSideRight)) {
                    _tmpHazardSideRight = null;
                } else {
                    _tmpHazardSideRight = _cursor.getString(_cursorIndexOfHazardSideRight);
                }
                final String _tmpHazardSideAhead;
                if (_cursor.isNull(_cursorIndexOfHazardSideAhead)) {
                    _tmpHazardSideAhead = null;
                } else {
                    _tmpHazardSideAhead = _cursor.getString(_cursorIndexOfHazardSideAhead);
                }
                final String _tmpDecision;
                if (_cursor.isNull(_cursorIndexOfDecision)) {
                    _tmpDecision = null;
                } else {
                    _tmpDecision = _cursor.getString(_cursorIndexOfDecision);
                }
                final String _tmpSegmentEnter;
                if (_cursor.isNull(_cursorIndexOfSegmentEnter)) {
                    _tmpSegmentEnter = null;
                } else {
                    _tmpSegmentEnter = _cursor.getString(_cursorIndexOfSegmentEnter);
                }
                final String _tmpSegmentLeave;
                if (_cursor.isNull(_cursorIndexOfSegmentLeave)) {
                    _tmpSegmentLeave = null;
                } else {
                    _tmpSegmentLeave = _cursor.getString(_cursorIndexOfSegmentLeave);
                }
                final String _tmpHeadingCorrection;
                if (_cursor.isNull(_cursorIndexOfHeadingCorrection)) {
                    _tmpHeadingCorrection = null;
                } else {
                    _tmpHeadingCorrection = _cursor.getString(_cursorIndexOfHeadingCorrection);
                }
                final String _tmpHeadingStart;
                if (_cursor.isNull(_cursorIndexOfHeadingStart)) {
                    _tmpHeadingStart = null;
                } else {
                    _tmpHeadingStart = _cursor.getString(_cursorIndexOfHeadingStart);
                }
                final String _tmpHeadingWrongWay;
                if (_cursor.isNull(_cursorIndexOfHeadingWrongWay)) {
                    _tmpHeadingWrongWay = null;
                } else {
                    _tmpHeadingWrongWay = _cursor.getString(_cursorIndexOfHeadingWrongWay);
                }
                // levels is read as text and handed to the converter even when the cell is NULL.
                // Whatever toQuantityString returns for a null input is what the entity receives
                // for that field.
                final GuidanceTranslation.QuantityString _tmpLevels;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfLevels)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfLevels);
                }
                // The decoded QuantityString is the same type getLevels() returns, so a row
                // written by insertOrUpdateAll and read back here travels through
                // fromQuantityString and then toQuantityString.
                _tmpLevels = __converter.toQuantityString(_tmp);
                // units comes back as a map keyed by String, rebuilt from the single text value
                // stored in this row.
                final Map<String, GuidanceTranslation.QuantityString> _tmpUnits;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUnits)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUnits);
                }
                // toQuantityStringList is the inverse of the fromQuantityStringList call in the
                // bind routine. Both must agree on one string format for a stored map to read back
                // as the same entries.
                _tmpUnits = __converter.toQuantityStringList(_tmp_1);
                // Arguments are positional and must follow the constructor's parameter order
                // exactly. They appear in the same order as the INSERT column list, so a field
                // added to the entity needs a matching column name, placeholder, bind index,
                // cursor index and constructor argument in both read paths.
                _item = new GuidanceTranslation(_tmpLang,_tmpRouteReady,_tmpUpdateTurn,_tmpUpdateTurnConfirmation,_tmpUpdateTurnLeftHard,_tmpUpdateTurnLeft,_tmpUpdateTurnLeftSlight,_tmpUpdateTurnStraight,_tmpUpdateTurnRightSlight,_tmpUpdateTurnRight,_tmpUpdateTurnRightHard,_tmpUpdateTurnAround,_tmpUpdateWaypoint,_tmpUpdateDestination,_tmpUpdateLevelchangeElevator,_tmpUpdateLevelchangeEscalator,_tmpUpdateLevelchangeStairs,_tmpImmediateTurnLeftHard,_tmpImmediateTurnLeft,_tmpImmediateTurnLeftSlight,_tmpImmediateTurnStraight,_tmpImmediateTurnRightSlight,_tmpImmediateTurnRight,_tmpImmediateTurnRightHard,_tmpImmediateTurnAround,_tmpImmediateWaypoint,_tmpImmediateLevelchangeElevator,_tmpImmediateLevelchangeEscalator,_tmpImmediateLevelchangeStairs,_tmpDirectionUp,_tmpDirectionDown,_tmpImmediateLevelchangeSideLeft,_tmpImmediateLevelchangeSideRight,_tmpImmediateLevelchangeSideAhead,_tmpNextStepDestination,_tmpNextStepLandmarks,_tmpNextStepLandmarksLandmarkPositionLeft,_tmpNextStepLandmarksLandmarkPositionRight,_tmpNextStepLevelchangerElevator,_tmpNextStepLevelchangerEscalator,_tmpNextStepLevelchangerStairs,_tmpExitLevelChangerElevator,_tmpExitLevelChangerEscalator,_tmpExitLevelChangerStairs,_tmpPassingLandmark,_tmpDestinationArriving,_tmpDestinationArrived,_tmpStateCalculating,_tmpStateRecalculating,_tmpStateRouteNotFound,_tmpStateRouteOsrmError,_tmpStateCanceled,_tmpHazard,_tmpHazardSideLeft,_tmpHazardSideRight,_tmpHazardSideAhead,_tmpDecision,_tmpSegmentEnter,_tmpSegmentLeave,_tmpHeadingCorrection,_tmpHeadingStart,_tmpHeadingWrongWay,_tmpLevels,_tmpUnits);
                // Rows are appended in cursor order. The query has no ORDER BY, so the order of
                // the returned list is whatever order the database yields.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query both happen in finally. Both are
            // therefore returned even when a column lookup or a converter call throws partway
            // through the read.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns a LiveData whose value is recomputed from the same SELECT whenever Room reports a
    // change to the translation table while the LiveData is observed. Unlike getAll, no query runs
    // at the moment this method is called.
    @Override
    public LiveData<List<GuidanceTranslation>> getAllLiveData() {
        // Uses the same query text as getAll, so for the same table contents both methods produce
        // lists with equal contents.
        final String _sql = "SELECT * FROM translation";
        // Acquired once, outside the callable, because every reload reuses this same query object.
        // It is therefore not released after each run, only when the callable is finalized.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table-name array tells the invalidation tracker which writes should trigger a
        // reload, and the false flag means the query is not wrapped in a transaction. A write
        // through insertOrUpdateAll or either deleteAll on this table makes the tracker run the
        // callable again and publish a fresh list.
        return __db.getInvalidationTracker().createLiveData(new String[]{"translation"}, false, new Callable<List<GuidanceTranslation>>() {
            @Override
            public List<GuidanceTranslation> call() throws Exception {
                // Runs each time the data is reloaded, on a thread chosen by Room's LiveData
                // support rather than the thread that called getAllLiveData.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Uses the same by-name column lookup as getAll. Here, a missing column throws
                    // inside the callable during a reload rather than at the getAllLiveData call.
                    final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRouteReady = CursorUtil.getColumnIndexOrThrow(_cursor, "route_ready");
                    final int _cursorIndexOfUpdateTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn");
                    final int _cursorIndexOfUpdateTurnConfirmation = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_confirmation");
                    final int _cursorIndexOfUpdateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_hard");
                    final int _cursorIndexOfUpdateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left");
                    final int _cursorIndexOfUpdateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_slight");
                    final int _cursorIndexOfUpdateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_straight");
                    final int _cursorIndexOfUpdateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_slight");
                    final int _cursorIndexOfUpdateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right");
                    final int _cursorIndexOfUpdateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_hard");
                    final int _cursorIndexOfUpdateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_around");
                    final int _cursorIndexOfUpdateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "update_waypoint");
                    final int _cursorIndexOfUpdateDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "update_destination");
                    final int _cursorIndexOfUpdateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_elevator");
                    final int _cursorIndexOfUpdateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_escalator");
                    final int _cursorIndexOfUpdateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_stairs");
                    final int _cursorIndexOfImmediateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_hard");
                    final int _cursorIndexOfImmediateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left");
                    final int _cursorIndexOfImmediateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_slight");
                    final int _cursorIndexOfImmediateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_straight");
                    final int _cursorIndexOfImmediateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_slight");
                    final int _cursorIndexOfImmediateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right");
                    final int _cursorIndexOfImmediateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_hard");
                    final int _cursorIndexOfImmediateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_around");
                    final int _cursorIndexOfImmediateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_waypoint");
                    final int _cursorIndexOfImmediateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_elevator");
                    final int _cursorIndexOfImmediateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_escalator");
                    final int _cursorIndexOfImmediateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_stairs");
                    final int _cursorIndexOfDirectionUp = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_up");
                    final int _cursorIndexOfDirectionDown = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_down");
                    final int _cursorIndexOfImmediateLevelchangeSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_left");
                    final int _cursorIndexOfImmediateLevelchangeSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_right");
                    final int _cursorIndexOfImmediateLevelchangeSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_ahead");
                    final int _cursorIndexOfNextStepDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_destination");
                    final int _cursorIndexOfNextStepLandmarks = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks");
                    final int _cursorIndexOfNextStepLandmarksLandmarkPositionLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_left");
                    final int _cursorIndexOfNextStepLandmarksLandmarkPositionRight = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_right");
                    final int _cursorIndexOfNextStepLevelchangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_elevator");
                    final int _cursorIndexOfNextStepLevelchangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_escalator");
                    final int _cursorIndexOfNextStepLevelchangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_stairs");
                    final int _cursorIndexOfExitLevelChangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_elevator");
                    final int _cursorIndexOfExitLevelChangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_escalator");
                    final int _cursorIndexOfExitLevelChangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_stairs");
                    final int _cursorIndexOfPassingLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "passing_landmark");
                    final int _cursorIndexOfDestinationArriving = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arriving");
                    final int _cursorIndexOfDestinationArrived = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arrived");
                    final int _cursorIndexOfStateCalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_calculating");
                    final int _cursorIndexOfStateRecalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_recalculating");
                    final int _cursorIndexOfStateRouteNotFound = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_not_found");
                    final int _cursorIndexOfStateRouteOsrmError = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_osrm_error");
                    final int _cursorIndexOfStateCanceled = CursorUtil.getColumnIndexOrThrow(_cursor, "state_canceled");
                    final int _cursorIndexOfHazard = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard");
                    final int _cursorIndexOfHazardSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_left");
                    final int _cursorIndexOfHazardSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_right");
                    final int _cursorIndexOfHazardSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_ahead");
                    final int _cursorIndexOfDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "decision");
                    final int _cursorIndexOfSegmentEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_enter");
                    final int _cursorIndexOfSegmentLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_leave");
                    final int _cursorIndexOfHeadingCorrection = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_correction");
                    final int _cursorIndexOfHeadingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_start");
                    final int _cursorIndexOfHeadingWrongWay = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_wrong_way");
                    final int _cursorIndexOfLevels = CursorUtil.getColumnIndexOrThrow(_cursor, "levels");
                    final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
                    // A new list is built on every reload, so each emitted value is a new object.
                    // Lists emitted earlier are not modified by later reloads.
                    final List<GuidanceTranslation> _result = new ArrayList<GuidanceTranslation>(_cursor.getCount());
                    // Each reload opens a new cursor positioned before the first row and walks it
                    // once, in the same way as getAll.
                    while(_cursor.moveToNext()) {
                        final GuidanceTranslation _item;
                        final String _tmpLang;
                        if (_cursor.isNull(_cursorIndexOfLang)) {
                            _tmpLang = null;
                        } else {
                            _tmpLang = _cursor.getString(_cursorIndexOfLang);
                        }
                        final String _tmpRouteReady;
                        if (_cursor.isNull(_cursorIndexOfRouteReady)) {
                            _tmpRouteReady = null;
                        } else {
                            _tmpRouteReady = _cursor.getString(_cursorIndexOfRouteReady);
                        }
                        final String _tmpUpdateTurn;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurn)) {
                            _tmpUpdateTurn = null;
                        } else {
                            _tmpUpdateTurn = _cursor.getString(_cursorIndexOfUpdateTurn);
                        }
                        final String _tmpUpdateTurnConfirmation;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnConfirmation)) {
                            _tmpUpdateTurnConfirmation = null;
                        } else {
                            _tmpUpdateTurnConfirmation = _cursor.getString(_cursorIndexOfUpdateTurnConfirmation);
                        }
                        final String _tmpUpdateTurnLeftHard;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnLeftHard)) {
                            _tmpUpdateTurnLeftHard = null;
                        } else {
                            _tmpUpdateTurnLeftHard = _cursor.getString(_cursorIndexOfUpdateTurnLeftHard);
                        }
                        final String _tmpUpdateTurnLeft;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnLeft)) {
                            _tmpUpdateTurnLeft = null;
                        } else {
                            _tmpUpdateTurnLeft = _cursor.getString(_cursorIndexOfUpdateTurnLeft);
                        }
                        final String _tmpUpdateTurnLeftSlight;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnLeftSlight)) {
                            _tmpUpdateTurnLeftSlight = null;
                        } else {
                            _tmpUpdateTurnLeftSlight = _cursor.getString(_cursorIndexOfUpdateTurnLeftSlight);
                        }
                        final String _tmpUpdateTurnStraight;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnStraight)) {
                            _tmpUpdateTurnStraight = null;
                        } else {
                            _tmpUpdateTurnStraight = _cursor.getString(_cursorIndexOfUpdateTurnStraight);
                        }
                        final String _tmpUpdateTurnRightSlight;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnRightSlight)) {
                            _tmpUpdateTurnRightSlight = null;
                        } else {
                            _tmpUpdateTurnRightSlight = _cursor.getString(_cursorIndexOfUpdateTurnRightSlight);
                        }
                        final String _tmpUpdateTurnRight;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnRight)) {
                            _tmpUpdateTurnRight = null;
                        } else {
                            _tmpUpdateTurnRight = _cursor.getString(_cursorIndexOfUpdateTurnRight);
                        }
                        final String _tmpUpdateTurnRightHard;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnRightHard)) {
                            _tmpUpdateTurnRightHard = null;
                        } else {
                            _tmpUpdateTurnRightHard = _cursor.getString(_cursorIndexOfUpdateTurnRightHard);
                        }
                        final String _tmpUpdateTurnAround;
                        if (_cursor.isNull(_cursorIndexOfUpdateTurnAround)) {
                            _tmpUpdateTurnAround = null;
                        } else {
                            _tmpUpdateTurnAround = _cursor.getString(_cursorIndexOfUpdateTurnAround);
                        }
                        final String _tmpUpdateWaypoint;
                        if (_cursor.isNull(_cursorIndexOfUpdateWaypoint)) {
                            _tmpUpdateWaypoint = null;
                        } else {
                            _tmpUpdateWaypoint = _cursor.getString(_cursorIndexOfUpdateWaypoint);
                        }
                        final String _tmpUpdateDestination;
                        if (_cursor.isNull(_cursorIndexOfUpdateDestination)) {
                            _tmpUpdateDestination = null;
                        } else {
                            _tmpUpdateDestination = _cursor.getString(_cursorIndexOfUpdateDestination);
                        }
                        final String _tmpUpdateLevelchangeElevator;
                        if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeElevator)) {
                            _tmpUpdateLevelchangeElevator = null;
                        } else {
                            _tmpUpdateLevelchangeElevator = _cursor.getString(_cursorIndexOfUpdateLevelchangeElevator);
                        }
                        final String _tmpUpdateLevelchangeEscalator;
                        if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeEscalator)) {
                            _tmpUpdateLevelchangeEscalator = null;
                        } else {
                            _tmpUpdateLevelchangeEscalator = _cursor.getString(_cursorIndexOfUpdateLevelchangeEscalator);
                        }
                        final String _tmpUpdateLevelchangeStairs;
                        if (_cursor.isNull(_cursorIndexOfUpdateLevelchangeStairs)) {
                            _tmpUpdateLevelchangeStairs = null;
                        } else {
                            _tmpUpdateLevelchangeStairs = _cursor.getString(_cursorIndexOfUpdateLevelchangeStairs);
                        }
                        final String _tmpImmediateTurnLeftHard;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnLeftHard)) {
                            _tmpImmediateTurnLeftHard = null;
                        } else {
                            _tmpImmediateTurnLeftHard = _cursor.getString(_cursorIndexOfImmediateTurnLeftHard);
                        }
                        final String _tmpImmediateTurnLeft;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnLeft)) {
                            _tmpImmediateTurnLeft = null;
                        } else {
                            _tmpImmediateTurnLeft = _cursor.getString(_cursorIndexOfImmediateTurnLeft);
                        }
                        final String _tmpImmediateTurnLeftSlight;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnLeftSlight)) {
                            _tmpImmediateTurnLeftSlight = null;
                        } else {
                            _tmpImmediateTurnLeftSlight = _cursor.getString(_cursorIndexOfImmediateTurnLeftSlight);
                        }
                        final String _tmpImmediateTurnStraight;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnStraight)) {
                            _tmpImmediateTurnStraight = null;
                        } else {
                            _tmpImmediateTurnStraight = _cursor.getString(_cursorIndexOfImmediateTurnStraight);
                        }
                        final String _tmpImmediateTurnRightSlight;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnRightSlight)) {
                            _tmpImmediateTurnRightSlight = null;
                        } else {
                            _tmpImmediateTurnRightSlight = _cursor.getString(_cursorIndexOfImmediateTurnRightSlight);
                        }
                        final String _tmpImmediateTurnRight;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnRight)) {
                            _tmpImmediateTurnRight = null;
                        } else {
                            _tmpImmediateTurnRight = _cursor.getString(_cursorIndexOfImmediateTurnRight);
                        }
                        final String _tmpImmediateTurnRightHard;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnRightHard)) {
                            _tmpImmediateTurnRightHard = null;
                        } else {
                            _tmpImmediateTurnRightHard = _cursor.getString(_cursorIndexOfImmediateTurnRightHard);
                        }
                        final String _tmpImmediateTurnAround;
                        if (_cursor.isNull(_cursorIndexOfImmediateTurnAround)) {
                            _tmpImmediateTurnAround = null;
                        } else {
                            _tmpImmediateTurnAround = _cursor.getString(_cursorIndexOfImmediateTurnAround);
                        }
                        final String _tmpImmediateWaypoint;
                        if (_cursor.isNull(_cursorIndexOfImmediateWaypoint)) {
                            _tmpImmediateWaypoint = null;
                        } else {
                            _tmpImmediateWaypoint = _cursor.getString(_cursorIndexOfImmediateWaypoint);
                        }
                        final String _tmpImmediateLevelchangeElevator;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeElevator)) {
                            _tmpImmediateLevelchangeElevator = null;
                        } else {
                            _tmpImmediateLevelchangeElevator = _cursor.getString(_cursorIndexOfImmediateLevelchangeElevator);
                        }
                        final String _tmpImmediateLevelchangeEscalator;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeEscalator)) {
                            _tmpImmediateLevelchangeEscalator = null;
                        } else {
                            _tmpImmediateLevelchangeEscalator = _cursor.getString(_cursorIndexOfImmediateLevelchangeEscalator);
                        }
                        final String _tmpImmediateLevelchangeStairs;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeStairs)) {
                            _tmpImmediateLevelchangeStairs = null;
                        } else {
                            _tmpImmediateLevelchangeStairs = _cursor.getString(_cursorIndexOfImmediateLevelchangeStairs);
                        }
                        final String _tmpDirectionUp;
                        if (_cursor.isNull(_cursorIndexOfDirectionUp)) {
                            _tmpDirectionUp = null;
                        } else {
                            _tmpDirectionUp = _cursor.getString(_cursorIndexOfDirectionUp);
                        }
                        final String _tmpDirectionDown;
                        if (_cursor.isNull(_cursorIndexOfDirectionDown)) {
                            _tmpDirectionDown = null;
                        } else {
                            _tmpDirectionDown = _cursor.getString(_cursorIndexOfDirectionDown);
                        }
                        final String _tmpImmediateLevelchangeSideLeft;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideLeft)) {
                            _tmpImmediateLevelchangeSideLeft = null;
                        } else {
                            _tmpImmediateLevelchangeSideLeft = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideLeft);
                        }
                        final String _tmpImmediateLevelchangeSideRight;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideRight)) {
                            _tmpImmediateLevelchangeSideRight = null;
                        } else {
                            _tmpImmediateLevelchangeSideRight = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideRight);
                        }
                        final String _tmpImmediateLevelchangeSideAhead;
                        if (_cursor.isNull(_cursorIndexOfImmediateLevelchangeSideAhead)) {
                            _tmpImmediateLevelchangeSideAhead = null;
                        } else {
                            _tmpImmediateLevelchangeSideAhead = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideAhead);
                        }
                        final String _tmpNextStepDestination;
                        if (_cursor.isNull(_cursorIndexOfNextStepDestination)) {
                            _tmpNextStepDestination = null;
                        } else {
                            _tmpNextStepDestination = _cursor.getString(_cursorIndexOfNextStepDestination);
                        }
                        final String _tmpNextStepLandmarks;
                        if (_cursor.isNull(_cursorIndexOfNextStepLandmarks)) {
                            _tmpNextStepLandmarks = null;
                        } else {
                            _tmpNextStepLandmarks = _cursor.getString(_cursorIndexOfNextStepLandmarks);
                        }
                        final String _tmpNextStepLandmarksLandmarkPositionLeft;
                        if (_cursor.isNull(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft)) {
                            _tmpNextStepLandmarksLandmarkPositionLeft = null;
                        } else {
                            _tmpNextStepLandmarksLandmarkPositionLeft = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft);
                        }
                        final String _tmpNextStepLandmarksLandmarkPositionRight;
                        if (_cursor.isNull(_cursorIndexOfNextStepLandmarksLandmarkPositionRight)) {
                            _tmpNextStepLandmarksLandmarkPositionRight = null;
                        } else {
                            _tmpNextStepLandmarksLandmarkPositionRight = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionRight);
                        }
                        final String _tmpNextStepLevelchangerElevator;
                        if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerElevator)) {
                            _tmpNextStepLevelchangerElevator = null;
                        } else {
                            _tmpNextStepLevelchangerElevator = _cursor.getString(_cursorIndexOfNextStepLevelchangerElevator);
                        }
                        final String _tmpNextStepLevelchangerEscalator;
                        if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerEscalator)) {
                            _tmpNextStepLevelchangerEscalator = null;
                        } else {
                            _tmpNextStepLevelchangerEscalator = _cursor.getString(_cursorIndexOfNextStepLevelchangerEscalator);
                        }
                        final String _tmpNextStepLevelchangerStairs;
                        if (_cursor.isNull(_cursorIndexOfNextStepLevelchangerStairs)) {
                            _tmpNextStepLevelchangerStairs = null;
                        } else {
                            _tmpNextStepLevelchangerStairs = _cursor.getString(_cursorIndexOfNextStepLevelchangerStairs);
                        }
                        final String _tmpExitLevelChangerElevator;
                        if (_cursor.isNull(_cursorIndexOfExitLevelChangerElevator)) {
                            _tmpExitLevelChangerElevator = null;
                        } else {
                            _tmpExitLevelChangerElevator = _cursor.getString(_cursorIndexOfExitLevelChangerElevator);
                        }
                        final String _tmpExitLevelChangerEscalator;
                        if (_cursor.isNull(_cursorIndexOfExitLevelChangerEscalator)) {
                            _tmpExitLevelChangerEscalator = null;
                        } else {
                            _tmpExitLevelChangerEscalator = _cursor.getString(_cursorIndexOfExitLevelChangerEscalator);
                        }
                        final String _tmpExitLevelChangerStairs;
                        if (_cursor.isNull(_cursorIndexOfExitLevelChangerStairs)) {
                            _tmpExitLevelChangerStairs = null;
                        } else {
                            _tmpExitLevelChangerStairs = _cursor.getString(_cursorIndexOfExitLevelChangerStairs);
                        }
                        final String _tmpPassingLandmark;
                        if (_cursor.isNull(_cursorIndexOfPassingLandmark)) {
                            _tmpPassingLandmark = null;
                        } else {
                            _tmpPassingLandmark = _cursor.getString(_cursorIndexOfPassingLandmark);
                        }
                        final String _tmpDestinationArriving;
                        if (_cursor.isNull(_cursorIndexOfDestinationArriving)) {
                            _tmpDestinationArriving = null;
                        } else {
                            _tmpDestinationArriving = _cursor.getString(_cursorIndexOfDestinationArriving);
                        }
                        final String _tmpDestinationArrived;
                        if (_cursor.isNull(_cursorIndexOfDestinationArrived)) {
                            _tmpDestinationArrived = null;
                        } else {
                            _tmpDestinationArrived = _cursor.getString(_cursorIndexOfDestinationArrived);
                        }
                        final String _tmpStateCalculating;
                        if (_cursor.isNull(_cursorIndexOfStateCalculating)) {
                            _tmpStateCalculating = null;
                        } else {
                            _tmpStateCalculating = _cursor.getString(_cursorIndexOfStateCalculating);
                        }
                        final String _tmpStateRecalculating;
                        if (_cursor.isNull(_cursorIndexOfStateRecalculating)) {
                            _tmpStateRecalculating = null;
                        } else {
                            _tmpStateRecalculating = _cursor.getString(_cursorIndexOfStateRecalculating);
                        }
                        final String _tmpStateRouteNotFound;
                        if (_cursor.isNull(_cursorIndexOfStateRouteNotFound)) {
                            _tmpStateRouteNotFound = null;
                        } else {
                            _tmpStateRouteNotFound = _cursor.getString(_cursorIndexOfStateRouteNotFound);
                        }
                        final String _tmpStateRouteOsrmError;
                        if (_cursor.isNull(_cursorIndexOfStateRouteOsrmError)) {
                            _tmpStateRouteOsrmError = null;
                        } else {
                            _tmpStateRouteOsrmError = _cursor.getString(_cursorIndexOfStateRouteOsrmError);
                        }
                        final String _tmpStateCanceled;
                        if (_cursor.isNull(_cursorIndexOfStateCanceled)) {
                            _tmpStateCanceled = null;
                        } else {
                            _tmpStateCanceled = _cursor.getString(_cursorIndexOfStateCanceled);
                        }
                        final String _tmpHazard;
                        if (_cursor.isNull(_cursorIndexOfHazard)) {
                            _tmpHazard = null;
                        } else {
                            _tmpHazard = _cursor.getString(_cursorIndexOfHazard);
                        }
                        final String _tmpHazardSideLeft;
                        if (_cursor.isNull(_cursorIndexOfHazardSideLeft)) {
                            _tmpHazardSideLeft = null;
                        } else {
                            _tmpHazardSideLeft = _cursor.getString(_cursorIndexOfHazardSideLeft);
                        }
                        final String _tmpHazardSideRight;
                        if (_cursor.isNull(_cursorIndexOfHazardSideRight)) {
                            _tmpHazardSideRight = null;
                        } else {
                            _tmpHazardSideRight = _cursor.getString(_cursorIndexOfHazardSideRight);
                        }
                        final String _tmpHazardSideAhead;
                        if (_cursor.isNull(_cursorIndexOfHazardSideAhead)) {
                            _tmpHazardSideAhead = null;
                        } else {
                            _tmpHazardSideAhead = _cursor.getString(_cursorIndexOfHazardSideAhead);
                        }
                        final String _tmpDecision;
                        if (_cursor.isNull(_cursorIndexOfDecision)) {
                            _tmpDecision = null;
                        } else {
                            _tmpDecision = _cursor.getString(_cursorIndexOfDecision);
                        }
                        final String _tmpSegmentEnter;
                        if (_cursor.isNull(_cursorIndexOfSegmentEnter)) {
                            _tmpSegmentEnter = null;
                        } else {
                            _tmpSegmentEnter = _cursor.getString(_cursorIndexOfSegmentEnter);
                        }
                        final String _tmpSegmentLeave;
                        if (_cursor.isNull(_cursorIndexOfSegmentLeave)) {
                            _tmpSegmentLeave = null;
                        } else {
                            _tmpSegmentLeave = _cursor.getString(_cursorIndexOfSegmentLeave);
                        }
                        final String _tmpHeadingCorrection;
                        if (_cursor.isNull(_cursorIndexOfHeadingCorrection)) {
                            _tmpHeadingCorrection = null;
                        } else {
                            _tmpHeadingCorrection = _cursor.getString(_cursorIndexOfHeadingCorrection);
                        }
                        final String _tmpHeadingStart;
                        if (_cursor.isNull(_cursorIndexOfHeadingStart)) {
                            _tmpHeadingStart = null;
                        } else {
                            _tmpHeadingStart = _cursor.getString(_cursorIndexOfHeadingStart);
                        }
                        final String _tmpHeadingWrongWay;
                        if (_cursor.isNull(_cursorIndexOfHeadingWrongWay)) {
                            _tmpHeadingWrongWay = null;
                        } else {
                            _tmpHeadingWrongWay = _cursor.getString(_cursorIndexOfHeadingWrongWay);
                        }
                        // Both read paths decode levels and units identically. A change to the
                        // converter's string format therefore affects both at once, and rows
                        // already in the table must still decode after such a change.
                        final GuidanceTranslation.QuantityString _tmpLevels;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfLevels)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfLevels);
                        }
                        // A NULL levels cell still reaches the converter here, exactly as in
                        // getAll.
                        _tmpLevels = __converter.toQuantityString(_tmp);
                        final Map<String, GuidanceTranslation.QuantityString> _tmpUnits;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfUnits)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfUnits);
                        }
                        _tmpUnits = __converter.toQuantityStringList(_tmp_1);
                        // Built with the same argument list as in getAll. The two mapping blocks
                        // are separate copies, so any column change has to be applied to both.
                        _item = new GuidanceTranslation(_tmpLang,_tmpRouteReady,_tmpUpdateTurn,_tmpUpdateTurnConfirmation,_tmpUpdateTurnLeftHard,_tmpUpdateTurnLeft,_tmpUpdateTurnLeftSlight,_tmpUpdateTurnStraight,_tmpUpdateTurnRightSlight,_tmpUpdateTurnRight,_tmpUpdateTurnRightHard,_tmpUpdateTurnAround,_tmpUpdateWaypoint,_tmpUpdateDestination,_tmpUpdateLevelchangeElevator,_tmpUpdateLevelchangeEscalator,_tmpUpdateLevelchangeStairs,_tmpImmediateTurnLeftHard,_tmpImmediateTurnLeft,_tmpImmediateTurnLeftSlight,_tmpImmediateTurnStraight,_tmpImmediateTurnRightSlight,_tmpImmediateTurnRight,_tmpImmediateTurnRightHard,_tmpImmediateTurnAround,_tmpImmediateWaypoint,_tmpImmediateLevelchangeElevator,_tmpImmediateLevelchangeEscalator,_tmpImmediateLevelchangeStairs,_tmpDirectionUp,_tmpDirectionDown,_tmpImmediateLevelchangeSideLeft,_tmpImmediateLevelchangeSideRight,_tmpImmediateLevelchangeSideAhead,_tmpNextStepDestination,_tmpNextStepLandmarks,_tmpNextStepLandmarksLandmarkPositionLeft,_tmpNextStepLandmarksLandmarkPositionRight,_tmpNextStepLevelchangerElevator,_tmpNextStepLevelchangerEscalator,_tmpNextStepLevelchangerStairs,_tmpExitLevelChangerElevator,_tmpExitLevelChangerEscalator,_tmpExitLevelChangerStairs,_tmpPassingLandmark,_tmpDestinationArriving,_tmpDestinationArrived,_tmpStateCalculating,_tmpStateRecalculating,_tmpStateRouteNotFound,_tmpStateRouteOsrmError,_tmpStateCanceled,_tmpHazard,_tmpHazardSideLeft,_tmpHazardSideRight,_tmpHazardSideAhead,_tmpDecision,_tmpSegmentEnter,_tmpSegmentLeave,_tmpHeadingCorrection,_tmpHeadingStart,_tmpHeadingWrongWay,_tmpLevels,_tmpUnits);
                        _result.add(_item);
                    }
                    // Returning from call hands this list to the LiveData as its new value.
                    return _result;
                } finally {
                    // Only the cursor is closed here. The query object stays held so the next
                    // reload can run it again.
                    _cursor.close();
                }
            }

            // finalize runs when the callable is garbage-collected. In this code, that is the only
            // point where the query acquired above is returned to its pool.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Deletes the rows whose `id` equals any element of idList, using an IN list with one
    // placeholder per element. Because the bind routine fills `id` from getLang(), callers pass
    // the same values that getLang() returned for the rows to remove.
    @Override
    public void deleteAll(final List<String> idList) {
        // Same suspending-transaction guard as the other writes. It sits before any SQL is built,
        // so a call made from the wrong context fails without compiling a statement.
        __db.assertNotSuspendingTransaction();
        // For a list of three ids, the text becomes DELETE FROM translation where id in (?,?,?).
        // With an empty list, appendPlaceholders adds nothing and the clause ends in an empty pair
        // of parentheses.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM translation where id in (");
        // idList must not be null, because size() is called on it directly before any SQL is
        // built.
        final int _inputSize = idList.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled on each call because the placeholder count depends on the list size. For that
        // reason it cannot be a shared statement like the one the table-wide delete reuses.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Parameter indices start at 1 and advance once per element, which keeps each id aligned
        // with its own placeholder. With ids a, b and c, they bind at 1, 2 and 3.
        int _argIndex = 1;
        for (String item : idList) {
            // A null element is bound as NULL. Since a comparison with NULL is never true in SQL,
            // that element matches no row, not even a row whose id is NULL.
            if (item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, item);
            }
            _argIndex++;
        }
        // Binding happens before the transaction opens, and only the execution runs inside it. A
        // duplicate id in the list matches the same row again and has no further effect.
        __db.beginTransaction();
        try {
            // Removes every matching row in one statement. Ids with no matching row are ignored
            // rather than reported, and the count of deleted rows is discarded.
            _stmt.executeUpdateDelete();
            // Marks the delete for commit only if executeUpdateDelete returned normally.
            // endTransaction then commits it, or rolls it back if this line was never reached.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Room calls this to learn which converters must be supplied when the database is built. It
    // returns an empty list, and the only converter this class uses is the instance it creates
    // itself in the __converter field.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
