/*
 * Holds one form field: its key, caption, type code, editable flag, initial and current value,
 * plus a lookup spec for choice fields. The spec is parsed on first use by loadLookup and, for
 * LOOKUPS, sorted by display text once by sortLookup; both results are cached and reused by later
 * calls. isChanged compares the current value with the initial one.
 */
package si.calvovan;

import java.util.Arrays;
import java.util.Comparator;

class EditorField {

	String	fName;
	String	fCaption;
	/**
	 * One of the constants below; EditorActivity relies on their order, testing ranges such as
	 * fType<=NUMBER.
	 */
	int		fType;
	String	fLookup;
	boolean	fEditable;
	String	fInitial;
	String	fValue;
	
	public static final int TEXT = 1;
	public static final int TEXT_URL = 2;
	public static final int TEXT_CAPWORDS = 3;
	public static final int TEXT_PASSWORD = 4;
	public static final int NUMBER = 5;
	public static final int DATE = 6;
	public static final int DATETIME = 7;
	public static final int LOOKUP = 8;
	public static final int LOOKUPS = 9;
	public static final int CHECK = 10;
	public static final int IMAGE = 11;
	public static final int IMAGES = 12;
	public static final int DOCUMENT = 13;
	public static final int DOCUMENTS = 14;
	public static final int HTML = 15;
	public static final int BUTTONS = 16;
	
	/**
	 * Rows of {key, display text}, null until loadLookup runs.
	 */
	String[][] lookupPairs=null;
	String[] lookupNames=null;

	public boolean isChanged() {
		// Needs fInitial to be non-null; a null fValue counts as changed.
		return !fInitial.equals(fValue);
	}
	
	void loadLookup() {
		if (lookupPairs==null) {
			// Entries are separated by ";" and may be wrapped in double quotes; inside, key and
			// display text split at "=". Example: "\"1=Yes\";\"0=No\"" gives {1,Yes} and {0,No}. A
			// missing part becomes "", and text after a second "=" is dropped.
			String[] pairs=fLookup.split(";");
			lookupPairs=new String[pairs.length][2];
			for (int i=0; i<pairs.length; i++) {
				String s=pairs[i];
				if (s.startsWith("\"") && s.endsWith("\""))
					s=s.substring(1,s.length()-1);
				String[] pair=s.split("=");
				lookupPairs[i][0]=pair.length>0 ? pair[0] : "";
				lookupPairs[i][1]=pair.length>1 ? pair[1] : "";
			}
		}
			
	}
	
	/**
	 * Only LOOKUPS is sorted, by name and ignoring case, in place. Indexes into lookupPairs are
	 * therefore only meaningful after this has run.
	 */
	void sortLookup() {
		if (lookupNames==null) {
			// Sort list in ascending order of lookup names
			if (fType==LOOKUPS) {
				Arrays.sort(lookupPairs,	new Comparator<String[]>() {
					public int compare(String[] entry1,String[] entry2) {
						String s1=entry1[1];
						String s2=entry2[1];
						return s1.compareToIgnoreCase(s2);
				    }
				});
			}
			// Fill array of lookup names
			lookupNames=new String[lookupPairs.length];
			for (int i=0; i<lookupPairs.length; i++)
				lookupNames[i]=lookupPairs[i][1];
		}
	}
	
	String getLookupSelectedValue() {
		// Matches the stored key without sorting, since only the matching row is needed, not its
		// index.
		loadLookup();
		for (int i=0; i<lookupPairs.length; i++)
			if (fValue.equals(lookupPairs[i][0]))
				return lookupPairs[i][1];
		return "";
	}

	int getLookupSelectedIndex() {
		loadLookup();
		sortLookup();
		for (int i=0; i<lookupPairs.length; i++)
			if (fValue.equals(lookupPairs[i][0]))
				return i;
		return -1;
	}	

	String getLookupName(int i) {
		loadLookup();
		sortLookup();
		return lookupPairs[i][0];
	}
	
	String[] getLookupValues() {
		loadLookup();
		sortLookup();
		return lookupNames;
	}	
}
