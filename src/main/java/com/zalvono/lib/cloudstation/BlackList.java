/*
 * Builds titled sections of sync-filter settings and writes them to a text file in an INI-like
 * format. The settings cover version, forbidden characters and length limits, file name, extension
 * and prefix rules, directory rules and an empty EA section. The constructor fills the sections in
 * a fixed order, and create() writes them in that same order through SectionContent.write. Each
 * value renders itself through toString: a bare string for StringValue, or a quoted,
 * comma-separated list for ListValue. The white-listed extensions are also kept in a set, so
 * checkInWhiteList can test a name without reading the written file.
 */
package com.zalvono.lib.cloudstation;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BlackList {
	/**
	 * Filled in the constructor from the same array written as white_ext, so checkInWhiteList and
	 * the written file agree. It stays null only until the constructor reaches that step.
	 */
	private Set<String> mWhiteListSet;
	private final Context mContext;
	/**
	 * Sections in the order they were added; create() writes them in this order, so the
	 * constructor's Version section comes before any added later.
	 */
	private final ArrayList<SectionContent> mList;

	private static final String TITLE_VERSION = "Version";
	private static final String TITLE_COMMON = "Common";
	private static final String TITLE_FILE = "File";
	private static final String TITLE_DIRECTORY = "Directory";
	private static final String TITLE_EA = "EA";

	private static final String KEY_MAJOR = "major";
	private static final String KEY_MINOR = "minor";

	private static final String KEY_BLACK_CHAR = "black_char";
	private static final String KEY_MAX_LENGTH = "max_length";
	private static final String KEY_MAX_PATH = "max_path";

	private static final String KEY_BLACK_NAME = "black_name";
	private static final String KEY_BLACK_PREFIX = "black_prefix";
	private static final String KEY_BLACK_EXT = "black_ext";
	private static final String KEY_MAX_SIZE = "max_size";
	private static final String KEY_WHITE_EXT = "white_ext";

	public BlackList(final Context context) {
		mContext = context;
		mList = new ArrayList<SectionContent>();
		mWhiteListSet = null;

		// [Section] Version
		SectionContent section1 = new SectionContent(TITLE_VERSION);
		section1.addPair(KEY_MAJOR, 1);
		section1.addPair(KEY_MINOR, 0);

		addSection(section1);

		// [Section] Common
		SectionContent section2 = new SectionContent(TITLE_COMMON);
		// Stored as a StringValue, so it is written exactly as this literal reads at run time,
		// with no quoting added around it, unlike list values.
		section2.addPair(KEY_BLACK_CHAR, "\":*?\\\"<>|\\\\/\"");
		section2.addPair(KEY_MAX_LENGTH, 255);
		section2.addPair(KEY_MAX_PATH, 255);

		addSection(section2);

		// [Section] File
		SectionContent section3 = new SectionContent(TITLE_FILE);
		final String[] blackExt = { "tmp", "temp", "swp", "lnk" };
		section3.addPairs(KEY_BLACK_EXT, blackExt);
		final String[] blackName = { "desktop.ini", ".ds_store", "Icon\\r",
				".nomedia", "@eaDir" };
		section3.addPairs(KEY_BLACK_NAME, blackName);
		final String[] blackPrefix = { "._", "~" };
		section3.addPairs(KEY_BLACK_PREFIX, blackPrefix);
		// Converts the saved megabyte setting to bytes, e.g. a saved 10 gives 10 * 1024 * 1024 =
		// 10485760.
		section3.addPair(KEY_MAX_SIZE,
				Config.getSavedFileSize(mContext) * 1024 * 1024); // MB to bytes

		mWhiteListSet = new HashSet<String>();
		final String[] whiteExt = { "doc", "docm", "docx", "dot", "dotm",
				"dotx", "ppt", "pptx", "pot", "potx", "pps", "ppsx", "xls",
				"xlsm", "xlsx", "xlt", "xltx", "pdf", "txt", "html", "htm",
				"odt", "ods", "odp", "epub", "mobi", "prc" };
		for (String s : whiteExt) {
			mWhiteListSet.add(s);
		}
		section3.addPairs(KEY_WHITE_EXT, whiteExt);

		addSection(section3);

		// [Section] Directory
		SectionContent section4 = new SectionContent(TITLE_DIRECTORY);
		final String[] blackNameDir = { "@eaDir" };
		section4.addPairs(KEY_BLACK_NAME, blackNameDir);

		addSection(section4);

		// [Section] EA
		SectionContent section5 = new SectionContent(TITLE_EA);

		addSection(section5);
	}

	public void addSection(SectionContent content) {
		mList.add(content);
	}

	/**
	 * Takes the text after the last dot, e.g. "report.pdf" gives "pdf", a match, while
	 * "report.PDF" gives "PDF", which fails because the set lookup is case-sensitive. A name with
	 * no dot makes lastIndexOf return -1, so the whole name is tested as the extension.
	 */
	public boolean checkInWhiteList(final String filename) {
		int pos = filename.lastIndexOf(".");
		String ext = filename.substring(pos + 1);
		return mWhiteListSet.contains(ext);
	}

	/**
	 * Returns true only when every section was written and the writer closed. Any IOException
	 * while creating or writing makes it return false, and a partly written file can remain.
	 */
	public boolean create(final String path) {
		boolean rslt = false;
		File file = new File(path);
		if (!file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileWriter writer = new FileWriter(file);

			for (final SectionContent content : mList) {
				content.write(writer);
			}

			writer.close();
			rslt = true;
		} catch (IOException e) {
		}

		return rslt;
	}

	class SectionContent {
		private final HashMap<String, BaseValue> mContent;
		private final String mTitle;

		public SectionContent(final String title) {
			mTitle = title;
			mContent = new HashMap<String, BaseValue>();
		}

		public void addPairs(final String key, final String[] values) {
			ListValue list = new ListValue();
			list.add(values);
			mContent.put(key, list);
		}

		public void addPair(final String key, final String value) {
			mContent.put(key, new StringValue(value));
		}

		public void addPair(final String key, final long value) {
			mContent.put(key, new StringValue(value));
		}

		/**
		 * Writes a "[Title]" header, one "key = value" line per entry and a blank separator line.
		 * Entries come from a HashMap, so their order inside a section is not fixed. An empty
		 * section such as EA yields only the header and the blank line.
		 */
		public void write(FileWriter writer) throws IOException {
			writer.write(String.format("[%s]\n", mTitle));
			for (final String key : mContent.keySet()) {
				final BaseValue value = mContent.get(key);
				writer.write(String.format("%s = %s\n", key, value.toString()));
			}
			writer.write("\n");
		}
	}

	class BaseValue {

	}

	class ListValue extends BaseValue {
		ArrayList<String> mList;

		ListValue() {
			mList = new ArrayList<String>();
		}

		public void add(final String[] value) {
			for (final String v : value)
				mList.add(v);
		}

		public void add(final Set<String> value) {
			mList.addAll(value);
		}

		public void add(final String value) {
			mList.add(value);
		}

		/**
		 * Quotes each item and joins the items with ", ", e.g. tmp and temp become "tmp", "temp".
		 * An empty list yields an empty string. The head flag keeps the separator off the first
		 * item.
		 */
		@Override
		public String toString() {
			String out = "";
			boolean head = true;
			for (final String value : mList) {
				if (!head)
					out += ", ";
				out += "\"" + value + "\"";
				head = false;
			}
			return out;
		}
	}

	class StringValue extends BaseValue {
		private final String mValue;

		public StringValue(final String value) {
			mValue = value;
		}

		public StringValue(final long value) {
			mValue = String.valueOf(value);
		}

		@Override
		public String toString() {
			return mValue;
		}

	}

}
