package com.zaltazo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store; keeps payments whose report to the server failed, so they are not lost.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "zaltazo.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_PAYMENT = "payment";
    public static final String KEY_ID = "id", KEY_GATEWAY = "gateway", KEY_DATA = "data", KEY_CREATED_AT = "createdAt";

    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PAYMENT + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_GATEWAY + " TEXT, " + KEY_DATA + " TEXT, " + KEY_CREATED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAYMENT);
        onCreate(db);
    }

    /**
     * Keeps one payment.
     * @param gateway payment gateway name, e.g. AppConfig.WORLDPAY
     * @param json the payment request as JSON
     */
    public void savePayment(String gateway, String json) {
        ContentValues values = new ContentValues();
        values.put(KEY_GATEWAY, gateway);
        values.put(KEY_DATA, json);
        values.put(KEY_CREATED_AT, System.currentTimeMillis());

        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_PAYMENT, null, values);
        db.close();
    }
}
