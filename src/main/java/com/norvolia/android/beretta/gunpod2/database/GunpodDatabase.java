/*
 * Wraps the app's SQLite store: it builds the schema from a bundled SQL script, reads and writes
 * users, sessions, events, GPS path points, media, user shotguns and linked devices, and supports
 * sync through a generic JSON export and an INSERT OR REPLACE import. No method issues a DELETE;
 * deletion stores the negated current Unix time in last_modified, most reads keep only rows with
 * last_modified>=0 (or >0), and sync reads compare it with a last sync time. New ids within a user
 * and session are one more than the current MAX of their column, and several ids also carry a
 * category or user number in bits 24 and up. Lookup tables are mirrored in memory caches that
 * loadCaches fills and swaps in through synchronized setters, and setShotgunDevice and
 * deleteUserShotgun also update the device caches.
 */
package com.norvolia.android.beretta.gunpod2.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;
import com.norvolia.android.beretta.gunpod2.MainApplication;

import androidx.collection.LongSparseArray;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GunpodDatabase extends SQLiteOpenHelper {

	/**
	 * Session types, built by loadCaches from session_types; this list, targets and the four
	 * ammunition lists are replaced whole by their setters rather than edited.
	 */
	private ArrayList<LocalizedKind> sessionTypes = new ArrayList<LocalizedKind>();
	private ArrayList<LocalizedEntry> targets = new ArrayList<LocalizedEntry>();
	private ArrayList<LocalizedLabel> ammunitionSizes = new ArrayList<LocalizedLabel>();
    private ArrayList<LocalizedRecord> ammunitionGauges = new ArrayList<LocalizedRecord>();
    private ArrayList<LocalizedChoice> ammunitionTypes = new ArrayList<LocalizedChoice>();
    private ArrayList<LocalizedOption> ammunitionLoads = new ArrayList<LocalizedOption>();
    /**
     * Categories from shotgun_categories; during loadCaches each entry's getValues() list also
     * collects the ids of the shotguns in that category.
     */
    private ArrayList<IdValues> shotgunCategories = new ArrayList<IdValues>();
    /**
     * Device id to device_guid for each live dinema_devices row; deleteUserShotgun removes entries
     * from it directly.
     */
    private LongSparseArray<String> deviceNames = new LongSparseArray<String>();
    /**
     * device_guid to the device's stored offset, filled from the same rows as deviceNames and
     * rebuilt with it.
     */
    private HashMap<String, Integer> deviceOffsets = new HashMap<String, Integer>();
    /**
     * Catalog shotgun id to its name; getUserShotgunNames and getDeletedShotgunNames read it to
     * put the catalog name before the user's own label.
     */
    private LongSparseArray<String> shotgunNames = new LongSparseArray<String>();
    /**
     * Shotgun id to gauge id to size id to true, one leaf per live shotgun_equipments row; a
     * missing level means that combination is not listed.
     */
    private LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>> shotgunEquipment = new LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>>();

	/**
	 * Passes straight to SQLiteOpenHelper; the file is opened, and onCreate or onUpgrade run, only
	 * on the first getReadableDatabase or getWritableDatabase call.
	 */
	public GunpodDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs when SQLiteOpenHelper finds no schema version in the file; the drops come first so the
	 * script below always starts without these tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS session_equipment;");
		db.execSQL("DROP TABLE IF EXISTS media;");
		db.execSQL("DROP TABLE IF EXISTS events;");
		db.execSQL("DROP TABLE IF EXISTS paths;");
		db.execSQL("DROP TABLE IF EXISTS sessions;");
		db.execSQL("DROP TABLE IF EXISTS targets;");
		db.execSQL("DROP TABLE IF EXISTS user_shotguns;");
		db.execSQL("DROP TABLE IF EXISTS shotgun_sizes;");
		db.execSQL("DROP TABLE IF EXISTS shotgun_gauges;");
		db.execSQL("DROP TABLE IF EXISTS shotguns;");
		db.execSQL("DROP TABLE IF EXISTS shotgun_categories;");
		db.execSQL("DROP TABLE IF EXISTS session_types;");
		db.execSQL("DROP TABLE IF EXISTS dinema_devices;");
		db.execSQL("DROP TABLE IF EXISTS ammunition_types;");
		db.execSQL("DROP TABLE IF EXISTS ammunition_sizes;");
		db.execSQL("DROP TABLE IF EXISTS ammunition_loads;");
		db.execSQL("DROP TABLE IF EXISTS ammunition_gauges;");
		db.execSQL("DROP TABLE IF EXISTS users;");
		try {
			// Lines are appended with no separator, so statements may span lines; the text is only
			// ever split at semicolons.
			InputStream is = MainApplication.getInstance().getAssets().open("sql/gunpod2.sql");
			DataInputStream in = new DataInputStream(is);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			// Splitting on ';' gives one statement per piece, because execSQL runs a single
			// statement at a time.
			String[] lines = builder.toString().split(";");
			for (int i = 0; i < lines.length; i++) {
				// Each statement runs on its own: a failing one is printed and skipped and the
				// rest still run, so onCreate completes even if some tables were not created.
				try {
					db.execSQL(lines[i]);
				}
				catch (Throwable t) { t.printStackTrace(); }
			}
		} catch (IOException ie) {
			// If the asset cannot be opened or read, onCreate returns normally with only the drops
			// applied.
			ie.printStackTrace();
		}
	}

	/**
	 * A version increase leaves the stored schema as it is, while SQLiteOpenHelper still records
	 * the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a new user with last_modified in Unix seconds. Returns the new row id, -1 when SQLite
	 * rejects the row, or 0 when an exception is thrown, so only values above 0 mean a row was
	 * added.
	 */
	public long insertUser(String username, String uuid, String pwd_md5) {
		long ret = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("uuid", uuid);
			values.put("username", username);
			values.put("pwd_md5", pwd_md5);
			values.put("last_modified", System.currentTimeMillis() / 1000);
			ret = getWritableDatabase().insert("users", null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Looks up a user by exact username and password-hash match; returns the first matching
     * id_user, or 0 when nothing matches or the query throws.
     */
    public long findUserId(String username, String pwd_md5) {
        long ret = 0;
        try {
            Cursor c = getReadableDatabase().query("users", new String[] {"id_user"}, "username=? AND pwd_md5=?", new String[] { username, pwd_md5 }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) ret = c.getLong(0);
                c.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

	/**
	 * Returns uuid, username and pwd_md5 for the row, or null when the id has no row or the query
	 * fails; the id is concatenated into the where text rather than bound.
	 */
	public HashMap<String, String> getUserInfo(long id_user) {
		HashMap<String, String> ret = null;
		try {
			Cursor c = getReadableDatabase().query("users", new String[] {"uuid", "username", "pwd_md5"}, "id_user=" + id_user, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					ret = new HashMap<String, String>();
					ret.put("uuid", c.getString(0));
					ret.put("username", c.getString(1));
					ret.put("pwd_md5", c.getString(2));
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Exports every column of the matching rows as JSON objects, one per row; where is raw SQL
	 * text and null means all rows. Text, integer and real values become string, long and double;
	 * NULL and blob columns are left out of the object, so a key can be absent. On an error the
	 * rows collected so far are returned, possibly none.
	 */
	public JSONArray queryTableAsJson(String tableName, String where) {
		JSONArray ret = new JSONArray();
		try {
			Cursor c = getReadableDatabase().query(tableName, new String[] {"*"}, where, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						JSONObject o = new JSONObject();
						for (int i = 0; i < c.getColumnCount(); i++) {
							String name = c.getColumnName(i);
							int type = c.getType(i);
							switch(type) {
								case Cursor.FIELD_TYPE_STRING : o.put(name, c.getString(i)); break;
								case Cursor.FIELD_TYPE_INTEGER : o.put(name, c.getLong(i)); break;
								case Cursor.FIELD_TYPE_FLOAT : o.put(name, c.getDouble(i)); break;
							}
						}
						ret.put(o);
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes one JSON object into a table as INSERT OR REPLACE, returning true on success and
	 * false on any exception. Example: table name Sessions, source
	 * {"id_user":9,"title":"A","notes":null} and id_user 4, with the table stored as sessions,
	 * build INSERT OR REPLACE INTO "sessions" ("id_user","title","notes") VALUES (4,?,NULL) with
	 * the single argument "A".
	 */
	public boolean replaceFromJson(String tableName, JSONObject source, long id_user) {
		// These three keys are removed from the caller's own JSONObject before the column check,
		// so they are neither checked against the table nor written.
		if (tableName.equals("sessions") || tableName.equals("events")) {
			if (source.has("standstill")) {
				source.remove("standstill");
			}
			if (source.has("standstillsession")) {
				source.remove("standstillsession");
			}
			if (source.has("caloriesburned")) {
				source.remove("caloriesburned");
			}
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The table name is matched case-insensitively against sqlite_master and the stored
			// spelling is used in the SQL, so only an existing table can be named; an unknown one
			// throws and the method returns false.
			String table = findTableName(db, tableName);
			if (table == null) {
				throw new IllegalArgumentException("Unknown table: " + tableName);
			}
			// Column names come back lower-cased, so keys are checked case-insensitively; an
			// unknown key aborts the whole write before any SQL runs.
			Set<String> columns = tableColumns(db, table);
			StringBuilder fields = new StringBuilder("INSERT OR REPLACE INTO \"" + table + "\" (");
			StringBuilder values = new StringBuilder(" VALUES (");
			ArrayList<Object> args = new ArrayList<Object>();
			boolean first = true;
			// Column names and their placeholders are appended in the same pass, which keeps each
			// column aligned with its value whatever order keys() yields.
			for (Iterator<?> i = source.keys(); i.hasNext(); ) {
				String key = i.next().toString();
				
				// A username key is dropped without being checked against the columns.
				if(!"username".equalsIgnoreCase(key)) {
					if (!columns.contains(key.toLowerCase(Locale.US))) {
						throw new IllegalArgumentException("Unknown column: " + key);
					}
					if (first) first = false; else { fields.append(","); values.append(","); }
					fields.append("\"").append(key).append("\"");
					// id_user always takes the method argument, written as a number, so the id in
					// the JSON is ignored; the column appears only if the JSON had the key.
					if ("id_user".equalsIgnoreCase(key)) values.append(id_user);
					else {
						// JSON null becomes a literal NULL; every other value, numbers included,
						// is bound as its toString() text and left to the column's type affinity
						// to convert.
						if (source.isNull(key)) values.append("NULL");
						else {
							values.append("?");
							args.add(source.get(key).toString());
						}
					}
				}
			}
	
			values.append(")");
			fields.append(")");

			fields.append(values);
			// With only a username key there are no columns, the statement does not parse and the
			// exception path returns false.
			db.execSQL(fields.toString(), args.toArray());
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the stored name of the table matching tableName ignoring case, or null when there is
	 * none.
	 */
	private String findTableName(SQLiteDatabase db, String tableName) {
		String name = null;
		Cursor c = db.query("sqlite_master", new String[] {"name"}, "type='table' AND name=? COLLATE NOCASE", new String[] { tableName }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) name = c.getString(0);
			c.close();
		}
		return name;
	}

	/**
	 * Column names come from a query limited to zero rows, so no data is fetched; they are
	 * lower-cased with Locale.US so the check does not depend on the device locale.
	 */
	private Set<String> tableColumns(SQLiteDatabase db, String table) {
		Set<String> columns = new HashSet<String>();
		Cursor c = db.query("\"" + table + "\"", null, null, null, null, null, null, "0");
		if (c != null) {
			for (String column : c.getColumnNames()) {
				columns.add(column.toLowerCase(Locale.US));
			}
			c.close();
		}
		return columns;
	}

	/**
	 * Rebuilds every lookup cache from the database, keeping only rows with last_modified>=0. Each
	 * block builds a fresh collection and its finally installs it even if the query failed
	 * partway, so after a failure that cache holds whatever rows were read, possibly none. The
	 * shotgun block must stay after the category block, because it appends shotgun ids to the
	 * category list installed just before it.
	 */
	public void loadCaches() {
		// Load session types cache
		ArrayList<LocalizedKind> newSessionTypes = new ArrayList<LocalizedKind>();
		try {
			Cursor c = getReadableDatabase().query("session_types", new String[] {"id_session_type", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// A NULL name column gives an entry with a null JSON object; text that is
						// not valid JSON throws and ends this block early.
						newSessionTypes.add(new LocalizedKind(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setSessionTypes(newSessionTypes);
		}
		
		// Load target cache
		ArrayList<LocalizedEntry> newTargets = new ArrayList<LocalizedEntry>();
		try {
			Cursor c = getReadableDatabase().query("targets", new String[] {"id_target", "user_defined", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// user_defined is stored as an integer and read as true for any non-zero
						// value.
						newTargets.add(new LocalizedEntry(c.getInt(0), c.getInt(1) != 0, c.isNull(2) ? null : new JSONObject(c.getString(2))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setTargets(newTargets);
		}

		// Load ammunition type cache
		ArrayList<LocalizedChoice> newTypes = new ArrayList<LocalizedChoice>();
		try {
			Cursor c = getReadableDatabase().query("ammunition_types", new String[] {"id_ammunition_type", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newTypes.add(new LocalizedChoice(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setAmmunitionTypes(newTypes);
		}

		// Load ammunition size cache
		ArrayList<LocalizedLabel> newSizes = new ArrayList<LocalizedLabel>();
		try {
			Cursor c = getReadableDatabase().query("ammunition_sizes", new String[] {"id_ammunition_size", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newSizes.add(new LocalizedLabel(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setAmmunitionSizes(newSizes);
		}

		// Load ammunition load cache
		ArrayList<LocalizedOption> newLoads = new ArrayList<LocalizedOption>();
		try {
			Cursor c = getReadableDatabase().query("ammunition_loads", new String[] {"id_ammunition_load", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newLoads.add(new LocalizedOption(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setAmmunitionLoads(newLoads);
		}

		// Load ammunition gauge cache
		ArrayList<LocalizedRecord> newGauges = new ArrayList<LocalizedRecord>();
		try {
			Cursor c = getReadableDatabase().query("ammunition_gauges", new String[] {"id_ammunition_gauge", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newGauges.add(new LocalizedRecord(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setAmmunitionGauges(newGauges);
		}

		// Load shotgun equipment cache
		LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>> newShotgunEquipment = new LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>>();
		try {
			// Rows are folded into nested maps. Example: rows (5,2,7) and (5,2,8) give one gauge
			// map under shotgun 5 whose size map holds 7 and 8.
			Cursor c = getReadableDatabase().query("shotgun_equipments", new String[] {"id_shotgun", "id_gauge", "id_size"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long id_shotgun = c.getLong(0);
						long id_gauge = c.getLong(1);
						long id_size = c.getLong(2);
						// Inner maps are created on first use, so later rows for the same shotgun
						// or gauge add to them.
						LongSparseArray<LongSparseArray<Boolean>> gauges = newShotgunEquipment.get(id_shotgun);
						if (gauges == null) {
							gauges = new LongSparseArray<LongSparseArray<Boolean>>();
							newShotgunEquipment.put(id_shotgun, gauges);
						}
						LongSparseArray<Boolean> sizes = gauges.get(id_gauge);
						if (sizes == null) {
							sizes = new LongSparseArray<Boolean>();
							gauges.put(id_gauge, sizes);
						}
						sizes.put(id_size, true);
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setShotgunEquipment(newShotgunEquipment);
		}

		// Load shotgun category cache
		ArrayList<IdValues> newShotgunCategories = new ArrayList<IdValues>();
		try {
			Cursor c = getReadableDatabase().query("shotgun_categories", new String[] {"id_category", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newShotgunCategories.add(new IdValues(c.getInt(0), c.isNull(1) ? null : new JSONObject(c.getString(1))));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setShotgunCategories(newShotgunCategories);
		}

		// Load devices cache
		LongSparseArray<String> newDeviceNames = new LongSparseArray<String>();
		HashMap<String, Integer> newDeviceOffsets = new HashMap<String, Integer>();
		try {
			// Each live device row feeds both maps, id to guid and guid to offset;
			// setShotgunDevice repeats this query to rebuild them.
			Cursor c = getReadableDatabase().query("dinema_devices", new String[] {"id_device", "device_guid", "offset"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newDeviceNames.put(c.getLong(0), c.getString(1));
						newDeviceOffsets.put(c.getString(1), c.getInt(2));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setDeviceNames(newDeviceNames);
			setDeviceOffsets(newDeviceOffsets);
		}

		// Load shotgun name cache
		LongSparseArray<String> newShotgunNames = new LongSparseArray<String>();
		try {
			// Shotgun names and category membership are filled from the same rows.
			Cursor c = getReadableDatabase().query("shotguns", new String[] {"id_shotgun", "id_shotgun_category", "name"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						int id_category = c.getInt(1);
						long id_shotgun = c.getLong(0);
						newShotgunNames.put(id_shotgun, c.getString(2));
						// The linear search uses the category list installed above; a shotgun
						// whose category id is not in that list gets a name but joins no category.
						for (int i = 0; i < shotgunCategories.size(); i++) {
							if (shotgunCategories.get(i).getId() == id_category) {
								getShotgunCategories().get(i).getValues().add(new Long(id_shotgun));
								break;
							}
						}
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setShotgunNames(newShotgunNames);
		}
	}
	
	/**
	 * Maps each live media id of one event to its mime_type, media_url (null when cleared) and
	 * name, in id_media order; the cursor starts before the first row, so moveToNext visits every
	 * row.
	 */
	public LongSparseArray<HashMap<String, String>> getEventMedia(long id_user, long id_session, long id_event) {
		LongSparseArray<HashMap<String, String>> ret = new LongSparseArray<HashMap<String, String>>();
		String[] fields = {"id_media AS _id", "mime_type", "media_url", "name"};
		Cursor c = getReadableDatabase().query("media", fields, "id_user=? AND id_session=? AND id_event=? AND last_modified>=0", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }, null, null, "id_media");
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String mimetype = c.getString(1);
				String url = c.isNull(2) ? null : c.getString(2);
				String name = c.getString(3);
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("mime_type", mimetype);
				info.put("media_url", url);
				info.put("name", name);
				ret.put(id, info);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Appends a GPS point to the session's track with id_path one above the session's current
	 * maximum. last_modified records when the point was written, which closeOpenSessions later
	 * reads as the session's last activity. Returns true when insert gives a positive row id.
	 */
	boolean insertPath(long id_user, long id_session, double longitude, double latitude) {
		ContentValues values = new ContentValues();
		long last_modified = System.currentTimeMillis() / 1000;
		// MAX over an empty track is NULL, which getLong reads as 0 here, so the first point gets
		// id 1.
		Cursor c = getReadableDatabase().query("paths", new String[] { "MAX(id_path)" }, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null, null);
		long id_path = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				id_path = c.getLong(0);
			}
			c.close();
		}
		id_path++;
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		values.put("id_path", id_path);
		values.put("last_modified", last_modified);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		return getWritableDatabase().insert("paths", null, values) > 0;
	}

	/**
	 * Creates an event holding one media item, then that media row. Returns the new event id, or 0
	 * if either insert fails; when only the media insert fails, the event row stays with
	 * media_count 1. The session's last_modified is not changed here.
	 */
	public long insertMediaEvent(long id_user, long id_session, Uri uri, String mimeType) {
		long timestamp = System.currentTimeMillis() / 1000;
		long id_event = lastEventId(id_user, id_session) + 1;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		values.put("id_event", id_event);
		values.put("media_count", 1);
		values.put("timestamp", timestamp);
		values.put("last_modified", timestamp);
		// gmt is the local zone's offset at that instant in whole hours, cut toward zero by
		// integer division: an offset of +5:30 is 19,800,000 ms, then 19,800 s, then 5.
		values.put("gmt", TimeZone.getDefault().getOffset(timestamp * 1000) / 1000 / 3600);
		long result = getWritableDatabase().insert("events", null, values);
		long ret = 0;
		if (result >= 0) {
			values.clear();
			values.put("id_user", id_user);
			values.put("id_session", id_session);
			values.put("id_event", id_event);
			// The first media of a new event is numbered 0; addMedia numbers further items from
			// lastMediaId + 1.
			values.put("id_media", 0);
			values.put("mime_type", mimeType);
			values.put("media_url", uri.toString());
			// The random UUID is the media's name, which updateMediaUrl later uses to find the
			// row.
			values.put("name", UUID.randomUUID().toString());
			values.put("last_modified", timestamp);
			if (getWritableDatabase().insert("media", null, values) >= 0) {
				ret = id_event;
			}
		}
		return ret;
	}
	
	/**
	 * Sets or clears the notes of one event and, if a row changed, bumps the session's
	 * last_modified too; returns false when no event matched.
	 */
	public boolean updateEventNotes(long id_user, long id_session, long id_event, String notes) {
		long last_modified = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		if (notes == null) {
			values.putNull("notes");
		}
		else {
			values.put("notes", notes);
		}
		values.put("last_modified", last_modified);
		boolean ret = getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }) > 0;
		if (ret) {
			touchSession(id_user, id_session);
		}
		return ret;
	}
	
	/**
	 * Adds a notes-only event numbered after the session's last event. The computed id is returned
	 * even when the insert fails; only the session touch depends on success.
	 */
	public long insertEventWithNotes(long id_user, long id_session, String notes) {
		long timestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		long id_event = lastEventId(id_user, id_session) + 1;
		values.put("id_event", id_event);
		values.put("last_modified", timestamp);
		values.put("timestamp", timestamp);
		values.put("gmt", TimeZone.getDefault().getOffset(timestamp * 1000) / 1000 / 3600);
		if (notes != null) {
			values.put("notes", notes);
		}
		else {
			values.putNull("notes");
		}
		long result = getWritableDatabase().insert("events", null, values);
		if (result >= 0) {
			touchSession(id_user, id_session);
		}
		return id_event;
	}
	
	/**
	 * Creates a user shotgun whose id carries the category in bits 24 and up and a per-category
	 * running number below. Example: category 2 gives mask 33554432; if the user's highest id in
	 * that category is 33554435, the new id is 33554436, and with no rows MAX is NULL, read as 0,
	 * so the first id is 33554433. A gauge or size of 0 is stored as NULL; returns 0 if the insert
	 * fails.
	 */
	public long insertUserShotgun(long id_user, long id_shotgun_category, int id_shotgun, String name, int id_gauge, int id_size) {
		long id_user_shotgun = 0;
		long category_mask = id_shotgun_category << 24;
		// The filter compares the id shifted down by 24 with the category, so only ids of this
		// category feed MAX; both numbers are concatenated into the SQL text.
		Cursor c = getReadableDatabase().query("user_shotguns", new String[] { "MAX(id_user_shotgun)" }, "(id_user=" + id_user + ") AND (id_user_shotgun >> 24 = " + id_shotgun_category + ")", null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id_user_shotgun = c.getLong(0);
			}
			c.close();
		}
		id_user_shotgun++;
		id_user_shotgun |= category_mask;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_user_shotgun", id_user_shotgun);
		values.put("id_shotgun", id_shotgun);
		// A null name is stored as an empty string.
		values.put("name", name == null ? "" : name);
		values.put("last_modified", System.currentTimeMillis() / 1000);
		if (id_gauge == 0) values.putNull("id_gauge"); else values.put("id_gauge", id_gauge);
		if (id_size == 0) values.putNull("id_size"); else values.put("id_size", id_size);
		long result = getWritableDatabase().insert("user_shotguns", null, values);
		return result <= 0 ? 0 : id_user_shotgun;
	}
	
	/**
	 * Overwrites the shotgun, gauge, size and name of one user shotgun and bumps last_modified.
	 * Unlike insertUserShotgun, a gauge or size of 0 is stored as 0 rather than NULL, and a null
	 * name is stored as NULL.
	 */
	public boolean updateUserShotgun(long id_user, long id_user_shotgun, long id_shotgun, String name, long id_gauge, long id_size) {
		ContentValues values = new ContentValues();
		values.put("last_modified", System.currentTimeMillis() / 1000);
		values.put("id_shotgun", id_shotgun);
		values.put("id_gauge", id_gauge);
		values.put("id_size", id_size);
		values.put("name", name);
		return getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) }) > 0;
	}

	/**
	 * Soft-deletes a user shotgun and, if it is linked to a device, that device too, stamping both
	 * with the same negated time. The device id is read before the update. Returns true only when
	 * the linked device row was also marked; a shotgun without a device is still marked, but the
	 * result is false.
	 */
	public boolean deleteUserShotgun(long id_user, long id_user_shotgun) {
		// Mark user shotgun as deleted
		ContentValues values = new ContentValues();
		values.put("last_modified", -(System.currentTimeMillis() / 1000));
		long id_device = -1;
		// id_device stays -1 when no row matches and a NULL link reads as 0; both skip the device
		// branch.
		Cursor c = getReadableDatabase().query("user_shotguns", new String[] { "id_dinema_device" }, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id_device = c.getLong(0);
			}
			c.close();
		}
		if (getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) }) > 0 && id_device > 0) {
			// Mark linked device as erased
			// Remove entry from device offset map
			c = getReadableDatabase().query("dinema_devices", new String[] { "device_guid" }, "id_device=? ", new String[] { String.valueOf(id_device) }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					deviceOffsets.remove(c.getString(0));
				}
				c.close();
			}
			deviceNames.remove(id_device);
			// The same negative last_modified as the shotgun, so both rows drop out of every query
			// that requires last_modified>=0.
			return getWritableDatabase().update("dinema_devices", values, "id_device=?", new String[] { String.valueOf(id_device) }) <= 0 ? false : true;
		}
		return false;
	}

	/**
	 * Links a user shotgun to the device with this guid, or unlinks it when guid is null. A known
	 * live device is first detached from the user's other shotguns, so afterwards it is linked
	 * only to this one among them. An unknown guid is registered as a new device. The device
	 * caches are then rebuilt from the table, and the method returns true on every path.
	 */
	public boolean setShotgunDevice(long id_user, long id_user_shotgun, String device_guid, int offset) {
		long timestamp = System.currentTimeMillis() / 1000;
		if (device_guid == null) {
			// Unlink the shotgun from its device
			ContentValues values = new ContentValues();
			values.putNull("id_dinema_device");
			values.put("last_modified", timestamp);
			getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) });
		}
		else {
			long id_device = 0;
			boolean found = false;
			// Only live device rows count as known, so a guid whose row was soft-deleted is
			// registered again under a new id.
			Cursor c = getReadableDatabase().query("dinema_devices", new String[] { "id_device" }, "device_guid=? AND last_modified>=0", new String[] { device_guid }, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					id_device = c.getLong(0);
					found = true;
				}
				c.close();
			}
			if (found) {
				// Detach the known device from other shotguns, then link it to this one
				ContentValues values = new ContentValues();
				values.putNull("id_dinema_device");
				values.put("last_modified", timestamp);
				getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_dinema_device=?", new String[] { String.valueOf(id_user), String.valueOf(id_device) });
				// The same values object is reused: the NULL link is swapped for the device id
				// while last_modified keeps the same time.
				values.remove("id_dinema_device");
				values.put("id_dinema_device", id_device);
				getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) });
			}
			else {
				// Register a new device, numbered within the user's id range
				long user_mask = id_user << 24;
				ContentValues values = new ContentValues();
				// New device ids carry the user id in bits 24 and up, so MAX is taken only over
				// ids already in that user's range.
				c = getReadableDatabase().query("dinema_devices", new String[] { "MAX(id_device)" }, "id_device >> 24 = " + id_user, null, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						id_device = c.getLong(0);
					}
					c.close();
				}
				// Addition binds tighter than |, so this is (max + 1) | mask. Example: user 3
				// gives mask 50331648; with no devices MAX reads as 0 and the id is 50331649, and
				// the next one is 50331650.
				id_device = id_device + 1 | user_mask;
				values.put("id_device", id_device);
				values.put("device_guid", device_guid);
				values.put("offset", offset);
				values.put("last_modified", timestamp);
				// The shotgun is linked only when the device insert returns a positive row id;
				// offset is stored only for a new device, and a known device keeps its stored
				// offset.
				if (getWritableDatabase().insert("dinema_devices", null, values) > 0) {
					values.clear();
					values.put("id_dinema_device", id_device);
					values.put("last_modified", timestamp);
					getWritableDatabase().update("user_shotguns", values, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) });
				}
			}
		}
		// Reload devices cache
		LongSparseArray<String> newDeviceNames = new LongSparseArray<String>();
		// Rebuilds both device caches so they match the link changes above; the unlink path runs
		// it too.
		HashMap<String, Integer> newDeviceOffsets = new HashMap<String, Integer>();
		try {
			Cursor c = getReadableDatabase().query("dinema_devices", new String[] {"id_device", "device_guid", "offset"}, "last_modified>=0", null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						newDeviceNames.put(c.getLong(0), c.getString(1));
						newDeviceOffsets.put(c.getString(1), c.getInt(2));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			setDeviceNames(newDeviceNames);
			setDeviceOffsets(newDeviceOffsets);
		}
		return true;
	}

	/**
	 * Returns id_shotgun and name, plus id_dinema_device, id_gauge and id_size only when they are
	 * not NULL, so a missing key means NULL; an unknown shotgun gives an empty map, and deleted
	 * rows are returned too.
	 */
	public Map<String, Object> getUserShotgunDetails(long id_user, long id_user_shotgun) {
		Map<String, Object> result = new HashMap<String, Object>();
		Cursor c = getReadableDatabase().query("user_shotguns", new String[] { "id_shotgun", "id_dinema_device", "id_gauge", "id_size", "name" }, "id_user=? AND id_user_shotgun=?", new String[] { String.valueOf(id_user), String.valueOf(id_user_shotgun) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result.put("id_shotgun", c.getLong(0));
				if (!c.isNull(1)) {
					result.put("id_dinema_device", c.getLong(1));
				}
				if (!c.isNull(2)) {
					result.put("id_gauge", c.getLong(2));
				}
				if (!c.isNull(3)) {
					result.put("id_size", c.getLong(3));
				}
				result.put("name", c.getString(4));
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Names of the user's soft-deleted shotguns, keyed by id_user_shotgun and built the same way
	 * as in getUserShotgunNames.
	 */
	public LongSparseArray<String> getDeletedShotgunNames(long id_user) {
		LongSparseArray<String> result = new LongSparseArray<String>();
		String[] fields = {"id_user_shotgun", "id_shotgun", "name"};
		Cursor c = getReadableDatabase().query("user_shotguns", fields, "id_user=? AND last_modified<0", new String[] { String.valueOf(id_user) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long id_user_shotgun = c.getLong(0);
					long id_shotgun = c.getLong(1);
					String name = getShotgunNames().get(id_shotgun, null);
					String descr = c.isNull(2) ? "" : c.getString(2);
					if (name == null) {
						name = descr;
					}
					else if (descr.length() != 0) {
						name += "/" + descr;
					}
					result.put(id_user_shotgun, name);
				} while(c.moveToNext());
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Builds display names keyed by id_user_shotgun: the catalog name from the shotgunNames cache,
	 * then "/" and the user's label when the label is not empty. Example: catalog name Model and
	 * label Field give Model/Field; with no catalog entry the label alone is used, possibly an
	 * empty string. includeDeleted also returns soft-deleted rows.
	 */
	public LongSparseArray<String> getUserShotgunNames(long id_user, boolean includeDeleted) {
		LongSparseArray<String> result = new LongSparseArray<String>();
		String[] fields = {"id_user_shotgun", "id_shotgun", "name"};
		Cursor c = getReadableDatabase().query("user_shotguns", fields, includeDeleted ? "id_user=?" : "id_user=? AND last_modified>=0", new String[] { String.valueOf(id_user) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long id_user_shotgun = c.getLong(0);
					long id_shotgun = c.getLong(1);
					// Reads the cache filled by loadCaches; before that has run, every name falls
					// back to the label.
					String name = getShotgunNames().get(id_shotgun, null);
					String descr = c.isNull(2) ? "" : c.getString(2);
					if (name == null) {
						name = descr;
					}
					else if (descr.length() != 0) {
						name += "/" + descr;
					}
					result.put(id_user_shotgun, name);
				} while(c.moveToNext());
			}
			c.close();
		}
		return result;
	}

	/**
	 * Maps each live user shotgun that has a device link to that device id; unlinked shotguns are
	 * left out.
	 */
	public LongSparseArray<Long> getShotgunDeviceIds(long id_user) {
		LongSparseArray<Long> ret = new LongSparseArray<Long>();
		String[] fields = {"id_user_shotgun", "id_dinema_device"};
		Cursor c = getReadableDatabase().query("user_shotguns", fields, "id_user=? AND last_modified>=0", new String[] { String.valueOf(id_user) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					if (!c.isNull(1)) {
						ret.put(c.getLong(0), c.getLong(1));
					}
				} while(c.moveToNext());
			}
			c.close();
		}
		return ret;
	}

	/**
	 * The session-type category sits in bits 24 and up and a running number below it, as in
	 * insertUserShotgun. The category is bound as text and cast to an integer for the comparison.
	 * Returns 0 when the insert fails.
	 */
	public long insertSession(long id_user, long id_session_type_category, int id_session_type, String title, String notes) {
		long id_session = 0;
		long session_type_category_mask = id_session_type_category << 24;
		long timestamp = System.currentTimeMillis() / 1000;
		Cursor c = getReadableDatabase().query("sessions", new String[] { "MAX(id_session)" }, "id_user=? AND (id_session >> 24 = CAST(? AS INTEGER))", new String[] { String.valueOf(id_user), String.valueOf(id_session_type_category) }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id_session = c.getLong(0);
			}
			c.close();
		}
		// Example: category 1 gives mask 16777216; the first session is 16777217, and with
		// sessions up to 16777218 the next is 16777219.
		id_session++;
		id_session |= session_type_category_mask;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		values.put("start_time", timestamp);
		values.put("last_modified", timestamp);
		values.put("id_session_type", id_session_type);
		values.put("gmt", (long) (TimeZone.getDefault().getOffset(timestamp * 1000) / 1000 / 3600));
		if (title != null) {
			values.put("title", title);
		}
		if (notes != null) {
			values.put("notes", notes);
		}
		return getWritableDatabase().insert("sessions", null, values) < 0 ? 0 : id_session;
	}
	
	/**
	 * Records the shotgun and ammunition used in a session under a new id_equipment. The running
	 * number continues from the highest id_equipment in the whole session, whatever its category
	 * bits, and the category is then ORed into bits 24 and up. Example: category 2 in an empty
	 * session gives 33554433, and the next category-2 entry gives 33554434. Returns 0 if the
	 * insert fails.
	 */
	public long insertSessionEquipment(long id_user, long id_session, long id_shotgun_category, DeviceSession equipment) {
		long id_equipment = 0;
		long category_mask = id_shotgun_category << 24;
		long timestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		Cursor c = getReadableDatabase().query("session_equipment", new String[] { "MAX(id_equipment)" }, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id_equipment = c.getLong(0);
			}
			c.close();
		}
		id_equipment++;
		id_equipment |= category_mask;
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		values.put("id_equipment", id_equipment);
		values.put("last_modified", timestamp);
		values.put("id_user_shotgun", equipment.getUserShotgunId());
		values.put("id_ammunition_gauge", equipment.getAmmunitionGauge());
		values.put("id_ammunition_size", equipment.getAmmunitionSize());
		values.put("id_ammunition_type", equipment.getAmmunitionType());
		values.put("id_ammunition_load", equipment.getAmmunitionLoad());
		long result = getWritableDatabase().insert("session_equipment", null, values);
		return result < 0 ? 0 : id_equipment;
	}
	
	/**
	 * Adds a shot event for the given equipment. id_event and absolute_shot both continue from the
	 * session's maxima over all rows, deleted ones included, so numbers are not reused after a
	 * soft delete. On success the session totals are recounted; the event id is returned even if
	 * the insert fails.
	 */
	public long insertEvent(long id_user, long id_session, long id_equipment) {
		long timestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		long event_id = lastEventId(id_user, id_session) + 1;
		values.put("id_event", event_id);
		values.put("id_equipment", id_equipment);
		long shot_no = lastAbsoluteShot(id_user, id_session);
		values.put("absolute_shot", ++shot_no);
		values.put("last_modified", timestamp);
		values.put("timestamp", timestamp);
		values.put("gmt", TimeZone.getDefault().getOffset(timestamp * 1000) / 1000 / 3600);
		long result = getWritableDatabase().insert("events", null, values);
		if (result >= 0) {
            updateSessionTotals(id_user, id_session);
		}
		return event_id;
	}
	
	/**
	 * Like insertEvent, but also stores the device's own shot counter and the shot energy; here
	 * the totals are recounted only when insert returns a positive row id.
	 */
	public long insertDeviceShot(long id_user, long id_session, long id_equipment, int device_shot, int shot_energy) {
		long timestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session", id_session);
		long event_id = lastEventId(id_user, id_session) + 1;
		values.put("id_event", event_id);
		values.put("id_equipment", id_equipment);
		long shot_no = lastAbsoluteShot(id_user, id_session);
		values.put("absolute_shot", ++shot_no);
		values.put("last_modified", timestamp);
		values.put("device_shot", device_shot);
		values.put("shot_energy", shot_energy);
		values.put("timestamp", timestamp);
		values.put("gmt", TimeZone.getDefault().getOffset(timestamp * 1000) / 1000 / 3600);
		long result = getWritableDatabase().insert("events", null, values);
		if (result > 0) {
            updateSessionTotals(id_user, id_session);
		}
		return event_id;
	}
	
	/**
	 * Bumps the session's last_modified to now without changing anything else; true when the
	 * session row exists.
	 */
	boolean touchSession(long id_user, long id_session) {
		ContentValues values = new ContentValues();
		values.put("last_modified", System.currentTimeMillis() / 1000);
		return getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }) > 0;
	}
	
	/**
	 * Recounts total_shots as live events with a non-null absolute_shot and successful_shots as
	 * those that also have hit_target=1, then stores both with a fresh last_modified. Example:
	 * three live shot events, two of them hits, plus one soft-deleted event give 3 and 2.
	 */
	private boolean updateSessionTotals(long id_user, long id_session) {
		long current_timestamp = System.currentTimeMillis() / 1000;
		Cursor c = getReadableDatabase().query("events", new String[] { "COUNT(absolute_shot)" }, "(absolute_shot NOT NULL AND id_user=? AND id_session=? AND last_modified>=0)", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null);
		long total_shots = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				total_shots = c.getLong(0);
			}
			c.close();
		}
		c = getReadableDatabase().query("events", new String[] { "COUNT(absolute_shot)" }, "(absolute_shot NOT NULL AND hit_target=1 AND id_user=? AND id_session=? AND last_modified>=0)", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null);
		long hit_shots = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				hit_shots = c.getLong(0);
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("total_shots", total_shots);
		values.put("successful_shots", hit_shots);
		values.put("last_modified", current_timestamp);
		return getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }) > 0;
	}

	/**
	 * Counts the user's live events that have a shot number, across all sessions; no session
	 * filter is applied.
	 */
	public int countShots(long id_user) {
		Cursor c = getReadableDatabase().query("events", new String[] { "COUNT(absolute_shot)" }, "id_user=? AND absolute_shot NOT NULL AND last_modified>=0", new String[] { String.valueOf(id_user) }, null, null, null);
		int ret = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Highest id_event in the session, deleted rows included, or 0 when there are none; callers
	 * add 1 to get the next id.
	 */
	private long lastEventId(long id_user, long id_session) {
		Cursor c = getReadableDatabase().query("events", new String[] { "MAX(id_event)" }, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null);
		long event_id = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				event_id = c.getLong(0);
			}
			c.close();
		}
		return event_id;
	}
	
	/**
	 * Highest absolute_shot in the session, deleted rows included; events without a shot number
	 * are ignored by MAX, and 0 comes back when none have one.
	 */
	private long lastAbsoluteShot(long id_user, long id_session) {
		Cursor c = getReadableDatabase().query("events", new String[] { "MAX(absolute_shot)" }, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null);
		long absolute_shot = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				absolute_shot = c.getLong(0);
			}
			c.close();
		}
		return absolute_shot;
	}
	
	/**
	 * Highest id_media of one event, deleted media included, so addMedia does not reuse a number.
	 */
	public long lastMediaId(long id_user, long id_session, long id_event) {
		Cursor c = getReadableDatabase().query("media", new String[] { "MAX(id_media)" }, "id_user=? AND id_session=? AND id_event=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }, null, null, null);
		long media_id = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				media_id = c.getLong(0);
			}
			c.close();
		}
		return media_id;
	}
	
	/**
	 * Collects media to sync, grouped by session into an upload list and a download list. A row
	 * qualifies when last_modified is at least last_sync or media_url is NULL, so a soft-deleted
	 * row, whose last_modified is negative, only qualifies through a NULL url when last_sync is
	 * not negative. Rows without a url go to download with no u key and the rest go to upload with
	 * u set to the url; m and n hold mime type and name. Errors return what was gathered so far.
	 */
	public LongSparseArray<HashMap<String, ArrayList<JSONObject>>> getMediaChanges(long id_user, long last_sync) {
		LongSparseArray<HashMap<String, ArrayList<JSONObject>>> ret = new LongSparseArray<HashMap<String, ArrayList<JSONObject>>>();
		try {
			ArrayList<JSONObject> uploadList = null;
			ArrayList<JSONObject> downloadList = null;
			String[] fields = {"id_user", "id_session", "id_event", "id_media", "mime_type", "media_url", "name"};
			Cursor c = getReadableDatabase().query("media", fields, "id_user=" + id_user + " AND (last_modified>=" + last_sync + " OR media_url IS NULL)", null, null, null, "id_session");
			if (c != null) {
				while (c.moveToNext()) {
					long id_user2 = c.getLong(0);
					long id_session = c.getLong(1);
					long id_event = c.getLong(2);
					long id_media = c.getLong(3);
					String mime_type = c.getString(4);
					String media_url = c.isNull(5) ? null : c.getString(5);
					String name = c.getString(6);
					// The two lists are created together with a session's map and fetched back
					// from it on later rows, so each row lands in its own session's lists.
					HashMap<String, ArrayList<JSONObject>> mediaMap = ret.get(id_session);
					if (mediaMap == null) {
						uploadList = new ArrayList<JSONObject>();
						downloadList = new ArrayList<JSONObject>();
						mediaMap = new HashMap<String, ArrayList<JSONObject>>();
						mediaMap.put("upload", uploadList);
						mediaMap.put("download", downloadList);
						ret.put(id_session, mediaMap);
					}
					else {
						uploadList = mediaMap.get("upload");
						downloadList = mediaMap.get("download");
					}
					if (media_url == null) {
						downloadList.add(new JSONObject().put("id_user", id_user2).put("id_session", id_session).put("id_event", id_event).put("id_media", id_media).put("m", mime_type).put("n", name));
					}
					else {
						uploadList.add(new JSONObject().put("id_user", id_user2).put("id_session", id_session).put("id_event", id_event).put("id_media", id_media).put("m", mime_type).put("u", media_url).put("n", name));
					}
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets the url of the media with this name; true only when exactly one row changed, and
	 * last_modified is left as it is.
	 */
	public boolean updateMediaUrl(long id_user, String name, String media_url) {
		ContentValues values = new ContentValues();
		values.put("media_url", media_url);
		return getWritableDatabase().update("media", values, "id_user=? AND name=?", new String[] { String.valueOf(id_user), name }) == 1;
	}
	
	/**
	 * Soft-deletes an event and its media with the same negated time, then recounts the session
	 * totals; the result is the recount's, so it is true whenever the session row exists, even if
	 * no event matched.
	 */
	public boolean markEventDeleted(long id_user, long id_session, long id_event) {
		ContentValues values = new ContentValues();
		long last_modified = System.currentTimeMillis() / 1000;
		String[] args = new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) };
		values.put("last_modified", -last_modified);
		getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=?", args);
		getWritableDatabase().update("media", values, "id_user=? AND id_session=? AND id_event=?", args);
		return updateSessionTotals(id_user, id_session);
	}

	/**
	 * Soft-deletes a session with its events and media using one negated time for all three; paths
	 * and session_equipment rows are left unchanged, and the result is always true.
	 */
	public boolean deleteSession(long id_user, long id_session) {
		ContentValues values = new ContentValues();
		long last_modified = System.currentTimeMillis() / 1000;
		values.put("last_modified", -last_modified);
		String[] args = new String[] { String.valueOf(id_user), String.valueOf(id_session) };
		getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?", args);
		getWritableDatabase().update("events", values, "id_user=? AND id_session=?", args);
		getWritableDatabase().update("media", values, "id_user=? AND id_session=?", args);
		return true;
	}
	
	/**
	 * Soft-deletes one media item and, if a row matched, recounts the event's live media and
	 * touches the session; false when nothing matched or the recount found no live event to
	 * update.
	 */
	public boolean deleteMedia(long id_user, long id_session, long id_event, long id_media) {
		long timestamp = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("last_modified", -timestamp);
		if (getWritableDatabase().update("media", values, "id_user=? AND id_session=? AND id_event=? AND id_media=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event), String.valueOf(id_media) }) > 0) {
			return updateEventMediaCount(id_user, id_session, id_event);
		}
		else {
			return false;
		}
	}

	/**
	 * Stores the count of the event's live media in media_count and then bumps the session; a
	 * deleted event is not updated, which makes the result false.
	 */
	private boolean updateEventMediaCount(long id_user, long id_session, long id_event) {
		long timestamp = System.currentTimeMillis() / 1000;
		Cursor c = getReadableDatabase().query("media", new String[] { "COUNT(id_media)" }, "id_user=? AND id_session=? AND id_event=? AND last_modified>=0", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }, null, null, null);
		long media_count = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				media_count = c.getLong(0);
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("media_count", media_count);
		values.put("last_modified", timestamp);
		if (getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=? AND last_modified>=0", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }) > 0) {
			return touchSession(id_user, id_session);
		}
		return false;
	}

	/**
	 * Adds a media item to an existing event with an id one above the event's highest media id and
	 * a random UUID as its name, then refreshes media_count. Example: after insertMediaEvent
	 * created media 0, the next item gets 1.
	 */
	public boolean addMedia(long id_user, long id_session, long id_event,
			Uri media_url, String mime_type) {
		long timestamp = System.currentTimeMillis() / 1000;
		long id_media = lastMediaId(id_user, id_session, id_event) + 1;
		ContentValues values = new ContentValues();
		values.put("id_user", id_user);
		values.put("id_session",id_session);
		values.put("id_event", id_event);
		values.put("id_media",id_media);
		values.put("mime_type", mime_type);
		values.put("media_url", media_url.toString());
		values.put("name", UUID.randomUUID().toString());
		values.put("last_modified", timestamp);
		if (getWritableDatabase().insert("media", null, values) >= 0) {
			return updateEventMediaCount(id_user, id_session, id_event);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds a JSON summary of one session. id_session is always set, and the other keys appear
	 * only when the session row exists. A NULL title or NULL notes becomes an empty string and a
	 * NULL gmt becomes 1. From the stored track it adds start, end and distance; errors leave the
	 * object as it was built so far.
	 */
	public JSONObject getSessionJson(long id_user, long id_session) {
		JSONObject ret = new JSONObject();
		Cursor c = null;
		String[] fields = {"id_session_type", "start_time", "end_time", "title", "total_shots", "successful_shots", "notes", "gmt"};
		try {
			// end_time is read with getLong, so the NULL end_time of an open session comes out as
			// 0.
			c = getReadableDatabase().query("sessions", fields, "(id_user=" + id_user + " AND id_session=" + id_session + ")", null, null, null, null);
			ret.put("id_session", id_session);
			if (c != null) {
				if (c.moveToFirst()) {
					ret.put("id_session_type", c.getInt(0));
					ret.put("start_time", c.getLong(1));
					ret.put("end_time", c.getLong(2));
					ret.put("title", c.isNull(3) ? "" : c.getString(3));
					ret.put("total_shots", c.getInt(4));
					ret.put("successful_shots", c.getInt(5));
					ret.put("notes", c.isNull(6) ? "" : c.getString(6));
					ret.put("gmt", c.isNull(7) ? 1 : c.getInt(7));
					List<LatLng> path = getSessionPath(id_user, id_session);
					if (path.size() > 0) {
						LatLng pt1 = path.get(0);
						LatLng pt2 = null;
						// A point with either coordinate equal to 0 is treated as having no fix
						// and is not reported as the start.
						if (pt1.longitude != 0 && pt1.latitude != 0) {
							ret.put("start", new JSONObject().put("x", pt1.longitude).put("y", pt1.latitude));
						}
						if (path.size() > 1) {
							Location loc1 = new Location("");
							Location loc2 = new Location("");
							double distance = 0;
							// Distance sums the metres between consecutive points, skipping any
							// pair with a zero coordinate, while pt1 still moves past skipped
							// points. Example: points A, B(0,0), C count neither A to B nor B to
							// C, so the distance is 0.
							for (int i = 1; i < path.size(); i++) {
								pt2 = path.get(i);
								if (pt1.longitude != 0 && pt1.latitude != 0 && pt2.longitude != 0 && pt2.latitude != 0) {
									loc1.setLongitude(pt1.longitude);
									loc1.setLatitude(pt1.latitude);
									loc2.setLongitude(pt2.longitude);
									loc2.setLatitude(pt2.latitude);
									distance += loc1.distanceTo(loc2);
								}
								pt1 = pt2;
							}
							ret.put("distance", distance);
							// After the loop pt2 is the last point of the track; end is only set
							// when the track has two or more points.
							if (pt2.longitude != 0 && pt2.latitude != 0) {
								ret.put("end", new JSONObject().put("x", pt2.longitude).put("y", pt2.latitude));
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (c != null) {
					c.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns an open cursor over the user's finished, live sessions, newest first, with
	 * id_session aliased to _id as CursorAdapter needs; the caller owns and closes it. Sessions
	 * still without end_time are left out.
	 */
	public Cursor querySessions(long id_user) {
		String[] fields = {"id_session AS _id", "id_session_type", "start_time", "title", "total_shots", "successful_shots", "notes", "last_modified", "gmt"};
		return getReadableDatabase().query("sessions", fields, "(id_user=" + id_user + " AND end_time NOT NULL AND last_modified>=0)", null, null, null, "start_time DESC");
	}
	
	/**
	 * Returns an open cursor over a session's live events, highest id first, with id_event aliased
	 * to _id; the caller closes it.
	 */
	public Cursor queryEvents(long id_user, long id_session) {
		String[] fields = {"id_event AS _id", "id_equipment", "timestamp", "longitude", "latitude", "absolute_shot", "device_shot", "hit_target", "target", "media_count", "notes", "gmt"};
		return getReadableDatabase().query("events", fields, "(id_user=" + id_user + " AND id_session=" + id_session + " AND last_modified>=0)", null, null, null, "id_event DESC");
	}
	
	/**
	 * Returns the track in id_path order; LatLng takes latitude first, hence column 1 before
	 * column 0.
	 */
	public List<LatLng> getSessionPath(long id_user, long id_session) {
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		String[] fields = {"longitude", "latitude"};
		Cursor c = getReadableDatabase().query("paths", fields, "(id_user=" + id_user + " AND id_session=" + id_session + ")", null, null, null, "id_path ASC");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					result.add(new LatLng(c.getDouble(1), c.getDouble(0)));
				} while(c.moveToNext());
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Returns one event's fields, with Java null for NULL columns except media_count, which
	 * defaults to 0, and gmt, which defaults to 1; hit_target becomes true for any non-zero value.
	 * An unknown event gives an empty map, and deleted events are still returned.
	 */
	public Map<String, Object> getEventDetails(long id_user, long id_session, long id_event) {
		Map<String, Object> result = new HashMap<String, Object>();
		String[] fields = {"id_equipment", "timestamp", "longitude", "latitude", "absolute_shot", "device_shot", "hit_target", "target", "media_count", "notes", "altitude", "accuracy", "shot_energy", "gmt"};
		Cursor c = getReadableDatabase().query("events", fields, "(id_user=? AND id_session=? AND id_event=?)", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }, null, null, "timestamp DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				result.put("id_equipment", c.isNull(0) ? null : c.getLong(0));
				result.put("timestamp", c.getLong(1));
				result.put("longitude", c.isNull(2) ? null : c.getDouble(2));
				result.put("latitude", c.isNull(3) ? null : c.getDouble(3));
				result.put("absolute_shot", c.isNull(4) ? null : c.getInt(4));
				result.put("device_shot", c.isNull(5) ? null : c.getInt(5));
				result.put("hit_target", c.isNull(6) ? null : c.getInt(6) != 0);
				result.put("target", c.isNull(7) ? null : c.getString(7));
				result.put("media_count", c.isNull(8) ? 0 : c.getInt(8));
				result.put("notes", c.isNull(9) ? null : c.getString(9));
				result.put("altitude", c.isNull(10) ? null : c.getInt(10));
				result.put("accuracy", c.isNull(11) ? null : c.getInt(11));
				result.put("shot_energy", c.isNull(12) ? null : c.getInt(12));
				result.put("gmt", c.isNull(13) ? 1 : c.getInt(13));
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Stores the location fix of one event; unlike the other event updates, it leaves
	 * last_modified and the session unchanged.
	 */
	public boolean updateEventLocation(long id_user, long id_session, long id_event, double longitude, double latitude, int altitude, int accuracy) {
		ContentValues values = new ContentValues();
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("altitude", altitude);
		values.put("accuracy", accuracy);
		return getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }) > 0;
	}
	
	/**
	 * Sets or clears the target text of one event and bumps its last_modified; the session row is
	 * not touched.
	 */
	public boolean updateEventTarget(long id_user, long id_session, long id_event, String target) {
		long last_modified = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		if (target != null) {
			values.put("target", target);
		}
		else {
			values.putNull("target");
		}
		values.put("last_modified", last_modified);
		return getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }) > 0;
	}

	/**
	 * Sets the hit flag and then stores the session's hit count. That count is taken over the
	 * session's live events (last_modified>=0) with hit_target=1.
	 */
	public boolean updateEventHit(long id_user, long id_session, long id_event, boolean hit) {
		long last_modified = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("hit_target", hit ? 1 : 0);
		values.put("last_modified", last_modified);
		boolean ret = false;
		if (getWritableDatabase().update("events", values, "id_user=? AND id_session=? AND id_event=?", new String[] { String.valueOf(id_user), String.valueOf(id_session), String.valueOf(id_event) }) > 0) {
			// Refresh the session's hit count
			Cursor c = getReadableDatabase().query("events", new String[] { "COUNT(id_event)" }, "id_user=? AND id_session=? AND hit_target=1 AND last_modified>=0", new String[] { String.valueOf(id_user), String.valueOf(id_session) }, null, null, null);
			int hits = 0;
			if (c != null) {
				if (c.moveToFirst()) {
					hits = c.getInt(0);
				}
				c.close();
			}
			// Dropping hit_target keeps last_modified in values, so the session gets the same time
			// stamp as the event.
			values.remove("hit_target");
			values.put("successful_shots", hits);
			if (getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }) > 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Marks a session finished at the current time, after which querySessions lists it; returns
	 * false when the session row does not exist.
	 */
	public boolean endSession(long id_user, long id_session) {
		ContentValues values = new ContentValues();
		long timestamp = System.currentTimeMillis() / 1000;
		values.put("end_time", timestamp);
		values.put("last_modified", timestamp);
		return getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?", new String[] { String.valueOf(id_user), String.valueOf(id_session) }) > 0;
	}
	
	/**
	 * The getters return the cached objects themselves, not copies, and the lock covers only
	 * reading the reference; callers see later in-place changes such as deleteUserShotgun's
	 * removals from the device maps.
	 */
	public synchronized LongSparseArray<String> getShotgunNames() { return shotgunNames; }
	public synchronized LongSparseArray<String> getDeviceNames() { return deviceNames; }
	public synchronized HashMap<String, Integer> getDeviceOffsets() { return deviceOffsets; }
	public synchronized ArrayList<LocalizedKind> getSessionTypes() { return sessionTypes; }
	public synchronized ArrayList<LocalizedEntry> getTargets() { return targets; }
	public synchronized ArrayList<IdValues> getShotgunCategories() { return shotgunCategories; }
	public synchronized ArrayList<LocalizedChoice> getAmmunitionTypes() { return ammunitionTypes; }
	public synchronized ArrayList<LocalizedLabel> getAmmunitionSizes() { return ammunitionSizes; }
	public synchronized ArrayList<LocalizedOption> getAmmunitionLoads() { return ammunitionLoads; }
	public synchronized ArrayList<LocalizedRecord> getAmmunitionGauges() { return ammunitionGauges; }
	/**
	 * Maps each id_equipment of one session to a DeviceSession built from the shotgun id and the
	 * four ammunition ids, in that order; soft-deleted equipment is included and NULL ids read as
	 * 0.
	 */
	public LongSparseArray<DeviceSession> getSessionEquipment(long id_user, long id_session) {
		LongSparseArray<DeviceSession> result = new LongSparseArray<DeviceSession>();
		String[] fields = {"id_equipment", "id_user_shotgun", "id_ammunition_gauge", "id_ammunition_size", "id_ammunition_type", "id_ammunition_load"};
		Cursor c = getReadableDatabase().query("session_equipment", fields, "(id_user=" + id_user + " AND id_session=" + id_session + ")", null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					result.put(c.getLong(0), new DeviceSession(c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5)));
				} while(c.moveToNext());
			}
			c.close();
		}
		return result;
	}
	public synchronized LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>> getShotgunEquipment() { return shotgunEquipment; }

    /**
     * Per-day shot counts for the chosen user shotguns: each entry holds a day string, the number
     * of events and the number with hit_target=1. Only events linked to a session_equipment row of
     * a listed shotgun count, and both the events and the equipment need last_modified above 0. An
     * empty id list returns an empty list without querying.
     */
    public ArrayList<DailyStats> getDailyStats(long id_user, ArrayList<Long> ids_user_shotgun) {
        ArrayList<DailyStats> result = new ArrayList<DailyStats>();
        if (ids_user_shotgun.size() > 0) {
            String user_shotguns_query = null;
            for (Long id_user_shotgun : ids_user_shotgun) {
                // Builds id_user_shotgun=a OR id_user_shotgun=b and so on, with the ids written
                // into the SQL as numbers.
                user_shotguns_query = (user_shotguns_query == null ? ("id_user_shotgun=" + id_user_shotgun) : (user_shotguns_query + " OR id_user_shotgun=" + id_user_shotgun));
            }
            // %% becomes a single % after String.format, leaving strftime's %d/%m/%Y intact, while
            // %d and %s take the user id and the OR list. datetime(timestamp, 'unixepoch') gives
            // UTC, so events are grouped by UTC calendar day.
            String query = String.format("SELECT strftime('%%d/%%m/%%Y',datetime(timestamp, 'unixepoch')) as date, " +
            " COUNT(*) AS targets, SUM(CASE WHEN hit_target = 1 THEN 1 ELSE 0 END) AS hit_target " +
            " FROM events " +
            " INNER JOIN (SELECT id_session, id_equipment, id_user_shotgun FROM session_equipment WHERE session_equipment.last_modified > 0) session_equipment " +
            " ON events.id_equipment = session_equipment.id_equipment AND events.id_session = session_equipment.id_session " +
            " WHERE events.id_user=%d AND events.id_equipment IS NOT NULL AND events.last_modified > 0 " +
            " AND (%s) GROUP BY strftime('%%d/%%m/%%Y',datetime(timestamp, 'unixepoch')) ORDER BY timestamp ASC", id_user, user_shotguns_query);
            Cursor c = getReadableDatabase().rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // The replaces shorten a year 20NN whose third digit is 1 to 9 to its last
                        // two digits, so dd/mm/20NN becomes dd/mm/NN, while a year with third
                        // digit 0 keeps four digits; the month part never starts with 2, so it
                        // cannot match.
                        result.add(new DailyStats(
                                c.getString(0)
                                 .replace("/201", "/1")
                                 .replace("/202", "/2")
                                 .replace("/203", "/3")
                                 .replace("/204", "/4")
                                 .replace("/205", "/5")
                                 .replace("/206", "/6")
                                 .replace("/207", "/7")
                                 .replace("/208", "/8")
                                 .replace("/209", "/9"),
                                c.getInt(1), c.getInt(2)));
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Clears media_url on the user's media whose url no longer leads to an existing file, which
     * puts those rows into the download list of getMediaChanges. A url for which getPathFromUri
     * returns null is cleared too, and last_modified is not changed.
     */
    public void clearMissingMediaUrls(long id_user) {
        String[] fields = {"id_media", "id_session", "id_event", "media_url"};
        Cursor c = getReadableDatabase().query("media", fields, "id_user=" + id_user + " AND media_url IS NOT NULL", null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long id_media = c.getLong(0);
                long id_session = c.getLong(1);
                long id_event = c.getLong(2);
                String media_url = c.getString(3);
                Uri uri = Uri.parse(media_url);
                boolean exists = false;
                if (uri != null) {
                    String filePath = MainApplication.getInstance().getPathFromUri(uri);
                    if (filePath != null) {
                        File f = new File(filePath);
                        exists = f.exists();
                    }
                }
                if (!exists) {
                    ContentValues values = new ContentValues();
                    values.putNull("media_url");
                    getWritableDatabase().update("media", values, "id_user=" + id_user + " AND id_session=" + id_session + " AND id_event=" + id_event + " AND id_media=" + id_media, null);
                }
            }
            c.close();
        }
    }
    
    /**
     * Counts the user's live shot events for the chosen shotguns: one total, then per ammunition
     * type 0 to 4 and per ammunition load 0 to 4, each a separate COUNT over the same join.
     * Events, sessions and session_equipment all need last_modified>=0. Both arrays are pre-filled
     * with zeros, so keys 0 to 4 are present even for an empty id list; ids outside 0 to 4 count
     * only toward the total.
     */
    @SuppressLint("DefaultLocale")
    public Map<String, Object> getShotStatistics(long id_user, ArrayList<Long> ids_user_shotgun) {
        Map<String, Object> result = new HashMap<String, Object>();
        SparseIntArray types = new SparseIntArray();
        SparseIntArray loads = new SparseIntArray();
        int total = 0;
        // append on a key that is already present falls back to put and replaces the value, so the
        // counts below overwrite these zeros.
        for (int i = 0; i < 5; i++) {
            types.append(i, 0);
        }
        for (int i = 0; i < 5; i++) {
            loads.append(i, 0);
        }
        if (ids_user_shotgun.size() > 0) {
            String user_shotguns_query = null;
            for (Long id_user_shotgun : ids_user_shotgun) {
                user_shotguns_query = (user_shotguns_query == null ? ("id_user_shotgun=" + id_user_shotgun) : (user_shotguns_query + " OR id_user_shotgun=" + id_user_shotgun));
            }
            String query = String.format("SELECT COUNT(id_event) FROM (" +
            		   "SELECT events.id_user AS id_user, id_event, id_user_shotgun, id_ammunition_type, id_ammunition_load, id_ammunition_gauge, id_ammunition_size, hit_target, absolute_shot FROM events " +
                       "JOIN session_equipment, sessions ON events.id_user=session_equipment.id_user AND events.id_session=session_equipment.id_session AND events.id_equipment=session_equipment.id_equipment AND events.id_user=sessions.id_user AND events.id_session=sessions.id_session " +
                       "WHERE events.last_modified>=0 AND sessions.last_modified>=0 AND session_equipment.last_modified>=0 AND events.id_user=%d AND (%s))", id_user, user_shotguns_query);
            // Each built query is written to the verbose log.
            Log.v("TOTAL", query);
            Cursor c = getReadableDatabase().rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    total = c.getInt(0);
                }
                c.close();
            }
            
            for (int i = 0; i < 5; i++) {
                query = String.format("SELECT COUNT(id_event) FROM (" +
                		   "SELECT events.id_user AS id_user, id_event, id_user_shotgun, id_ammunition_type, id_ammunition_load, id_ammunition_gauge, id_ammunition_size, hit_target, absolute_shot FROM events " +
                           "JOIN session_equipment, sessions ON events.id_user=session_equipment.id_user AND events.id_session=session_equipment.id_session AND events.id_equipment=session_equipment.id_equipment AND events.id_user=sessions.id_user AND events.id_session=sessions.id_session " +
                           "WHERE events.last_modified>=0 AND sessions.last_modified>=0 AND session_equipment.last_modified>=0 AND events.id_user=%d AND (%s) AND id_ammunition_type=%d)", id_user, user_shotguns_query, i);
                Log.v("TYPE", query);
                c = getReadableDatabase().rawQuery(query, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        types.append(i, c.getInt(0));
                    }
                    c.close();
                }
            }
            
            for (int i = 0; i < 5; i++) {
                query = String.format("SELECT COUNT(id_event) FROM (" +
                		   "SELECT events.id_user AS id_user, id_event, id_user_shotgun, id_ammunition_type, id_ammunition_load, id_ammunition_gauge, id_ammunition_size, hit_target, absolute_shot FROM events " +
                           "JOIN session_equipment, sessions ON events.id_user=session_equipment.id_user AND events.id_session=session_equipment.id_session AND events.id_equipment=session_equipment.id_equipment AND events.id_user=sessions.id_user AND events.id_session=sessions.id_session " +
                           "WHERE events.last_modified>=0 AND sessions.last_modified>=0 AND session_equipment.last_modified>=0 AND events.id_user=%d AND (%s) AND id_ammunition_load=%d)", id_user, user_shotguns_query, i);
                Log.v("LOAD", query);
                c = getReadableDatabase().rawQuery(query, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        loads.append(i, c.getInt(0));
                    }
                    c.close();
                }
            }
        }
        result.put("total_shots", total);
        result.put("type", types);
        result.put("load", loads);
        
        return result;
    }
    
    /**
     * Ends every session that is still open and not deleted. The end time is one second after the
     * later of start_time and the newest path point's last_modified. Example: start 1000 with the
     * last point written at 1600 gives end 1601; with no points MAX is NULL, read as 0, so the end
     * is 1001. last_modified gets the current time.
     */
    public void closeOpenSessions() {
    	// Holds one open session; start_time is raised to the latest path time before the session
    	// is closed.
    	class OpenSession {
    		private long id_user;
    		private long id_session;
    		private long start_time;
    		
    		public OpenSession(long id_user, long id_session, long start_time) {
    			this.id_user = id_user;
    			this.id_session = id_session;
    			this.start_time = start_time;
    		}
    		
    		public long getUserId() { return id_user; }
    		public long getSessionId() { return id_session; }
    		public long getStartTime() { return start_time; }
    		public void setStartTime(long start_time) { this.start_time = start_time; }
    	};
    	// All open sessions are read and the cursor closed before any update, so the updates run
    	// only once that cursor is done.
    	ArrayList<OpenSession> openSessions = new ArrayList<OpenSession>();
    	Cursor c = getReadableDatabase().query("sessions", new String[] { "id_user", "id_session", "start_time" }, "(end_time IS NULL) AND (last_modified>=0)", null, null, null, null);
    	if (c != null) {
    		if (c.moveToFirst()) {
	    		do {
	    			openSessions.add(new OpenSession(c.getLong(0), c.getLong(1), c.getLong(2)));
	    		} while (c.moveToNext());
    		}
    		c.close();
    	}
    	for (OpenSession session : openSessions) {
    		// Get last key in track
    		c = getReadableDatabase().query("paths", new String[] { "MAX(last_modified)" }, "id_user=? AND id_session=?",
    			new String[] { String.valueOf(session.getUserId()), String.valueOf(session.getSessionId()) }, null, null, null);
    		if (c != null) {
    			if (c.moveToFirst()) {
    				if (c.getLong(0) > session.getStartTime()) {
    					session.setStartTime(c.getLong(0));
    				}
    			}
    			c.close();
    		}
    		// Close session
    		ContentValues values = new ContentValues();
	    	values.put("end_time", session.getStartTime() + 1);
	    	values.put("last_modified", System.currentTimeMillis() / 1000);
	    	getWritableDatabase().update("sessions", values, "id_user=? AND id_session=?",
	    		new String[] { String.valueOf(session.getUserId()), String.valueOf(session.getSessionId()) });
    	}
    }
    
    /**
     * The setters replace a whole cache under the same lock as the getters; loadCaches and
     * setShotgunDevice call them with freshly built collections.
     */
    public synchronized void setSessionTypes(ArrayList<LocalizedKind> value) { this.sessionTypes = value; }
	public synchronized void setTargets(ArrayList<LocalizedEntry> value) { this.targets = value; }
	public synchronized void setShotgunCategories(ArrayList<IdValues> value) { this.shotgunCategories = value; }
	public synchronized void setDeviceNames(LongSparseArray<String> value) { this.deviceNames = value; }
	public synchronized void setDeviceOffsets(HashMap<String, Integer> value) { this.deviceOffsets = value; }
	public synchronized void setShotgunNames(LongSparseArray<String> value) { this.shotgunNames = value; }
	public synchronized void setShotgunEquipment(LongSparseArray<LongSparseArray<LongSparseArray<Boolean>>> value) { this.shotgunEquipment = value; }
	public synchronized void setAmmunitionSizes(ArrayList<LocalizedLabel> value) { this.ammunitionSizes = value; }
	public synchronized void setAmmunitionTypes(ArrayList<LocalizedChoice> value) { this.ammunitionTypes = value; }
	public synchronized void setAmmunitionLoads(ArrayList<LocalizedOption> value) { this.ammunitionLoads = value; }
	public synchronized void setAmmunitionGauges(ArrayList<LocalizedRecord> value) { this.ammunitionGauges = value; }

    /**
     * One entry of getDailyStats: a day string with its event and hit counts. As an inner class,
     * each instance keeps a reference to the GunpodDatabase that made it.
     */
    @SuppressLint("DefaultLocale")
	public class DailyStats {
        public int targets;
        public int hits;
        public String date;

        public DailyStats(String date, int targets, int hits) {
            this.date = date;
            this.targets = targets;
            this.hits = hits;
        }

        public String getDate() {
            return date;
        }

        public int getHits() {
            return hits;
        }

        public int getTargets() {
            return targets;
        }
    }

	/**
	 * Replaces the stored password hash of the user matching both uuid and username and bumps
	 * last_modified; false when no row matched or the update threw.
	 */
	public boolean updatePassword(String pUserName, String uuid,
			String newPwdMD5) {
		boolean flag = false;
		try {
			ContentValues values = new ContentValues();
			values.put("pwd_md5", newPwdMD5);
			values.put("last_modified", System.currentTimeMillis() / 1000);
			flag = getWritableDatabase().update("users", values, "uuid=? AND username=?", new String[] { uuid, pUserName }) > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
