/*
 * Keeps address-book contacts in two tables of the shared Diablo1DatabaseHelper database: one row
 * per contact keyed by contact_id, and phone rows linked to it by contact_id. Saving replaces the
 * contact row and rewrites all of its phones. Reading rebuilds the contact from both tables.
 */
package com.ixbeto.glideapp.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

/**
 * The address-book contacts, in the app's database.
 */
public class ContactsDatabaseHelper {
    private static ContactsDatabaseHelper instance;

    public static synchronized ContactsDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new ContactsDatabaseHelper();
        }
        return instance;
    }

    /**
     * Every call goes through the shared helper, which keeps its database open once opened, so
     * repeated calls reuse one connection.
     */
    private SQLiteDatabase db() {
        return Diablo1DatabaseHelper.getInstance().getWritableDatabase();
    }

    public void saveAddressbookContact(GlideAddressbookContact contact) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact.contactId);
        values.put("lookup_key", contact.lookupKey);
        values.put("display_name", contact.displayName);
        values.put("glide_user_id", contact.glideUserId);
        // contact_id is the primary key, so CONFLICT_REPLACE makes a second save of the same
        // contact overwrite its row.
        db().insertWithOnConflict("addressbook_contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Old phones are removed before the current ones are written, so nothing stale remains. A
        // contact saved with three phones and then with two keeps only the two.
        db().delete("addressbook_phones", "contact_id = ?", new String[]{contact.contactId});
        // contact.phones must not be null; an empty list leaves the contact with no phone rows.
        for (AddressbookContactPhone phone : contact.phones) {
            ContentValues phoneValues = new ContentValues();
            phoneValues.put("contact_id", contact.contactId);
            phoneValues.put("phone_number", phone.phoneNumber);
            phoneValues.put("phone_label", phone.phoneLabel);
            db().insert("addressbook_phones", null, phoneValues);
        }
    }

    /**
     * The contact with its phones; null for an unknown id.
     */
    public GlideAddressbookContact getAddressbookContact(String contactId) {
        GlideAddressbookContact contact;
        try (Cursor cursor = db().query("addressbook_contacts", null, "contact_id = ?", new String[]{contactId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            contact = new GlideAddressbookContact();
            contact.contactId = cursor.getString(cursor.getColumnIndexOrThrow("contact_id"));
            contact.lookupKey = cursor.getString(cursor.getColumnIndexOrThrow("lookup_key"));
            contact.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
            contact.glideUserId = cursor.getString(cursor.getColumnIndexOrThrow("glide_user_id"));
        }
        // Ordering by rowid returns the phones in insertion order, which is the order of
        // contact.phones at the last save.
        try (Cursor cursor = db().query("addressbook_phones", null, "contact_id = ?", new String[]{contactId}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                AddressbookContactPhone phone = new AddressbookContactPhone();
                phone.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                phone.phoneLabel = cursor.getString(cursor.getColumnIndexOrThrow("phone_label"));
                contact.phones.add(phone);
            }
        }
        return contact;
    }
}
