/*
 * Fetches an array of MeasurementAlert and hands it to StoredModelRequest, supplying both the
 * array class used to parse the response and the element class used for the database access
 * object.
 */
package com.dorlezo.transplantbuddy.volley

import com.android.volley.Response
import com.j256.ormlite.dao.Dao
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert
import com.dorlezo.transplantbuddy.db.DatabaseManager

import java.sql.SQLException

/**
 * Custom request to get and store the list of [MeasurementAlert]'s to the database
 */
class StoredMeasurementAlertsRequest(
        databaseManager: DatabaseManager,
        url: String,
        listener: Response.Listener<Array<MeasurementAlert>>,
        errorListener: Response.ErrorListener
) : StoredModelRequest<Array<MeasurementAlert>, MeasurementAlert>(
        databaseManager, url, Array<MeasurementAlert>::class.java,
        MeasurementAlert::class.java, listener, errorListener) {
    @Throws(SQLException::class)
    override fun saveItem(modelDao: Dao<MeasurementAlert, Int>, item: MeasurementAlert) {
        // Only delegates, so each alert is saved exactly as the parent saves any item.
        super.saveItem(modelDao, item)
    }
}
