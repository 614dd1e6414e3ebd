/*
 * Lists the items stored in a file, each with an ID, offset and size. Items are added or removed
 * as ItemInfo records, looked up by ID or position, and their sizes are summed by getFileSize.
 * After release the list is null, so every other method then fails.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import java.util.ArrayList;

public class FileHeader {
	private ArrayList<ItemInfo> items;
	
	public class ItemInfo {
		public int nOffset;
		public final int nSize;
		public final int nID;
		
		ItemInfo(int id, int offset, int size) {
			this.nID = id;
			this.nOffset = offset;
			this.nSize = size;
		}
		
		/**
		 * IDs 0 and 1 are fixed as XML and thumbnail; any other ID is classified by
		 * MediaObject.getItemType, where 0 means image, 1 sound and any other value UNKNOWN_DATA.
		 */
		public ItemType getItemType() {
			ItemType type = ItemType.XML_DATA;

			if(nID == 0) { 
				type = ItemType.XML_DATA;
			} else if(nID == 1) {
				type = ItemType.THUMB_DATA;
			} else { 
				int nSubType = MediaObject.getItemType(nID);
				if(nSubType == 0) { 		// 0 : image data
					type = ItemType.IMAGE_DATA;
				} else if(nSubType == 1) { // 1 : sound data
					type = ItemType.SOUND_DATA;
				} else {
					type = ItemType.UNKNOWN_DATA;
				}
			}
			return type;
		}
	}
	
	public enum ItemType {
		XML_DATA,
		THUMB_DATA,
		IMAGE_DATA,
		SOUND_DATA,
		UNKNOWN_DATA;
	}
	
	public FileHeader() {
		items = new ArrayList<ItemInfo>();
	}
	
	public void release() {
		if(null != items) {
			items.clear();
			items = null;
		}
	}
	
	public void setNewItem(int ID, int offset, int size) {
		items.add(new ItemInfo(ID, offset, size));
	}
	
	public void setItem(ItemInfo item) {
		items.add(item);
	}
	
	public void removeItem(ItemInfo item) {
		items.remove(item);
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Returns the first item with that ID, or null if none; getItembyIdx instead indexes by
	 * position and throws when the position is out of range.
	 */
	public ItemInfo getItem(int nID) {
		int itemSize = items.size();
		for(int i=0; i<itemSize; i++) {
			ItemInfo item = items.get(i);
			if(item.nID == nID) {
				return item;
			}
		}
		return null;
	}
	
	public ItemInfo getItembyIdx(int nIdx) {
		return items.get(nIdx);
	}
	
	/**
	 * Adds up the item sizes and ignores offsets, so three items of 100, 200 and 50 give 350.
	 */
	public int getFileSize() {
		int nSize = 0;
		for(ItemInfo item : items) {
			nSize += item.nSize;
		}
		return nSize;
	};
}
