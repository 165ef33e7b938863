/*
 * Opens the app's SQLite file at version 1 and creates its two tables the first time the file is
 * opened. Branches are stored per clinic under the key (medorg_id, branch_id). WriteClinicBranches
 * swaps a clinic's whole set inside one transaction, and both read methods go through read, which
 * maps each row to a BranchDataModel by column position. The reception_documents table is filled
 * and read by ReceptionRecordDocumentsDBHelper.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/** Local store of the clinic's branches and of the reception documents' states. */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * The order here is the order in which read fetches columns, and read takes each field by this
     * position, so both must change together.
     */
    private static final String BRANCH_COLUMNS = "branch_id, medorg_id, name, address, phone, working_period, description, email, latitude, longitude";

    public DBHelper(Context context) {
        super(context, "simed.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE branches (branch_id INTEGER, medorg_id INTEGER, name TEXT, address TEXT, phone TEXT, working_period TEXT, description TEXT, email TEXT, latitude REAL, longitude REAL, PRIMARY KEY (medorg_id, branch_id))");
        db.execSQL("CREATE TABLE reception_documents (guid TEXT PRIMARY KEY, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the stored branches of one clinic (medorgId) with these. */
    public void WriteClinicBranches(int clinicId, List<BranchDataModel> branches) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing first drops branches the server no longer lists; an empty list leaves the
            // clinic with no branches.
            db.delete("branches", "medorg_id = ?", new String[]{String.valueOf(clinicId)});
            for (BranchDataModel b : branches) {
                ContentValues v = new ContentValues();
                v.put("branch_id", b.branchId);
                // The key uses the clinicId argument, not b.medorgId, so every row lands under the
                // clinic being replaced.
                v.put("medorg_id", clinicId);
                v.put("name", b.name);
                v.put("address", b.address);
                v.put("phone", b.phone);
                v.put("working_period", b.working_period);
                v.put("description", b.description);
                v.put("email", b.email);
                v.put("latitude", b.latitude);
                v.put("longitude", b.longitude);
                // If two branches in the list share a branchId, the last one is kept, as REPLACE
                // overwrites the earlier row.
                db.insertWithOnConflict("branches", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark endTransaction rolls back, so a failed insert leaves the clinic's
            // previous branches in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<BranchDataModel> ReadClinicBranches(int clinicId) {
        return read("medorg_id = ?", new String[]{String.valueOf(clinicId)});
    }

    /** The branch, or null when it is not stored. */
    public BranchDataModel ReadClinicBranch(int clinicId, int branchId) {
        // The primary key allows at most one matching row.
        List<BranchDataModel> list = read("medorg_id = ? AND branch_id = ?", new String[]{String.valueOf(clinicId), String.valueOf(branchId)});
        return list.isEmpty() ? null : list.get(0);
    }

    private List<BranchDataModel> read(String where, String[] args) {
        List<BranchDataModel> list = new ArrayList<>();
        // Rows come ordered by branch_id, and try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().query("branches", BRANCH_COLUMNS.split(", "), where, args, null, null, "branch_id")) {
            while (c.moveToNext()) {
                BranchDataModel b = new BranchDataModel();
                b.branchId = c.getInt(0);
                b.medorgId = c.getInt(1);
                b.name = c.getString(2);
                b.address = c.getString(3);
                b.phone = c.getString(4);
                b.working_period = c.getString(5);
                b.description = c.getString(6);
                b.email = c.getString(7);
                b.latitude = c.getDouble(8);
                b.longitude = c.getDouble(9);
                list.add(b);
            }
        }
        return list;
    }
}
