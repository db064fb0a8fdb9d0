/*
 * Holds the layout and style values of one piece of text (its string, width and height limit,
 * offsets, scales, colour, typeface, font size, alignment, fill flag and a tag) and moves arrays
 * of them through an Android Parcel and a local SQLite table. The nested content provider owns the
 * table. getTIR and putTIR reach it through the ContentResolver, which routes to query, insert and
 * delete, where a UriMatcher tells the whole-table URI apart from the single-row URI before any
 * SQL runs. putTIR saves an array under one name key by first deleting every row with that key and
 * then inserting one row per element with its array index; getTIR reads the rows back in that
 * index order. Parcel writing and reading list the fields in the same fixed order, so the two must
 * change together.
 */
package org.brivovo.android.photobar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Value holder with fifteen public mutable fields. The constructors, the Parcel methods and the
 * provider's getTIR and putTIR each copy every field by hand, so a new field has to be added to
 * all of them and to the table columns.
 */
public class TIR implements Parcelable
{
	public String text;
	public float width;
	public float maxHeight;
	public float translateX;
	public float translateY;
	public float scaleText;
	public float scaleRectTextTranslate;
	public int color;
	public String typeface;
	public float fontSize;
	public float scaleFontX;
	public int alignment;
	public int fillRect;
	public float scale;
	public String tag;
	
	public final static String WISHINGS_IN_RECT_DEFAULT = "WISHINGS_IN_RECT_DEFAULT";

	/**
	 * Leaves every field at its Java default, with null strings and zero numbers; getTIR fills the
	 * fields in after creating the object.
	 */
	public TIR()
	{
		
	}

	/**
	 * Each argument is stored in the field of the same position; startFontSize becomes fontSize.
	 */
	public TIR(	String text,
						float width,
						float maxHeight,
						float translateX,
						float translateY,
						float scaleText,
						float scaleRectTextTranslate,
						int color,
						String typeface,
						float startFontSize,
						float scaleFontX,
						int alignment,
						int fillRect,
						float scale,
						String tag)
	{
		this.text = text;
		this.width = width;
		this.maxHeight = maxHeight;
		this.translateX = translateX;
		this.translateY = translateY;
		this.scaleText = scaleText;
		this.scaleRectTextTranslate = scaleRectTextTranslate;
		this. color = color;
		this.typeface = typeface;
		this.fontSize = startFontSize;
		this.scaleFontX = scaleFontX;
		this.alignment = alignment;
		this.fillRect = fillRect;
		this.scale = scale;
		this.tag = tag;
	}

	/**
	 * Copies every field of another instance. Strings are immutable, so sharing them still leaves
	 * the copy independent of the source. A null argument throws NullPointerException.
	 */
	public TIR(TIR textInRect)
	{
		text = textInRect.text;
		width = textInRect.width;
		maxHeight = textInRect.maxHeight;
		translateX = textInRect.translateX;
		translateY = textInRect.translateY;
		scaleText = textInRect.scaleText;
		scaleRectTextTranslate = textInRect.scaleRectTextTranslate;
		color = textInRect.color;
		typeface = textInRect.typeface;
		fontSize = textInRect.fontSize;
		scaleFontX = textInRect.scaleFontX;
		alignment = textInRect.alignment;
		fillRect = textInRect.fillRect;
		scale = textInRect.scale;
		tag = textInRect.tag;
	}

	/**
	 * Stores TIR arrays as rows of one table, one row per element, grouped by the NAME key and
	 * ordered by INDEX.
	 */
	public static class TIR_Provider_xmas extends ContentProvider
	{
		public static final String _ID = "_id";
		public static final String NAME = "name";
		public static final String INDEX = "indx";
		public static final String TEXT = "texttext";
		public static final String WIDTH = "width";
		public static final String MAX_HEIGHT = "maxHeight";
		public static final String TRANSLATE_X = "translateX";
		public static final String TRANSLATE_Y = "translateY";
		public static final String SCALE_TEXT = "scaleText";
		public static final String SCALE_RECT_TEXT_TRANSLATE= "scaleRectTextTranslate";
		public static final String COLOR = "color";
		public static final String TYPEFACE = "typeface";
		public static final String FONTSIZE = "fontSize";
		public static final String SCALE_FONT_X = "scaleFontX";
		public static final String SCALE_FONT_Y = "scaleFontY";
		public static final String ALIGNMENT = "alignment";
		public static final String FILL_RECT = "fillRect";
		public static final String SCALE = "scale";
		public static final String TIR_TAG = "tag";
		
		/**
		 * The ContentResolver routes TIR_CONTENT_URI to this provider only if this authority
		 * matches the provider's manifest entry.
		 */
		static final String AUTHORITY = "org.brivovo.android.photobarxmas.TIRs";
		static final String TIRS_TABLE = "tirs";
		public static final Uri TIR_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TIRS_TABLE);
		/**
		 * Returned by getType for the whole-table URI; the item type below is returned for a URI
		 * that ends in a row id.
		 */
		static final String TIR_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd." + AUTHORITY + "." + TIRS_TABLE;
		static final String TIR_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd." + AUTHORITY + "." + TIRS_TABLE;
		static final String DB_NAME = "tir";
		static final int DB_VERSION = 1;
		/**
		 * Floats map to real columns, ints to integer and strings to text. INDEX is a text column
		 * even though putTIR stores an int in it.
		 */
		static final String DB_CREATE = "create table "
				+ TIRS_TABLE
				+ "("
				+ _ID
				+ " integer primary key autoincrement, "
				+ NAME
				+ " text, "
				+ INDEX
				+ " text, "
				+ TEXT
				+ " text, "
				+ WIDTH + " real, "
				+ MAX_HEIGHT + " real, "
				+ TRANSLATE_X + " real, "
				+ TRANSLATE_Y + " real, "
				+ SCALE_TEXT + " real, "
				+ SCALE_RECT_TEXT_TRANSLATE + " real, "
				+ COLOR + " integer, "
				+ TYPEFACE + " text, "
				+ FONTSIZE + " real, "
				+ SCALE_FONT_X + " real, "
				+ SCALE_FONT_Y + " real, "
				+ ALIGNMENT + " integer, "
				+ FILL_RECT + " integer, "
				+ SCALE + " real,"
				+ TIR_TAG + " text"
				+ ");";
		private DBHelper dbHelper;
		/**
		 * Set again from dbHelper on each call. SQLiteOpenHelper keeps its open database, so these
		 * calls share one connection.
		 */
		private SQLiteDatabase db;
		private static final UriMatcher uriMatcher;
		static {
			// Unmatched URIs give NO_MATCH, which falls through to the default branch in query,
			// delete and update and throws there. The # pattern accepts only a numeric last
			// segment, such as tirs/7.
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(AUTHORITY, "tirs", TIR_Provider_xmas.URI_TIRS);
			uriMatcher.addURI(AUTHORITY, "tirs/#", TIR_Provider_xmas.URI_TIRS_ID);
		}

		public TIR_Provider_xmas()
		{
		}

		/**
		 * Only builds the helper. The database file is opened or created lazily on the first
		 * getWritableDatabase call. Returning true reports that the provider loaded.
		 */
		@Override
		public boolean onCreate()
		{
			Logger.d("", "onCreate");
			dbHelper = new DBHelper(getContext());
			return true;
		}
		
		/**
		 * Returns null, not an empty array, when no row has the key. Each row's cursor position
		 * becomes its array slot, so rows with indexes 0, 1 and 2 fill slots 0, 1 and 2.
		 */
		public static TIR[] getTIR(String wishings_in_rect_key, Context context)
		{

			TIR[] textInRect = null;


			// Rows come back sorted by their stored index as a number (the column holds text), so
			// the array keeps the order putTIR saved, also past ten elements.
			Cursor c = context.getContentResolver().query(TIR_CONTENT_URI, null, NAME + "=?", new String[] { String.valueOf(wishings_in_rect_key) }, "CAST(" + INDEX + " AS INTEGER) ASC");
			if(c.getCount() != 0)
			{
				textInRect = new TIR[c.getCount()];
				// moveToNext starts from position -1, so the first call lands on row 0 and the
				// loop visits every row once.
				while (c.moveToNext())
				{
					int pos = c.getPosition();
					textInRect[pos] = new TIR();
					textInRect[pos].text = c.getString(c.getColumnIndex(TIR_Provider_xmas.TEXT));
					textInRect[pos].width = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.WIDTH));
					textInRect[pos].maxHeight = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.MAX_HEIGHT));
					textInRect[pos].translateX = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.TRANSLATE_X));
					textInRect[pos].translateY = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.TRANSLATE_Y));
					textInRect[pos].scaleText = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.SCALE_TEXT));
					textInRect[pos].scaleRectTextTranslate = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.SCALE_RECT_TEXT_TRANSLATE));
					textInRect[pos].color = c.getInt(c.getColumnIndex(TIR_Provider_xmas.COLOR));
					textInRect[pos].typeface = c.getString(c.getColumnIndex(TIR_Provider_xmas.TYPEFACE));
					textInRect[pos].fontSize = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.FONTSIZE));
					textInRect[pos].scaleFontX = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.SCALE_FONT_X));
					textInRect[pos].alignment = c.getInt(c.getColumnIndex(TIR_Provider_xmas.ALIGNMENT));
					textInRect[pos].fillRect = c.getInt(c.getColumnIndex(TIR_Provider_xmas.FILL_RECT));
					textInRect[pos].scale = c.getFloat(c.getColumnIndex(TIR_Provider_xmas.SCALE));
					textInRect[pos].tag = c.getString(c.getColumnIndex(TIR_Provider_xmas.TIR_TAG));
				}
			}
			// Closed after the copy, because the TIR objects hold plain values and no longer
			// depend on the cursor.
			c.close();

			return textInRect;
		}
		
		/**
		 * Replaces, rather than merges, everything stored under the key: the delete runs first, so
		 * a shorter array leaves no stale rows with higher indexes behind.
		 */
		public static void putTIR(TIR[] textInRect, String wishings_in_rect_key, Context context)
		{
			context.getContentResolver().delete(
					TIR_CONTENT_URI, 
					TIR_Provider_xmas.NAME + "=?", 
					new String[] { String.valueOf(wishings_in_rect_key) });
			// An empty array inserts nothing, and a later getTIR with the same key then returns
			// null.
			for(int i = 0; i < textInRect.length; ++i)
			{
				ContentValues cv = new ContentValues();
				cv.put(TIR_Provider_xmas.NAME, wishings_in_rect_key);
				// The element's array position is saved so that getTIR can restore the same order.
				cv.put(TIR_Provider_xmas.INDEX, i);
				cv.put(TIR_Provider_xmas.TEXT, textInRect[i].text);
				cv.put(TIR_Provider_xmas.WIDTH, textInRect[i].width);
				cv.put(TIR_Provider_xmas.MAX_HEIGHT, textInRect[i].maxHeight);
				cv.put(TIR_Provider_xmas.TRANSLATE_X, textInRect[i].translateX);
				cv.put(TIR_Provider_xmas.TRANSLATE_Y, textInRect[i].translateY);
				cv.put(TIR_Provider_xmas.SCALE_TEXT, textInRect[i].scaleText);
				cv.put(TIR_Provider_xmas.SCALE_RECT_TEXT_TRANSLATE, textInRect[i].scaleRectTextTranslate);
				cv.put(TIR_Provider_xmas.COLOR, textInRect[i].color);
				cv.put(TIR_Provider_xmas.TYPEFACE, textInRect[i].typeface);
				cv.put(TIR_Provider_xmas.FONTSIZE, textInRect[i].fontSize);
				cv.put(TIR_Provider_xmas.SCALE_FONT_X, textInRect[i].scaleFontX);
				cv.put(TIR_Provider_xmas.ALIGNMENT, textInRect[i].alignment);
				cv.put(TIR_Provider_xmas.FILL_RECT, textInRect[i].fillRect);
				cv.put(TIR_Provider_xmas.SCALE, textInRect[i].scale);
				cv.put(TIR_Provider_xmas.TIR_TAG, textInRect[i].tag);
				
				// Each insert goes through the provider's insert, which also notifies observers
				// once per row.
				context.getContentResolver().insert(TIR_CONTENT_URI, cv);
			}
		}

		/**
		 * Serves both URI forms. For the table URI without a sort order the rows are sorted by
		 * NAME; for an item URI the row id is added to the selection.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder)
		{
			Logger.d("", "query, " + uri.toString());
			// проверяем Uri
			switch (uriMatcher.match(uri))
			{
			case URI_TIRS: // общий Uri
				Logger.d("", "URI_CONTACTS");
				// если сортировка не указана, ставим свою - по имени
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = NAME + " ASC";
				}
				break;
			case URI_TIRS_ID: // Uri с ID
				// The id is a number because of the # pattern. For example, tirs/7 with no caller
				// selection gives the selection _id = 7.
				String id = uri.getLastPathSegment();
				Logger.d("", "URI_ID, " + id);
				// добавляем ID к условию выборки
				if (TextUtils.isEmpty(selection))
				{
					selection = _ID + " = " + id;
				}
				else
				{
					// The ID condition is ANDed onto the caller's selection, in brackets so that an
					// OR in it can only narrow the rows the caller asked for.
					selection = "(" + selection + ") AND " + _ID + " = " + id;
				}
				break;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
			}

			// Writable even for reads, so the same cached database object serves query and the
			// write methods.
			db = dbHelper.getWritableDatabase();

			Cursor cursor = db.query(TIRS_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			// просим ContentResolver уведомлять этот курсор
			// об изменениях данных в TIR_CONTENT_URI
			cursor.setNotificationUri(getContext().getContentResolver(),
					TIR_CONTENT_URI);
			return cursor;
		}

		/**
		 * Unlike the other methods, an unmatched URI does not throw here: contentType stays null
		 * and null is returned.
		 */
		@Override
		public String getType(Uri uri)
		{
			String contentType = null;
			Logger.d("getType, " + uri.toString());
			switch (uriMatcher.match(uri))
			{
			case URI_TIRS:
				contentType = TIR_CONTENT_TYPE;
				break;

			case URI_TIRS_ID:
				contentType = TIR_CONTENT_ITEM_TYPE;
				break;
			}
			return contentType;
		}

		/**
		 * Accepts only the table URI; a row URI throws, because new rows get their id from
		 * autoincrement.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			Logger.d("insert, " + uri.toString());
			if (uriMatcher.match(uri) != URI_TIRS)
			{
				throw new IllegalArgumentException("Wrong URI: " + uri);
			}
			db = dbHelper.getWritableDatabase();
			// db.insert returns -1 when the row cannot be inserted, and that value then becomes
			// the last segment of resultUri.
			long rowID = db.insert(TIRS_TABLE, null, values);
			Uri resultUri = ContentUris.withAppendedId(TIR_CONTENT_URI, rowID);
			// уведомляем ContentResolver, что данные по адресу resultUri
			// изменились
			getContext().getContentResolver().notifyChange(resultUri, null);
			return resultUri;
		}

		/**
		 * Returns the number of rows removed.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			Logger.d("delete, " + uri.toString());
			switch (uriMatcher.match(uri))
			{
			// With the table URI and a null selection, SQLite deletes every row in the table.
			case URI_TIRS:
				Logger.d("URI_CONTACTS");
				break;
			case URI_TIRS_ID:
				String id = uri.getLastPathSegment();
				Logger.d("URI_CONTACTS_ID, " + id);
				if (TextUtils.isEmpty(selection))
				{
					selection = _ID + " = " + id;
				}
				else
				{
					// For example, selection "name=?" on tirs/3 becomes "(name=?) AND _id = 3".
					selection = "(" + selection + ") AND " + _ID + " = " + id;
				}
				break;
			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
			}

			db = dbHelper.getWritableDatabase();
			int cnt = db.delete(TIRS_TABLE, selection, selectionArgs);
			// уведомляем ContentResolver, что данные изменились по адресу uri
			getContext().getContentResolver().notifyChange(uri, null);
			return cnt;
		}

		/**
		 * Builds its selection the same way as delete and returns the number of rows changed.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection,
				String[] selectionArgs)
		{
			Logger.d("update, " + uri.toString());

			switch (uriMatcher.match(uri))
			{
			case URI_TIRS:
				Logger.d("URI_CONTACTS");
				break;
			case URI_TIRS_ID:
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
			int cnt = db.update(TIRS_TABLE, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return cnt;
		}

		/**
		 * Compile-time constants, so they work as switch case labels and in the static initializer
		 * above, even though they are declared after both.
		 */
		private static final int URI_TIRS = 1;

		private static final int URI_TIRS_ID = 2;

		/**
		 * Creates the table when the database file is first opened.
		 */
		private class DBHelper extends SQLiteOpenHelper
		{
			public DBHelper(Context context)
			{
				// конструктор суперкласса
				super(context, DB_NAME, null, DB_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// Creates the table the first time the database file is made. The SCALE_FONT_Y
				// column has no TIR field; putTIR and getTIR never use it.
				db.execSQL(DB_CREATE);
			}

			/**
			 * Runs only once DB_VERSION rises above the version stored in the file; at version 1
			 * it is never called.
			 */
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion)
			{
			}
		}
	}

	/**
	 * Android finds this field by the name CREATOR when it rebuilds TIR objects from a Parcel.
	 */
	public final static Parcelable.Creator<TIR> CREATOR = new Creator<TIR>()
	{
		@Override
		public TIR createFromParcel(Parcel in)
		{
			return new TIR(in);
		}

		@Override
		public TIR[] newArray(int size)
		{
			return new TIR[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; any difference in order or
	 * type would shift every later value.
	 */
	public TIR(Parcel parcel)
	{
		text = parcel.readString();
		width = parcel.readFloat();
		maxHeight = parcel.readFloat();
		translateX = parcel.readFloat();
		translateY = parcel.readFloat();
		scaleText = parcel.readFloat();
		scaleRectTextTranslate= parcel.readFloat();
		color = parcel.readInt();
		typeface = parcel.readString();
		fontSize = parcel.readFloat();
		scaleFontX = parcel.readFloat();
		alignment = parcel.readInt();
		fillRect = parcel.readInt();
		scale = parcel.readFloat();
		tag = parcel.readString();

	}

	/**
	 * Zero means the object holds no file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes the fields in the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(text);
		dest.writeFloat(width);
		dest.writeFloat(maxHeight);
		dest.writeFloat(translateX);
		dest.writeFloat(translateY);
		dest.writeFloat(scaleText);
		dest.writeFloat(scaleRectTextTranslate);
		dest.writeInt(color);
		dest.writeString(typeface);
		dest.writeFloat(fontSize);
		dest.writeFloat(scaleFontX);
		dest.writeInt(alignment);
		dest.writeInt(fillRect);
		dest.writeFloat(scale);
		dest.writeString(tag);
	}
	
	/**
	 * Deep-copies the array through the copy constructor, so editing a clone's elements leaves the
	 * source untouched. A null element throws NullPointerException.
	 */
	static public TIR[] cloneArray(TIR[] textInRect)
	{
		TIR[] cloneTextInRect = new TIR[textInRect.length];
		for(int i = 0; i < textInRect.length; ++i)
			cloneTextInRect[i] = new TIR(textInRect[i]);
		
		return cloneTextInRect;
	}
	
	/**
	 * Casts each element to TIR; an element of another type throws ClassCastException, and a null
	 * element stays null.
	 */
	static public TIR[] castArray(Parcelable[] parcelables)
	{
		TIR[] castTextInRect = new TIR[parcelables.length];
		for(int i = 0; i < parcelables.length; ++i)
			castTextInRect[i] = (TIR)(parcelables[i]);
		
		return castTextInRect;
	}
}
