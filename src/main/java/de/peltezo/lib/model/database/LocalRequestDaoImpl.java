/*
 * Maps local requests to and from rows of the requests table through a helper supplied by the
 * caller. Each method opens the database, runs one query, insert or delete, and closes it again,
 * so no connection stays open between calls. Kinds are stored as integers (0 for a measure point,
 * 1 for opt-out, 2 for opt-in), and reading and writing must keep that mapping.
 */
package de.peltezo.lib.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.peltezo.lib.model.LocalRequest;

import java.util.ArrayList;
import java.util.List;

public class LocalRequestDaoImpl implements LocalRequestDao {
    
    private final DatabaseHelper helper;
    
    public LocalRequestDaoImpl(DatabaseHelper helper) {
        this.helper = helper;
    }
    
    @Override
    public List<LocalRequest> getAllLocalRequest() {
        List<LocalRequest> requests = new ArrayList<>();
        
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // Columns come back in the order id, kind, postParams, timestamp; cursorToLocalRequest
        // reads them by index 0 to 3 in that order, so changing this array means changing those
        // reads too.
        Cursor cursor = db.query(
                DatabaseHelper.TABLE_NAME,
                new String[]{DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_KIND, DatabaseHelper.COLUMN_POSTPARAMS, DatabaseHelper.COLUMN_TIMESTAMP},
                null, null, null, null, null);
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocalRequest request = cursorToLocalRequest(cursor);
            requests.add(request);
            cursor.moveToNext();
        }
        
        cursor.close();
        db.close();
        return requests;
    }
    
    @Override
    public long createLocalRequest(LocalRequest request) {
        
        ContentValues contentValues = new ContentValues();
        // Any kind other than OPTOUT or OPTIN, such as MEASUREPOINT, is stored as 0; a null kind
        // throws a NullPointerException at the switch.
        int requestKind = 0;
        
        switch (request.getKind()) {
            case OPTOUT:
                requestKind = 1;
                break;
            case OPTIN:
                requestKind = 2;
                break;
        }
        
        // A timestamp of 0 means unset and is replaced by the current time in milliseconds.
        contentValues.put(DatabaseHelper.COLUMN_TIMESTAMP, request.getTimestamp() == 0 ? System.currentTimeMillis() : request.getTimestamp());
        contentValues.put(DatabaseHelper.COLUMN_KIND, requestKind);
        contentValues.put(DatabaseHelper.COLUMN_POSTPARAMS, request.getPostParams());
        
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails, for example when postParams is null
        // and breaks the not-null rule.
        long id = db.insert(DatabaseHelper.TABLE_NAME, null, contentValues);
        db.close();
        
        return id;
    }
    
    @Override
    public void deleteLocalRequest(long id) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper.COLUMN_ID + " = " + id, null);
        db.close();
    }
    
    private LocalRequest cursorToLocalRequest(Cursor cursor) {
        LocalRequest request = new LocalRequest();
        request.setId(cursor.getLong(0));
        
        // A stored value outside 0 to 2 leaves the kind null.
        LocalRequest.RequestKind requestKind = null;
        switch (cursor.getInt(1)) {
            case 0:
                requestKind = LocalRequest.RequestKind.MEASUREPOINT;
                break;
            case 1:
                requestKind = LocalRequest.RequestKind.OPTOUT;
                break;
            case 2:
                requestKind = LocalRequest.RequestKind.OPTIN;
                break;
        }
        
        request.setTimestamp(cursor.getLong(3));
        request.setKind(requestKind);
        request.setPostParams(cursor.getString(2));
        
        return request;
    }
}
