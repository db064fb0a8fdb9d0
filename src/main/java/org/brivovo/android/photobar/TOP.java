/*
 * Defines a parcelable record for one styled text element, with four corner points, a transform
 * and paint settings, and a content provider that keeps arrays of these records in SQLite under a
 * shared name. The paint style and stroke join travel as enum names, through the private string
 * helpers, in both the Parcel and database paths. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. getTOP and putTOP go through the ContentResolver to
 * the provider registered at AUTHORITY. putTOP deletes every row for a name and then inserts one
 * row per element, with its array position as INDEX, and getTOP reads them back in that order.
 */
package org.brivovo.android.photobar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Every field is public and mutable, and all are primitives, Strings or enums, so a field-by-field
 * copy shares no mutable state with its source.
 */
public class TOP implements Parcelable
{
	public static final String TITLE_MAIN_DEFAULT = "TITLE_MAIN_DEFAULT";
	
	public String text;
	public float x0;
	public float y0;
	public float x1;
	public float y1;
	public float x2;
	public float y2;
	public float x3;
	public float y3;
	public float rotate;
	public float translateX;
	public float translateY;
	public float scaleText; // базовый коэффициент масштабирования
	public float scalePathText; // опциональный аналогичный коэффициент для опорных точек пути
	public float scalePathTextTranslate; // опциональная сдвиг путя для этих разных шрифтов
	public int color;
	public String typeface;
	public float fontSize;
	public float scaleFontX;
	public float scale;
	public int alignment;
	public String tag;
	public Style style;
	public float strokeMeter;
	public float strokeWidth;
	public Join strokeJoin;
	public float pathRange;
	
	/**
	 * Leaves text, typeface, tag and all coordinates, scales, color and alignment at Java defaults
	 * (null or zero). Only the paint settings get explicit values here; getTOP relies on this
	 * constructor and then overwrites every field from the cursor.
	 */
	public TOP()
	{
		this.style = Style.FILL;
		this.strokeMeter = 0;
		this.strokeWidth = 0;
		this.strokeJoin = Join.ROUND;
		// A negative pathRange is the default here and also the column default in DB_CREATE and
		// onUpgrade, so rows and new objects agree when nothing was set.
		this.pathRange = -1;
	}
	
	/**
	 * Assigns every argument to the field of the same name without any check, so callers decide
	 * ranges and nulls.
	 */
	public TOP
	(
		String text, 
		float x0, 
		float y0, 
		float x1, 
		float y1, 
		float x2, 
		float y2, 
		float x3, 
		float y3, 
		float rotate, 
		float translateX, 
		float translateY, 
		float scaleText,
		float scalePathText,
		float scalePathTextTranslate,
		int color, 
		String typeface, 
		float fontSize, 
		float scaleFontX, 
		float scale,
		int alignment,
		String tag,
		Paint.Style style,
		float strokeMeter,
		float strokeWidth,
		Paint.Join strokeJoin,
		float pathRange
	)
	{
		super();
		this.text = text;
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x3 = x3;
		this.y3 = y3;
		this.rotate = rotate;
		this.translateX = translateX;
		this.translateY = translateY;
		this.scaleText = scaleText;
		this.scalePathText = scalePathText;
		this.scalePathTextTranslate = scalePathTextTranslate;
		this.color = color;
		this.typeface = typeface;
		this.fontSize = fontSize;
		this.scaleFontX = scaleFontX;
		this.scale = scale;
		this.alignment = alignment;
		this.tag = tag;
		this.style = style;
		this.strokeMeter = strokeMeter;
		this.strokeWidth = strokeWidth;
		this.strokeJoin = strokeJoin;
		this.pathRange = pathRange;
	}
	
	/**
	 * Copies each of the 27 fields in turn. It is used by cloneArray to give independent copies
	 * that can be edited without touching the source array.
	 */
	public TOP(TOP toClone)
	{
		this.text = toClone.text;
		this.x0 = toClone.x0;
		this.y0 = toClone.y0;
		this.x1 = toClone.x1;
		this.y1 = toClone.y1;
		this.x2 = toClone.x2;
		this.y2 = toClone.y2;
		this.x3 = toClone.x3;
		this.y3 = toClone.y3;
		this.rotate = toClone.rotate;
		this.translateX = toClone.translateX;
		this.translateY = toClone.translateY;
		this.scaleText = toClone.scaleText;
		this.scalePathText = toClone.scalePathText;
		this.scalePathTextTranslate = toClone.scalePathTextTranslate;
		this.color = toClone.color;
		this.typeface = toClone.typeface;
		this.fontSize = toClone.fontSize;
		this.scaleFontX = toClone.scaleFontX;
		this.scale = toClone.scale;
		this.alignment = toClone.alignment;
		this.tag = toClone.tag;
		this.style = toClone.style;
		this.strokeMeter = toClone.strokeMeter;
		this.strokeWidth = toClone.strokeWidth;
		this.strokeJoin = toClone.strokeJoin;
		this.pathRange = toClone.pathRange;
	}

	/**
	 * Each read here must match the same position in writeToParcel. A field added to one and not
	 * the other shifts every later value. Style and join arrive as names and are turned back into
	 * enums.
	 */
	public TOP(Parcel in)
	{
		this.text = in.readString();
		this.x0 = in.readFloat();
		this.y0 = in.readFloat();
		this.x1 = in.readFloat();
		this.y1 = in.readFloat();
		this.x2 = in.readFloat();
		this.y2 = in.readFloat();
		this.x3 = in.readFloat();
		this.y3 = in.readFloat();
		this.rotate = in.readFloat();
		this.translateX = in.readFloat();
		this.translateY = in.readFloat();
		this.scaleText = in.readFloat();
		this.scalePathText = in.readFloat();
		this.scalePathTextTranslate = in.readFloat();
		this.color = in.readInt();
		this.typeface = in.readString();
		this.fontSize = in.readFloat();
		this.scaleFontX = in.readFloat();
		this.scale = in.readFloat();
		this.alignment = in.readInt();
		this.tag = in.readString();
		this.style = styleStringToEnum(in.readString());
		this.strokeMeter = in.readFloat();
		this.strokeWidth = in.readFloat();
		this.strokeJoin = strokeJoinStringToEnum(in.readString());
		this.pathRange = in.readFloat();
	}

	/**
	 * Exact, case-sensitive comparison: "FILL" gives FILL, "STROKE" gives STROKE, and any other
	 * non-null text, for example "fill" or "FILL_AND_STROKE", gives FILL_AND_STROKE. The argument
	 * must not be null, because equals is called on it.
	 */
	private static Style styleStringToEnum(String style)
	{
		return (style.equals("FILL") ? Style.FILL : (style.equals("STROKE") ? Style.STROKE : Style.FILL_AND_STROKE));
	}

	/**
	 * Inverse of styleStringToEnum. Each of the three Style values maps to its own name, so a
	 * FILL, STROKE or FILL_AND_STROKE style survives a write and read unchanged.
	 */
	private static String styleEnumToString(Style style)
	{
		String string = null;
		switch (style)
		{
			case FILL:
				string = "FILL";
				break;

			case STROKE:
				string = "STROKE";
				break;
	
			case FILL_AND_STROKE:
			default:
				string = "FILL_AND_STROKE";
				break;
		}
		
		return string;
	}
	
	/**
	 * "ROUND" gives ROUND, "BEVEL" gives BEVEL, and every other non-null string falls through to
	 * MITER. The comparison is case-sensitive and expects a non-null argument.
	 */
	private static Join strokeJoinStringToEnum(String join)
	{
		return (join.equals("ROUND") ? Join.ROUND : (join.equals("BEVEL") ? Join.BEVEL : Join.MITER));
	}
	
	/**
	 * Inverse of strokeJoinStringToEnum. BEVEL, ROUND and MITER each produce their own name, which
	 * maps back to the same enum.
	 */
	private static String strokeJoinEnumToString(Join join)
	{
		String result = null;
		switch (join)
		{
			case BEVEL:
				result = "BEVEL";
				break;
			
			case ROUND:
				result = "ROUND";
				break;

			case MITER:
			default:
				result = "MITER";
				break;
		}
		
		return result;
	}
	
	/**
	 * Returns a new array of the same length in which each slot holds a fresh copy made by the
	 * copy constructor. For example, a two-element input gives two new objects, and editing
	 * result[0].x0 leaves toClone[0].x0 as it was.
	 */
	public static TOP[] cloneArray(TOP[] toClone)
	{
		TOP[] result = new TOP[toClone.length]; 
		for (int i = 0; i < toClone.length; i ++)
		{
			result[i] = new TOP(toClone[i]);
		}
		
		return result;
	}

	/**
	 * Casts element by element into a new TOP[] because a Parcelable[] cannot be cast to TOP[] as
	 * a whole. The objects themselves are the same ones, not copies, and any element that is not a
	 * TOP throws ClassCastException.
	 */
	public static TOP[] castArray(Parcelable[] toCast)
	{
		TOP[] result = new TOP[toCast.length]; 
		for (int i = 0; i < toCast.length; i ++)
		{
			result[i] = (TOP) toCast[i];
		}
		
		return result;
	}
	
	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	/**
	 * The order of writes here is the wire format that the Parcel constructor reads back. Text
	 * values go first, then the floats and ints, with style and join written as their names
	 * through the helpers.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.text);
		dest.writeFloat(this.x0);
		dest.writeFloat(this.y0);
		dest.writeFloat(this.x1);
		dest.writeFloat(this.y1);
		dest.writeFloat(this.x2);
		dest.writeFloat(this.y2);
		dest.writeFloat(this.x3);
		dest.writeFloat(this.y3);
		dest.writeFloat(this.rotate);
		dest.writeFloat(this.translateX);
		dest.writeFloat(this.translateY);
		dest.writeFloat(this.scaleText);
		dest.writeFloat(this.scalePathText);
		dest.writeFloat(this.scalePathTextTranslate);
		dest.writeInt(this.color);
		dest.writeString(this.typeface);
		dest.writeFloat(this.fontSize);
		dest.writeFloat(this.scaleFontX);
		dest.writeFloat(this.scale);
		dest.writeInt(this.alignment);
		dest.writeString(this.tag);
		dest.writeString(styleEnumToString(style));
		dest.writeFloat(strokeMeter);
		dest.writeFloat(strokeWidth);
		dest.writeString(strokeJoinEnumToString(strokeJoin));
		dest.writeFloat(pathRange);
	}
	
	/**
	 * The Android Parcelable mechanism looks up this static field to rebuild objects.
	 * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
	 * array of the given size.
	 */
	public static final Parcelable.Creator<TOP> CREATOR = new Parcelable.Creator<TOP>()
	{
		@Override
		public TOP createFromParcel(Parcel in)
		{
			return new TOP(in);
		}

		@Override
		public TOP[] newArray(int size)
		{
			return new TOP[size];
		}
	};
	
	/**
	 * Each table row holds one record plus NAME, which groups rows saved together, and INDEX,
	 * which is the element's position within its group. All four write and read operations go
	 * through a single table.
	 */
	public static class TOP_Provider_xmas extends ContentProvider
	{
		static final String AUTHORITY = "org.brivovo.android.photobarxmas.TOPs";
		
		public static final String _ID = "_id";
		public static final String NAME = "name";
		public static final String INDEX = "indx";
		public static final String TEXT = "texttext";
		public static final String X0 = "x0";
		public static final String Y0 = "y0";
		public static final String X1 = "x1";
		public static final String Y1 = "y1";
		public static final String X2 = "x2";
		public static final String Y2 = "y2";
		public static final String X3 = "x3";
		public static final String Y3 = "y3";
		public static final String ROTATE = "rotate";
		public static final String TRANSLATE_X = "translateX";
		public static final String TRANSLATE_Y = "translateY"; 
		public static final String SCALE_TEXT = "scaleText";
		public static final String SCALE_PATH_TEXT = "scalePathText";
		public static final String SCALE_PATH_TEXT_TRANSLATE = "scalePathTextTranslate";
		public static final String COLOR = "color";
		public static final String TYPEFACE = "typeface";
		public static final String FONTSIZE = "fontSize";
		public static final String SCALE_FONT_X = "scaleFontX";
		public static final String SCALE = "scale";
		public static final String ALIGNMENT = "alignment";
		public static final String TOP_TAG = "tag";
		public static final String STYLE = "style";
		public static final String STROKE_METER = "strokeMeter";
		public static final String STROKE_WIDTH = "strokeWidth";
		public static final String STROKE_JOIN = "strokeJoin";
		public static final String PATH_RANGE = "pathRange";

		// common parts		
		static final String TOP_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.org.brivovo.android.photobarxmas.TOPs.tops";
		static final String TOP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.org.brivovo.android.photobarxmas.TOPs.tops";
		/**
		 * All row URIs are this base with a numeric row id appended, as insert builds them.
		 */
		public static final Uri TOP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tops");
		private static final int URI_TOPS = 1;
		private static final int URI_TOPS_ID = 2;
		/**
		 * "tops" matches the whole table as URI_TOPS, and "tops/#" matches one row whose last
		 * segment is numeric as URI_TOPS_ID. Anything else gives NO_MATCH, which query, insert,
		 * delete and update reject with IllegalArgumentException.
		 */
		private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		static
		{
			uriMatcher.addURI(AUTHORITY, "tops", URI_TOPS);
			uriMatcher.addURI(AUTHORITY, "tops/#", URI_TOPS_ID);
		}
		/**
		 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases. Only the
		 * step from 1 to 2 is handled there.
		 */
		static final int DB_VERSION = 2;
		static final String TOPS_TABLE = "tops";
		static final String DB_NAME = "top";

		/**
		 * A fresh database gets the full schema, including the style, stroke and pathRange columns
		 * that onUpgrade adds to a version-1 table, with the same defaults.
		 */
		static final String DB_CREATE = "create table " + TOPS_TABLE + "(" +
			_ID + " integer primary key autoincrement, " +
			NAME + " text, " +
			INDEX + " text, " +
			TEXT + " text, " +
			X0 + " real," + Y0 + " real," + X1 + " real," + Y1 + " real," + X2 + " real," + Y2 + " real," + X3 + " real," + Y3 + " real," + 
			ROTATE + " real," + 
			TRANSLATE_X + " real, " + 
			TRANSLATE_Y + " real, " + 
			SCALE_TEXT + " real, " + 
			SCALE_PATH_TEXT + " real, " +
			SCALE_PATH_TEXT_TRANSLATE + " real, " +
			COLOR + " integer, " +
			TYPEFACE + " text, " +
			FONTSIZE + " real, " +
			SCALE_FONT_X + " real, " +
			ALIGNMENT + " integer, " +
			SCALE + " real, " +
			TOP_TAG + " text, " +
			STYLE + " text default '" + styleEnumToString(Style.FILL) + "', " + 
			STROKE_METER + " real default 0, " + 
			STROKE_WIDTH + " real default 0, " + 
			STROKE_JOIN + " rext default '', " +
			PATH_RANGE + " real default -1" +
		");";
		/**
		 * Created in onCreate; db is refreshed from getWritableDatabase at the start of each
		 * operation.
		 */
		private DBHelper dbHelper;
		private SQLiteDatabase db;

		/**
		 * Only builds the helper, so the database file is opened on the first getWritableDatabase
		 * call. Returning true reports that the provider loaded.
		 */
		@Override
		public boolean onCreate()
		{
			Logger.d("", "onCreate");
			dbHelper = new DBHelper(getContext());
			return true;
		}
		
		/**
		 * Returns null, not an empty array, when the query yields no cursor or no rows for the
		 * name, so callers must test for null.
		 */
		public static TOP[] getTOP(String name, Context context)
		{
			TOP[] tops = null;
			// The stored index is sorted as a number (the column holds text), so more than ten
			// elements keep the order putTOP saved.
			Cursor cursor = context.getContentResolver().query(TOP_CONTENT_URI, null, NAME + "=?", new String[] { String.valueOf(name) }, "CAST(" + INDEX + " AS INTEGER) ASC");
			if (cursor != null)
			{
				int count = cursor.getCount();
				
				if (count != 0)
				{
					tops = new TOP[count];

					while (cursor.moveToNext())
					{
						// After the first moveToNext the position is 0 and it rises by one per
						// row, so positions 0 to count-1 fill the array exactly.
						int position = cursor.getPosition();
						tops[position] = new TOP();
						tops[position].text = cursor.getString(cursor.getColumnIndex(TOP_Provider_xmas.TEXT));
						tops[position].x0 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.X0));
						tops[position].y0 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.Y0));
						tops[position].x1 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.X1));
						tops[position].y1 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.Y1));
						tops[position].x2 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.X2));
						tops[position].y2 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.Y2));
						tops[position].x3 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.X3));
						tops[position].y3 = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.Y3));
						tops[position].rotate = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.ROTATE));
						tops[position].translateX = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.TRANSLATE_X));
						tops[position].translateY = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.TRANSLATE_Y));
						tops[position].scaleText = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.SCALE_TEXT));
						tops[position].scalePathText = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.SCALE_PATH_TEXT));
						tops[position].scalePathTextTranslate = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.SCALE_PATH_TEXT_TRANSLATE));
						tops[position].color = cursor.getInt(cursor.getColumnIndex(TOP_Provider_xmas.COLOR));
						tops[position].typeface = cursor.getString(cursor.getColumnIndex(TOP_Provider_xmas.TYPEFACE));
						tops[position].fontSize = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.FONTSIZE));
						tops[position].scaleFontX = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.SCALE_FONT_X));
						tops[position].alignment = cursor.getInt(cursor.getColumnIndex(TOP_Provider_xmas.ALIGNMENT));
						tops[position].scale = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.SCALE));
						tops[position].tag = cursor.getString(cursor.getColumnIndex(TOP_Provider_xmas.TOP_TAG));
						// Style and join were stored as names and are mapped back here. A row
						// whose join text is neither "ROUND" nor "BEVEL" becomes MITER.
						tops[position].style = styleStringToEnum(cursor.getString(cursor.getColumnIndex(TOP_Provider_xmas.STYLE)));
						tops[position].strokeMeter = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.STROKE_METER));
						tops[position].strokeWidth = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.STROKE_WIDTH));
						tops[position].strokeJoin = strokeJoinStringToEnum(cursor.getString(cursor.getColumnIndex(TOP_Provider_xmas.STROKE_JOIN)));
						tops[position].pathRange = cursor.getFloat(cursor.getColumnIndex(TOP_Provider_xmas.PATH_RANGE));
					}
				}
				// Closed only in the non-null branch, after all rows are copied out, because a
				// closed cursor can no longer be read.
				cursor.close();
			}
			
			return tops;
		}
		
		/**
		 * Saving an empty array just deletes the group. Each call to insert notifies observers
		 * separately, so a save of n elements sends one delete notification and then n insert
		 * notifications.
		 */
		public static void putTOP(TOP[] tops, String name, Context context)
		{
			// Очищаем весь список топов с данным именем.
			context.getContentResolver().delete(TOP_CONTENT_URI, NAME + "=?", new String[] { String.valueOf(name) });
			
			for (int i = 0; i < tops.length; i ++)
			{
				ContentValues values = new ContentValues();
				values.put(NAME, name);
				// The position is stored as 0, 1, 2 and so on into a text column. That is why
				// getTOP casts INDEX to an integer when sorting: as text, "10" would sort before
				// "2".
				values.put(INDEX, i);
				values.put(TEXT, tops[i].text);
				values.put(X0, tops[i].x0);
				values.put(Y0, tops[i].y0);
				values.put(X1, tops[i].x1);
				values.put(Y1, tops[i].y1);
				values.put(X2, tops[i].x2);
				values.put(Y2, tops[i].y2);
				values.put(X3, tops[i].x3);
				values.put(Y3, tops[i].y3);
				values.put(ROTATE, tops[i].rotate);
				values.put(TRANSLATE_X, tops[i].translateX);
				values.put(TRANSLATE_Y, tops[i].translateY);
				values.put(SCALE_TEXT, tops[i].scaleText);
				values.put(SCALE_PATH_TEXT, tops[i].scalePathText);
				values.put(SCALE_PATH_TEXT_TRANSLATE, tops[i].scalePathTextTranslate);
				values.put(COLOR, tops[i].color);
				values.put(TYPEFACE, tops[i].typeface);
				values.put(FONTSIZE, tops[i].fontSize);
				values.put(SCALE_FONT_X, tops[i].scaleFontX);
				values.put(ALIGNMENT, tops[i].alignment);
				values.put(SCALE, tops[i].scale);
				values.put(TOP_TAG, tops[i].tag);
				values.put(STYLE, styleEnumToString(tops[i].style));
				values.put(STROKE_METER, tops[i].strokeMeter);
				values.put(STROKE_WIDTH, tops[i].strokeWidth);
				values.put(STROKE_JOIN, strokeJoinEnumToString(tops[i].strokeJoin));
				values.put(PATH_RANGE, tops[i].pathRange);
				context.getContentResolver().insert(TOP_CONTENT_URI, values);
			}
		}
		
		/**
		 * Both matched cases only adjust selection or sort order before the same db.query call.
		 * The "#" pattern guarantees that id is all digits before it is concatenated into the SQL.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			Logger.d("", "query, " + uri.toString());

			switch (uriMatcher.match(uri))
			{
				case URI_TOPS:
					Logger.d("", "URI_CONTACTS");
					// If no sort order is specified sort by name
					if (TextUtils.isEmpty(sortOrder))
					{
						// getTOP always passes its own sort order, so this default applies only to
						// callers that give none.
						sortOrder = NAME + " ASC";
					}
				break;

				case URI_TOPS_ID:
					String id = uri.getLastPathSegment();
					Logger.d("", "URI_ID, " + id);
					// For an item URI, the id from the path is ANDed with any selection the caller
					// supplied, in brackets, so the result is limited to that single row.
					if (TextUtils.isEmpty(selection))
					{
						selection = _ID + " = " + id;
					}
					else
					{
						selection = "(" + selection + ") AND " + _ID + " = " + id;
					}
					break;

				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}
			
			db = dbHelper.getWritableDatabase();
			Cursor cursor = db.query(TOPS_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			// Registers the cursor with the content resolver so that observers of TOP_CONTENT_URI
			// can learn when the data changes.
			cursor.setNotificationUri(getContext().getContentResolver(),
					TOP_CONTENT_URI);
			return cursor;
		}

		/**
		 * Accepts only the table URI, not a row URI. The returned URI is the table URI with the
		 * new row id appended; if SQLiteDatabase.insert fails it returns -1, and that value is
		 * appended as is.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			Logger.d("insert, " + uri.toString());
			if (uriMatcher.match(uri) != URI_TOPS) throw new IllegalArgumentException(
					"Wrong URI: " + uri);
			db = dbHelper.getWritableDatabase();
			long rowID = db.insert(TOPS_TABLE, null, values);
			Uri resultUri = ContentUris.withAppendedId(TOP_CONTENT_URI, rowID);
			// notify observers about changes
			getContext().getContentResolver().notifyChange(resultUri, null);
			return resultUri;
		}

		/**
		 * Builds the where clause the same way query does and returns the number of rows removed.
		 * With a null selection on the table URI, SQLiteDatabase.delete removes every row, which
		 * is how putTOP would clear all groups if given no name filter.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			Logger.d("delete, " + uri.toString());
			switch (uriMatcher.match(uri))
			{
				case URI_TOPS:
					Logger.d("URI_CONTACTS");
					break;

				case URI_TOPS_ID:
					String id = uri.getLastPathSegment();
					Logger.d("URI_CONTACTS_ID, " + id);
					if (TextUtils.isEmpty(selection))
					{
						selection = _ID + " = " + id;
					}
					else
					{
						selection = "(" + selection + ") AND " + _ID + " = " + id;
					}
					break;

				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}
			db = dbHelper.getWritableDatabase();
			int cnt = db.delete(TOPS_TABLE, selection, selectionArgs);
			// Notifies the URI that was passed in, whether it names the table or a single row.
			getContext().getContentResolver().notifyChange(uri, null);
			return cnt;
		}

		/**
		 * Uses the same selection rules as delete and returns the number of rows
		 * SQLiteDatabase.update changed.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			Logger.d("update, " + uri.toString());
			switch (uriMatcher.match(uri))
			{
				case URI_TOPS:
					Logger.d("URI_CONTACTS");
					break;

				case URI_TOPS_ID:
					String id = uri.getLastPathSegment();
					Logger.d("URI_CONTACTS_ID, " + id);
					if (TextUtils.isEmpty(selection))
					{
						selection = _ID + " = " + id;
					}
					else
					{
						selection = "(" + selection + ") AND " + _ID + " = " + id;
					}
					break;

				default:
					throw new IllegalArgumentException("Wrong URI: " + uri);
			}
			db = dbHelper.getWritableDatabase();
			int cnt = db.update(TOPS_TABLE, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return cnt;
		}

		/**
		 * Unlike the other operations, an unknown URI yields null here instead of an exception.
		 */
		@Override
		public String getType(Uri uri)
		{
			Logger.d("getType, " + uri.toString());
			switch (uriMatcher.match(uri))
			{
				case URI_TOPS:
					return TOP_CONTENT_TYPE;

				case URI_TOPS_ID:
					return TOP_CONTENT_ITEM_TYPE;
			}
			return null;
		}
		
		/**
		 * An inner class, so every instance belongs to the provider that created it. Only DB_NAME
		 * and DB_VERSION decide which file is opened and whether onCreate or onUpgrade runs.
		 */
		private class DBHelper extends SQLiteOpenHelper
		{
			public DBHelper(Context context)
			{
				super(context, DB_NAME, null, DB_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(DB_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				// Any other version pair leaves the schema untouched. For the 1-to-2 step, five
				// ALTER statements add the style, stroke and pathRange columns. Older rows then
				// read back as style FILL, stroke meter and width 0, and pathRange -1.
				if (oldVersion == 1 && newVersion == 2)
				{
					db.execSQL("alter table " + TOPS_TABLE + " add column " + STYLE + " text default '" + styleEnumToString(Style.FILL) + "'");
					db.execSQL("alter table " + TOPS_TABLE + " add column " + STROKE_METER + " real default 0");
					db.execSQL("alter table " + TOPS_TABLE + " add column " + STROKE_WIDTH + " real default 0");
					db.execSQL("alter table " + TOPS_TABLE + " add column " + STROKE_JOIN + " text default ''");
					db.execSQL("alter table " + TOPS_TABLE + " add column " + PATH_RANGE + " real default -1");
				}
			}
		}
	}
}
