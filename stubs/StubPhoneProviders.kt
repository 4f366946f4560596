// Stand-ins for the phone's own providers, which Robolectric does not have: text messages
// (Telephony.Sms), the call log (CallLog.Calls) and contacts' phone numbers
// (ContactsContract.CommonDataKinds.Phone). Each is a plain in-memory SQLite table with the columns
// Dial reads and writes; DialHost registers them under the phone's authorities.
package `in`.drarivo.dial.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class StubTableProvider(private val table: String, private val columns: String) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query(table, projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, complete(ContentValues(values))))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table, values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete(table, selection, args)

    override fun getType(uri: Uri): String? = null

    /** Fills what the phone's provider would fill in on insert. */
    protected open fun complete(values: ContentValues): ContentValues = values
}

/** content://sms: a row without a thread joins the thread of its address (digits compared). */
class StubSmsProvider : StubTableProvider(
    "sms",
    "thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0",
) {
    override fun onCreate(): Boolean = super.onCreate().also {
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT UNIQUE)")
    }

    override fun complete(values: ContentValues) = values.apply {
        if (!containsKey("thread_id")) {
            val recipient = getAsString("address").orEmpty().filter(Char::isDigit).takeLast(10)
            db.execSQL("INSERT OR IGNORE INTO threads (recipient) VALUES (?)", arrayOf(recipient))
            db.rawQuery("SELECT _id FROM threads WHERE recipient = ?", arrayOf(recipient)).use {
                it.moveToFirst()
                put("thread_id", it.getLong(0))
            }
        }
    }
}

/** content://call_log/calls */
class StubCallLogProvider : StubTableProvider("calls", "number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0")

/** content://com.android.contacts/data/phones: one row per number, as the phone's Phone table has. */
class StubContactsProvider : StubTableProvider(
    "phones",
    "contact_id INTEGER, display_name TEXT, data1 TEXT, photo_uri TEXT, starred INTEGER DEFAULT 0",
)
