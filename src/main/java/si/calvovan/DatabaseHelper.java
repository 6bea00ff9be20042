/*
 * Creates and migrates the app's SQLite file "sdms.db" at schema version 3. On a new install,
 * onCreate builds all four tables in their current form. Older files are brought forward by
 * onUpgrade, which adds the server columns introduced since their version.
 */
package si.calvovan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		super(context, "sdms.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table servers (code integer primary key autoincrement, name text not null"
				+ ",host text not null,port text not null,user text not null,pass text not null"
				+ ",auto integer not null,lock integer not null,load integer not null,sett text not null"
				+ ",locx real not null,locy real not null,locs real not null,draw text not null,pyrs text not null"
				+ ",find text not null,hits text not null" + ");");
		db.execSQL("create table settings (key text not null primary key,value text not null);");
		db.execSQL("create table searches (text text not null primary key,sort integer not null);");
		db.execSQL("create table editorfields (name text not null primary key,caption text not null"
				+ ",type integer not null,lookup text not null,editable integer not null"
				+ ",initial text not null,value text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative: a version 1 file gets both pyrs and hits, while a version 2
		// file gets only hits. The defaults fill in existing rows, as the not null constraint
		// requires.
		if (oldVersion < 2) {
			db.execSQL("alter table servers add pyrs text not null default '';");
		}
		if (oldVersion < 3) {
			db.execSQL("alter table servers add hits text not null default '10';");
		}
	}

	/**
	 * Overriding this with no action keeps SQLiteOpenHelper from throwing when a newer database
	 * file is opened, and leaves that schema unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing
	}
}
