/*
 * Holds the shared vocabulary of the JSON API: enums that map fixed integer wire codes to
 * constants and back, small key/value records with typed lookup helpers, a minimal item reference,
 * and the base service path. Each enum stores its code in mValue, exposes it through getValue and
 * reverses it with a linear getByInt search. BASE_SERVICE_PATH is mutable state shared with
 * subclasses: ResolveService.Init can replace it at run time, and media request URLs are built
 * from it.
 */
package com.caltaren.app.api.json;

import java.util.Collection;

public class JsonService {

	public static enum Advisory {
		NR(0), PG1(1), PG2(2), PG3(3), PG4(4), R(5);

		/**
		 * The integer code sent over the wire for this constant; it is set once by the constructor
		 * and returned by getValue, so changing a number changes what the server sees.
		 */
		private int mValue;

		private Advisory(int value) {
			mValue = value;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose code equals
		 * value, or null when none does, so Advisory.getByInt(6) yields null and callers must
		 * check for it.
		 */
		public static Advisory getByInt(int value) {
			for (Advisory level: Advisory.values()) {
				if (level.mValue == value) {
					return level;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	public static enum ContentType {
		SVOD(0), DVR(1), Games(2), Karaoke(3), LiveTV(4), Music(5),
				Podcast(6), Radio(7), ArcPlus(8), VOD(9);

		private int mValue;

		private ContentType(int value) {
			mValue = value;
		}

		public static ContentType getByInt(int value) {
			for (ContentType contentType: ContentType.values()) {
				if (contentType.mValue == value) {
					return contentType;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	public static enum ContentGenreType {
		UnknownGenreType(0), TVGenreType(1), VodGenreType(2),
				ProgramGenreType(3), ArcplusGenreType(4);

		private int mValue;

		private ContentGenreType(int value) {
			mValue = value;
		}

		public static ContentGenreType getByInt(int value) {
			for (ContentGenreType genreType: ContentGenreType.values()) {
				if (genreType.mValue == value) {
					return genreType;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	/**
	 * Codes here are not contiguous: -1, 0 to 7, 100 to 107 and 120 to 128, so getByInt(8) or
	 * getByInt(110) returns null.
	 */
	public static enum OnDemandRequestType {
		AllItems(-1), Today(0), Yesterday(1), BeforeYesterday(2),
				ThreeDaysAgo(3), FourDaysAgo(4), FiveDaysAgo(5),
				SixDaysAgo(6), SevenDaysAgo(7), LastWeek(100), JustAdded(101),
				Featured(102), TopHundredWatched(103), TopHundredRated(104),
				TopHundredWatchedMonth(105), TopHundredWatchedWeek(106),
				TopHundredNew(107), SearchByActors(120), SearchByDirectors(
						121), SearchByName(122), SearchByDescription(123),
				SearchByDate(124), SearchByDateRange(125), FreeItems(126),
				SearchByDateRangExpanded(127), SearchByKeywordInChannels(128);

		private int mValue;

		private OnDemandRequestType(int value) {
			mValue = value;
		}

		public static OnDemandRequestType getByInt(int value) {
			for (OnDemandRequestType type: OnDemandRequestType.values()) {
				if (type.mValue == value) {
					return type;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	public static enum Period {
		NA(0), Day(1), Week(2), SemiMonth(3), Month(4), Year(5);

		private int mValue;

		private Period(int value) {
			mValue = value;
		}

		public static Period getByInt(int value) {
			for (Period period: Period.values()) {
				if (period.mValue == value) {
					return period;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum RegisterInfoType {
		NA(0), Activate(1), Confirm(2), Register(3), RequestAdultPIN(4);

		private int mValue;

		private RegisterInfoType(int value) {
			mValue = value;
		}

		public static RegisterInfoType getByInt(int value) {
			for (RegisterInfoType infoType: RegisterInfoType.values()) {
				if (infoType.mValue == value) {
					return infoType;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	/**
	 * Codes start at 1, so getByInt(0) returns null.
	 */
	public static enum RelatedType {
		children(1), showing(2), similar(3), details(4), IDs(5);

		private int mValue;

		private RelatedType(int value) {
			mValue = value;
		}

		public static RelatedType getByInt(int value) {
			for (RelatedType relatedType: RelatedType.values()) {
				if (relatedType.mValue == value) {
					return relatedType;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Codes start at 1, so Status.getByInt(0) returns null rather than a default constant.
	 */
	public static enum Status {
		Available(1), Enabled(2), NA(3), PreviewAvailable(4);

		private int mValue;

		private Status(int value) {
			mValue = value;
		}

		public static Status getByInt(int value) {
			for (Status status: Status.values()) {
				if (status.mValue == value) {
					return status;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum StreamQualityPreset {
		VQ(0), SQ(1), HQ(2), GQ(3), EQ(4), BQ(5);

		private int mValue;

		private StreamQualityPreset(int value) {
			mValue = value;
		}

		public static StreamQualityPreset getByInt(int value) {
			for (StreamQualityPreset preset: StreamQualityPreset.values()) {
				if (preset.mValue == value) {
					return preset;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	};

	public static enum VodType {
		All(0), VOD(1), SVOD(2), PPV(3);

		private int mValue;

		private VodType(int value) {
			mValue = value;
		}

		public static VodType getByInt(int value) {
			for (VodType type: VodType.values()) {
				if (type.mValue == value) {
					return type;
				}
			}
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static class KeyIValue extends JsonApiObject {
		public String key;
		/**
		 * Boxed so it stays null after the no-argument constructor; the two-argument constructor
		 * boxes its int.
		 */
		public Integer value;

		public KeyIValue() {
		}

		public KeyIValue(String key, int value) {
			this.key = key;
			this.value = value;
		}
	}

	public static class KeyValue extends JsonApiObject {

		public String key;
		public String value;
		/**
		 * Optional; the two-argument constructor leaves it null.
		 */
		public String description;

		public KeyValue() {
		}

		public KeyValue(String key, String value) {
			this(key, value, null);
		}

		public KeyValue(String key, String value, String description) {
			this.key = key;
			this.value = value;
			this.description = description;
		}

		/**
		 * Returns the first entry whose key matches, parsed as an int, and the search stops there
		 * even if parsing fails. Any exception, from a null collection, null key, null element or
		 * unparsable value, is printed and defaultValue returned. Example: entries ("a","x") then
		 * ("a","5") give defaultValue for "a", not 5.
		 */
		public static int getIValue(Collection<KeyValue> collection, String key, int defaultValue) {
			try {
				for (KeyValue kv: collection) {
					if (key.equals(kv.key)) {
						return Integer.parseInt(kv.value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defaultValue;
		}

		/**
		 * Same first-match rule as getIValue; a matched entry whose value is null makes
		 * Float.parseFloat throw, which also yields defaultValue.
		 */
		public static float getFValue(Collection<KeyValue> collection, String key, float defaultValue) {
			try {
				for (KeyValue kv: collection) {
					if (key.equals(kv.key)) {
						return Float.parseFloat(kv.value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defaultValue;
		}

		/**
		 * Returns the matched value unparsed, which may itself be null; defaultValue comes back
		 * only when no key matches or the search throws.
		 */
		public static String getSValue(Collection<KeyValue> collection, String key, String defaultValue) {
			try {
				for (KeyValue kv: collection) {
					if (key.equals(kv.key)) {
						return kv.value;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defaultValue;
		}
	}

	/**
	 * Names an item by numeric id plus an integer content type code; MediaService embeds it in
	 * stream requests.
	 */
	public static class ProtoItem extends JsonApiObject {
		public int id;
		public int contentType;
	}

	/**
	 * Not final: ResolveService.Init.sendRequest overwrites it with the end_point value plus a
	 * trailing slash. The trailing slash matters because callers append path segments directly.
	 */
	protected static String BASE_SERVICE_PATH = "http://service-host.example/";

}
