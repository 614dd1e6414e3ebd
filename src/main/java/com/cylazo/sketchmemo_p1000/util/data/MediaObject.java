/*
 * Gives each media item an int ID with the type in the top byte and a wrapping 24-bit counter
 * below it. The high bit is set for internal data and clear for items referenced by URI, which is
 * what isExternalData tests. The counter and the list checked for duplicate IDs are static and
 * shared by all instances. They are set through setObjectCount and setObjectArray.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaObject implements Cloneable {
	private static int nMediaObjectCout = 0;
	private int nID;
	private String Uri;
	private static ArrayList<MediaObject> objectList = null;


	public MediaObject(int type, String uri) {
		do {
			nID = createID(type, uri);
		} while (isExistID(nID));
		Uri = uri;

	}
	
	public MediaObject(int id) {
		nID = 0x80000000 | id;
		Uri = null;

	}

	private int createID(int type, String uri) {
		int ID = 0;
		nMediaObjectCout++;
		if (nMediaObjectCout > 0xFFFFFF) {
			nMediaObjectCout = 0;
		}

		// Example: type 1 with counter 5 gives 0x01000005; once the counter passes 0xFFFFFF it
		// restarts at 0.
		ID = (type << 24) | nMediaObjectCout;
		return ID;
	}

	private boolean isExistID(int id) {
		if (objectList != null) {
			Iterator<MediaObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				MediaObject obj = iter.next();
				// The high bit is masked off, so IDs in the list match regardless of the internal
				// flag.
				if ((obj.nID & 0x7FFFFFFF) == id)
					return true;
			}
		}
		return false;
	}

	public static void setObjectCount(int nCnt) {
		nMediaObjectCout = (0xFFFFFF & nCnt);
	}

	public static int getObjectCount() {
		return nMediaObjectCout;
	}

	public static void cleanCount() {
		nMediaObjectCout = 0;
	}

	public static void setObjectArray(ArrayList<MediaObject> list) {
		objectList = list;
	}

	public String getUri() {
		return Uri;
	}

	public int getID() {
		return nID;
	}

	public boolean isExternalData() {
		return ((nID & 0x80000000) != 0x80000000);
	}

	public static int getItemType(int nId) {
		int nType = (nId >> 24) & 0x0000003F;
		// only types 0, 1 and 3 are known
		if (nType == 1
				|| nType == 0
				|| nType == 3) {
			return nType;
		} else {
			return -1;
		}
	}

	@Override
	protected Object clone() {
		// The copy keeps the internal flag only when there is no URI; an object with a URI gets
		// the flag cleared, so the copy stays external.
		MediaObject newMediaObject = new MediaObject(nID);
		if (Uri != null) {
			newMediaObject.nID = (nID & 0x7FFFFFFF);

			newMediaObject.Uri = Uri;
		}
		return newMediaObject;
	}

	@Override
	public String toString() {
		String str = super.toString();
		str += "nID : " + nID;
		str += "URI : " + Uri;
		return str;
	}
}
