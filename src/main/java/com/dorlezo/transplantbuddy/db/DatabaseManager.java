/*
 * Opens the SQLite file and builds its tables from the model classes in TABLES through OrmLite.
 * onCreate runs when the file is new, and onUpgrade runs when DATABASE_VERSION is higher than the
 * file's version. DAOs for the models come from getModelDao.
 */
package com.dorlezo.transplantbuddy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorlezo.transplantbuddy.api.models.CmsUser;
import com.dorlezo.transplantbuddy.api.models.DesiredValue;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.DrugScheduleAdherence;
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.api.models.SourceData;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table per @DatabaseTable model. An upgrade drops and recreates
 * the tables, since they only keep copies of server data and measurements waiting for upload.
 */
public class DatabaseManager extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "transplantbuddy.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * A model missing from this array gets no table; tables are created in this order and dropped
     * in the same order.
     */
    private static final Class<?>[] TABLES = {CmsUser.class, Patient.class, Drug.class, DrugSchedule.class,
            DrugScheduleAdherence.class, SourceData.class, PatientMeasurement.class, ZalsarenMeasurement.class,
            MeasurementAlert.class, DesiredValue.class};

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // The overridden methods cannot throw SQLException, so a failed create is rethrown
            // unchecked and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table absent from the old file does not stop
                // the rest from being dropped.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreating after the drop leaves every table empty, so all local rows are lost on an
        // upgrade.
        onCreate(database, connectionSource);
    }

    /**
     * The DAO type D is inferred from the caller's assignment, so a wrong D only shows up as a
     * ClassCastException at the call site.
     */
    public <D extends Dao<T, ?>, T> D getModelDao(Class<T> clazz) throws SQLException {
        return getDao(clazz);
    }
}
