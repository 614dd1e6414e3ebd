/*
 * Feeds a list view with note files, each row showing a thumbnail, a modification date, a tag and
 * a check or delete button styled by the mode flags. The adapter keeps the caller's own ArrayList
 * reference, so addItem, removeItem and removals inside getView all change the caller's data.
 * While busy is set, rows get a shared placeholder image and skip file access; otherwise each row
 * may read its file header and loads its thumbnail.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.util.DioNoteFileHandler;
import com.cylazo.sketchmemo_p1000.util.data.FileInfo;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NoteListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<FileInfo> NoteItems;
	public boolean DeleteMode = false;
	public boolean SendMode = false;
	private boolean mBusy = false;
	private Bitmap mBusyBmp = null;
	private View.OnClickListener chkBtnClikListener;
	public boolean mReNameMode = false;

	public NoteListAdapter(Context context, ArrayList<FileInfo> Items, View.OnClickListener l)
	{
		mInflater = LayoutInflater.from(context);		
		chkBtnClikListener = l;
		NoteItems = Items;
		mBusyBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.item_loading);

		// DATE_FORMAT1 formats dates on busy rows and DATE_FORMAT2 on fully loaded ones; both come
		// from string resources.
		DATE_FORMAT1 = context.getString(R.string.date_format1);
		DATE_FORMAT2 = context.getString(R.string.date_format2);
	}

	@Override
	public int getCount() {
		return (NoteItems == null)? 0 : NoteItems.size();
	}
	
	@Override
	public Object getItem(int position) {
        return (NoteItems == null)? null : NoteItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so after a removal the same note gets a different id.
		return position;
	}

	public void addItem(int location, FileInfo item) {

		NoteItems.add(location, item);
	}

	/**
	 * Returns the index the item had before removal, found with equals; if the item is absent,
	 * indexOf gives -1 and the list is left unchanged.
	 */
	public int removeItem(FileInfo item) {

		int location = NoteItems.indexOf(item);
		NoteItems.remove(item);
		
		return location;

	}
	
	private static int callGetViewCnt = 0;		// getView calls; a GC is forced every 200 calls
	private String DATE_FORMAT1, DATE_FORMAT2;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		
		// The counter is static and shared by all adapters; the test is greater than 200, so the
		// collection runs on the 201st call and the count restarts at 0.
		callGetViewCnt++;
		if(callGetViewCnt > 200){
			System.gc();
			callGetViewCnt = 0;
		}
			
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.filelist_item, null);		
		}
        
        convertView.setFocusable(false);

        // With no data the inflated row is returned unbound, which also keeps NoteItems.get from
        // throwing.
        if(NoteItems == null || NoteItems.isEmpty()) {
            return convertView;
        }
                
        FileInfo item = NoteItems.get(position);

		holder.ivThumb = (ImageView) convertView.findViewById(R.id.item_thumb);
		holder.tvDate = (TextView) convertView.findViewById(R.id.item_filedate);
		holder.tvTag = (TextView) convertView.findViewById(R.id.item_tag);
		holder.chkBtn = (ImageButton) convertView.findViewById(R.id.filelist_item_checkbox);
		
		holder.chkBtn.setFocusable(false);	// keep the button from taking focus
		// The row's FileInfo rides on the button as its tag so the one shared click listener can
		// tell which note was pressed.
		holder.chkBtn.setTag(item);
		holder.chkBtn.setOnClickListener(chkBtnClikListener);

	    // DeleteMode is tested first, so it wins if SendMode is also set; INVISIBLE hides the
	    // button but keeps its layout space.
	    if(DeleteMode){
			holder.chkBtn.setVisibility(View.VISIBLE);
			holder.chkBtn.setBackgroundResource(R.drawable.drawable_thumb_check_bg);
			holder.chkBtn.setSelected(item.mCheckFlag);
	    }else if(SendMode){
	    	holder.chkBtn.setVisibility(View.INVISIBLE);
	    }else{
			holder.chkBtn.setVisibility(View.VISIBLE);
			holder.chkBtn.setBackgroundResource(R.drawable.drawable_thumb_delete_bg);
	    }    

        if(mBusy){
            holder.ivThumb.setImageBitmap(mBusyBmp);
            if (item != null){
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT1);
                Date date = new Date(item.lastModify);
                holder.tvDate.setText(formatter.format(date));
                
                String tagText = null;
                if(item.Tag != null && !item.Tag.equals("")){
                    tagText = new String(item.Tag);
                }
                // An empty or null tag clears the text, since a recycled view would otherwise show
                // the previous row's tag.
                if(tagText != null && !tagText.equals(""))
                    holder.tvTag.setText(tagText);
                else
                    holder.tvTag.setText("");
            }
        }else{
            if (item != null) {
                
                boolean deleteFlag = false;
                // The header is read only while hd is still null, so a row that already has one
                // skips the file read.
                if (item.hd == null) {
                    try{
                        DioNoteFileHandler.ReadFileHeader(item, false);
                    }catch(FileNotFoundException e)
                    {
                        // A missing file drops the note and triggers a refresh once this layout
                        // pass is over; the flag skips binding until the refresh rebinds the rows.
                        deleteFlag = true;
                        final FileInfo missing = item;
                        parent.post(new Runnable() {
                            public void run() {
                                NoteItems.remove(missing);
                                notifyDataSetChanged();
                            }
                        });
                        e.printStackTrace();
                    }
                }

                if(!deleteFlag){
                    Bitmap thumbImg = DioNoteFileHandler.getThumbnailImg(item);
                    holder.ivThumb.setImageBitmap(thumbImg);
                    
                    SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT2);
                    Date date = new Date(item.lastModify);
                    holder.tvDate.setText(formatter.format(date));
                    
                    String tagText = null;
                    if(item.Tag != null && !item.Tag.equals("")){
                        tagText = new String(item.Tag);
                    }
                    if(tagText != null && !tagText.equals(""))
                        holder.tvTag.setText(tagText);
                    else
                        holder.tvTag.setText("");
                }
            }
        }

		return convertView;
	}

	public void refreshItem() {
		notifyDataSetChanged();
	}

	public void setBusy(boolean bSet) {
		// Only rows bound afterwards see the change; call refreshItem after clearing it so
		// placeholder rows get real thumbnails.
		this.mBusy = bSet;
	}

  public void setRenameMode(boolean bSet){
	  this.mReNameMode = bSet;
  }
	
	private class ViewHolder {
        ImageButton chkBtn;
        ImageView ivThumb;
        TextView tvDate;
        TextView tvTag;
    }
}
