/*
 * Wraps the app's SQLite database behind one object: open() obtains the writable handle from
 * DatabaseHelper, and every other method then reads or writes one of four tables (servers,
 * settings, searches, editorfields) through that shared handle. Server rows are moved between the
 * table and Server objects by column position, so serverColumns and cursorToServer must stay in
 * the same order. Settings and searches are written as update-if-present, insert-otherwise. Editor
 * fields keep both their initial and their current value. Callers can group several writes into
 * one transaction with beginUpdate, succesfullUpdate and endUpdate.
 */
package si.calvovan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Database {
	private DatabaseHelper helper;
	/**
	 * Null until open() is called, and every query and write method uses it, so open() must come
	 * first.
	 */
	private SQLiteDatabase database;
	private static String serverTable = "servers";
	/**
	 * Order matters: cursorToServer reads these by index, so code is index 0 and hits is index 16,
	 * and getServerMap uses these names as its map keys.
	 */
	private static String[] serverColumns = { "code", "name", "host", "port", "user", "pass", "auto", "lock", "load", "sett", "locx", "locy", "locs",
			"draw", "pyrs", "find", "hits" };
	/**
	 * Only the key column is fetched when rows are just being counted.
	 */
	private static String[] serverCode = { "code" };
	private static String settingTable = "settings";
	private static String[] settingColumns = { "key", "value" };
	private static String searchTable = "searches";
	private static String[] searchColumns = { "text", "sort" };
	private static String editorFieldsTable = "editorfields";
	private static String[] editorFieldsColumns = { "name", "caption", "type", "lookup", "editable", "initial", "value" };

	public Database(Context context) {
		helper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	public void beginUpdate() {
		// Must be paired with endUpdate. Writes made in between are committed only if
		// succesfullUpdate was called before endUpdate; otherwise endUpdate rolls them back.
		database.beginTransaction();
	}

	public void succesfullUpdate() {
		database.setTransactionSuccessful();
	}

	public void endUpdate() {
		database.endTransaction();
	}

	public void close() {
		helper.close();
	}

	public void initServers() {
		ContentValues values = new ContentValues();
		values.put("load", "");
		// The update has no where clause, so load is cleared on every server row.
		database.update(serverTable, values, null, null);
	}

	/**
	 * Trailing entries missing from data fall back to empty strings or false, so even an empty
	 * array yields a complete row. auto and lock are true only for the exact string "1". The new
	 * row's id is returned zero-padded to eight digits, so id 42 gives "00000042".
	 */
	public String createServer(String[] data) {
		ContentValues values = new ContentValues();
		values.put("name", data.length > 0 ? data[0] : "");
		values.put("host", data.length > 1 ? data[1] : "");
		values.put("port", data.length > 2 ? data[2] : "");
		values.put("user", data.length > 3 ? data[3] : "");
		values.put("pass", data.length > 4 ? data[4] : "");
		values.put("auto", data.length > 5 ? "1".equals(data[5]) : false);
		values.put("lock", data.length > 6 ? "1".equals(data[6]) : false);
		values.put("load", "");
		values.put("sett", "");
		values.put("locx", 0);
		values.put("locy", 0);
		values.put("locs", 0);
		values.put("draw", "");
		values.put("pyrs", "");
		values.put("find", "");
		// New servers start with hits "10", the same default that the version 3 upgrade gives
		// older rows.
		values.put("hits", "10");
		long id = database.insert(serverTable, null, values);
		return String.format(Locale.getDefault(), "%08d", id);
	}

	public void updateServerDefinition(Server server) {
		ContentValues values = new ContentValues();
		values.put("name", server.name);
		values.put("host", server.host);
		values.put("port", server.port);
		values.put("user", server.user);
		values.put("pass", server.pass);
		values.put("auto", server.auto);
		values.put("lock", server.lock);
		// Changing a definition clears load and sett, so data stored for the earlier definition is
		// not kept.
		values.put("load", "");
		values.put("sett", "");
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void updateServerData(Server server, String sett) {
		// The object is updated first, so the caller's Server and the stored row hold the same
		// sett.
		server.sett = sett;
		ContentValues values = new ContentValues();
		values.put("load", server.load);
		values.put("sett", server.sett);
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void updateServerLocation(Server server) {
		ContentValues values = new ContentValues();
		values.put("locx", server.locx);
		values.put("locy", server.locy);
		values.put("locs", server.locs);
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void updateServerDraw(Server server) {
		ContentValues values = new ContentValues();
		values.put("draw", server.draw);
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void updateServerPyrs(Server server) {
		ContentValues values = new ContentValues();
		values.put("pyrs", server.pyrs);
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void updateServerFind(Server server) {
		ContentValues values = new ContentValues();
		values.put("find", server.find);
		// The findhits field is stored in the hits column.
		values.put("hits", server.findhits);
		database.update(serverTable, values, "code = " + server.code, null);
	}

	public void deleteServer(String code) {
		database.delete(serverTable, "code = " + code, null);
	}

	/**
	 * Counts rows by fetching only the code column. Returns 0 if no cursor comes back.
	 */
	public int getServerCount() {
		int count = 0;
		Cursor cursor = database.query(serverTable, serverCode, null, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns null when no row has that code.
	 */
	public Server getServer(String code) {
		Server server = null;
		Cursor cursor = database.query(serverTable, serverColumns, "code = " + code, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				server = cursorToServer(cursor, new Server());
			cursor.close();
		}
		return server;
	}

	public List<Server> getServers() {
		List<Server> servers = new ArrayList<>();
		Cursor cursor = database.query(serverTable, serverColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Server server = cursorToServer(cursor, new Server());
			servers.add(server);
			cursor.moveToNext();
		}
		cursor.close();
		// The comparison ignores case, so display names "beta" and "Alpha" sort as Alpha, then
		// beta.
		Collections.sort(servers, new Comparator<Server>() {
			@Override
			public int compare(Server svr1, Server svr2) {
				return svr1.getDisplayName().compareToIgnoreCase(svr2.getDisplayName());
			}
		});
		servers.add(0, new Server()); // empty entry ahead of the sorted servers
		// The list therefore has one more entry than there are rows, even when the table is empty.
		return servers;
	}

	private Server cursorToServer(Cursor cursor, Server server) {
		// Turns the integer key back into the eight-digit form that createServer returns.
		server.code = String.format("%08d", cursor.getLong(0));
		server.name = cursor.getString(1);
		server.host = cursor.getString(2);
		server.port = cursor.getString(3);
		server.user = cursor.getString(4);
		server.pass = cursor.getString(5);
		// Flags are stored as integers, and any nonzero value reads as true.
		server.auto = cursor.getLong(6) != 0L;
		server.lock = cursor.getLong(7) != 0L;
		server.load = cursor.getLong(8) != 0L;
		server.sett = cursor.getString(9);
		server.locx = cursor.getFloat(10);
		server.locy = cursor.getFloat(11);
		server.locs = cursor.getFloat(12);
		server.draw = cursor.getString(13);
		server.pyrs = cursor.getString(14);
		server.find = cursor.getString(15);
		server.findhits = cursor.getString(16);
		return server;
	}

	/**
	 * Returns every column except code, keyed by column name and read as a string. The map stays
	 * empty when no row matches.
	 */
	public Map<String, String> getServerMap(String code) {
		Map<String, String> server = new HashMap<String, String>();
		Cursor cursor = database.query(serverTable, serverColumns, "code = " + code, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String key = cursor.getColumnName(i);
					if (!key.equals("code")) {
						String value = cursor.getString(i);
						server.put(key, value);
					}
				}
			}
			cursor.close();
		}
		return server;
	}

	/**
	 * Returns deflt when the key has no row. Column 1 is value, following the order of
	 * settingColumns.
	 */
	public String getSetting(String key, String deflt) {
		String value = deflt;
		Cursor cursor;
		cursor = database.query(settingTable, settingColumns, "key = ?", new String[] { String.valueOf(key) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				value = cursor.getString(1);
			cursor.close();
		}
		return value;
	}

	/**
	 * Looks the key up first, then either updates the existing row or inserts a new one, so each
	 * key keeps a single row.
	 */
	public void setSetting(String key, String value) {
		boolean exists = false;
		Cursor cursor;
		cursor = database.query(settingTable, settingColumns, "key = ?", new String[] { String.valueOf(key) }, null, null, null);
		if (cursor != null) {
			exists = cursor.moveToFirst();
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("value", value);
		if (exists) {
			database.update(settingTable, values, "key = ?", new String[] { String.valueOf(key) });
		} else {
			// The key is set only for the insert; the update matches it through the where clause
			// instead.
			values.put("key", key);
			database.insert(settingTable, null, values);
		}
	}

	private boolean hasSearch(String text) {
		boolean exists = false;
		Cursor cursor;
		cursor = database.query(searchTable, searchColumns, "text = ?", new String[] { text }, null, null, null);
		if (cursor != null) {
			exists = cursor.moveToFirst();
			cursor.close();
		}
		return exists;
	}

	public void addSearch(String text) {
		// Empty text is ignored and never stored.
		if (!text.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("text", text);
			// Stored as seconds since the epoch. Adding an existing search again only refreshes
			// this value, which moves that search to the front of getSearches.
			values.put("sort", System.currentTimeMillis() / 1000L);
			if (hasSearch(text)) {
				database.update(searchTable, values, "text = ?", new String[] { text });
			} else {
				database.insert(searchTable, null, values);
			}
		}
	}

	public List<String> getSearches() {
		List<String> searches = new ArrayList<>();
		// Sorted newest first by sort. Only the text column is returned.
		Cursor cursor = database.query(searchTable, searchColumns, null, null, null, null, "sort desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String search = cursor.getString(0);
			searches.add(search);
			cursor.moveToNext();
		}
		cursor.close();
		return searches;
	}

	/**
	 * Both initial and value start as aValue. Later updateEditorfield calls change only value, so
	 * initial keeps the first value. name is the table's primary key, so a second insert with the
	 * same name does not add a row.
	 */
	public void appendEditorfield(String aName, String aCaption, int aType, String aLookup, boolean aEditable, String aValue) {
		ContentValues values = new ContentValues();
		values.put("name", aName);
		values.put("caption", aCaption);
		values.put("type", aType);
		values.put("lookup", aLookup);
		values.put("editable", aEditable ? 1 : 0);
		values.put("initial", aValue);
		values.put("value", aValue);
		database.insert(editorFieldsTable, null, values);
	}

	public void updateEditorfield(String aName, String aValue) {
		ContentValues values = new ContentValues();
		values.put("value", aValue);
		database.update(editorFieldsTable, values, "name = ?", new String[] { String.valueOf(aName) });
	}

	public void deleteEditorFields() {
		// Removes all editor field rows.
		database.delete(editorFieldsTable, null, null);
	}

	public EditorFields getEditorFields() {
		EditorFields efs = new EditorFields();
		Cursor cursor = database.query(editorFieldsTable, editorFieldsColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Columns are read in editorFieldsColumns order. editable is stored as 0 or 1 and read
			// back as a boolean.
			efs.addField(
					cursor.getString(0), // aName
					cursor.getString(1), // aCaption
					 cursor.getInt(2), 	 // aType
					cursor.getString(3), // aLookup
					cursor.getInt(4) != 0,// aEditable
					cursor.getString(5), // aInitial
					cursor.getString(6)); // aValue
			cursor.moveToNext();
		}
		cursor.close();
		return efs;
	}
}
