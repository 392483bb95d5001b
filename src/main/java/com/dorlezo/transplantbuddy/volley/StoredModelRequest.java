package com.dorlezo.transplantbuddy.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;

/**
 * A ModelRequest that also stores what it fetches: on the network thread, each parsed item (each
 * element when T is an array of M) goes through saveItem, which inserts or updates it by id, all in
 * one transaction. A database failure is delivered as an error.
 */
public class StoredModelRequest<T, M> extends ModelRequest<T> {
    protected final DatabaseManager databaseManager;
    private final Class<M> modelClass;

    public StoredModelRequest(DatabaseManager databaseManager, String url, Class<T> clazz, Class<M> modelClass,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, clazz, listener, errorListener);
        this.databaseManager = databaseManager;
        this.modelClass = modelClass;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed = super.parseNetworkResponse(response);
        if (!parsed.isSuccess() || parsed.result == null) {
            return parsed;
        }
        final Object[] items = parsed.result instanceof Object[] ? (Object[]) parsed.result : new Object[]{parsed.result};
        try {
            final Dao<M, Integer> dao = databaseManager.getModelDao(modelClass);
            TransactionManager.callInTransaction(databaseManager.getConnectionSource(), () -> {
                for (Object item : items) {
                    saveItem(dao, modelClass.cast(item));
                }
                return null;
            });
        } catch (SQLException e) {
            return Response.error(new VolleyError(e));
        }
        return parsed;
    }

    protected void saveItem(Dao<M, Integer> modelDao, M item) throws SQLException {
        modelDao.createOrUpdate(item);
    }
}
