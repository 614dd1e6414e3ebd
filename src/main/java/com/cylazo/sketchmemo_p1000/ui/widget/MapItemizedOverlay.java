/*
 * Lets the user place a start pin and an end pin on a Google map by tapping while the matching
 * mode is on. A caller turns a mode on with setMode, and each short tap then stores the point and
 * rebuilds the item list from the current start and end items. The overlay redraws from that list
 * through createItem and size. The caller reads the stored points with getSrcGP and getDestGP, and
 * clearMarkers removes both pins.
 */
package com.cylazo.sketchmemo_p1000.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.cylazo.sketchmemo_p1000.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Backing list for createItem and size. It holds at most two items, start first, and is
     * rebuilt on every tap.
     */
    private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

    private OverlayItem src, dst;
    private Context context;

    private float downX = 0;
    private float downY = 0;
    private float upX = 0;
    private float upY = 0;

    private GeoPoint srcGP, destGP;
    private boolean srcPosMode = false;
    private boolean destPosMode = false;
    private boolean drawMode = false;
    private boolean srcPosAssigned = false;
    private boolean destPosAssigned = false;
    private boolean noneMode = false;
    /**
     * Mode codes accepted by setMode and getMode. Any other value is ignored by setMode and reads
     * as false in getMode.
     */
    private final int SRC_MODE = 1000;
    private final int DEST_MODE = 1001;
    private final int DRAW_MODE = 1002;
    private final int NONE_MODE = 1003;

    Projection projection;
    
    public MapItemizedOverlay(Drawable defaultMaker, Context context) {
        super(defaultMaker);
        this.context = context;

        // populate runs once with the empty list so the overlay starts with zero items.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        projection = mapView.getProjection();
        if (srcPosMode || destPosMode) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
                upY = event.getY();

                // treat as a tap only if the pointer barely moved
                if(upX < (downX + 10) && upX > (downX - 10) && upY < (downY + 10) && upY > (downY - 10)) {
                    GeoPoint p = projection.fromPixels((int)event.getX(), (int)event.getY());

                    // Source mode is checked first, so if both modes are on, a tap only moves the
                    // start pin.
                    if (srcPosMode) {
                        srcGP = p;
                        src = new OverlayItem(p, "SRC_POS", "SRC_POS");
                        srcPosAssigned = true;

                        Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_s);
                        // Sets a 32 x 42 px marker whose bottom-center sits on the tapped point,
                        // so the pin tip marks the spot.
                        marker.setBounds(-16, -42, 16, 0);
                        src.setMarker(marker);
                    } else if (destPosMode) {
                        destGP = p;
                        dst = new OverlayItem(p, "DEST_POS", "DEST_POS");
                        destPosAssigned = true;

                        dst.setMarker(context.getResources().getDrawable(R.drawable.drawable_bottom_undo_btn));
                        Drawable marker = context.getResources().getDrawable(R.drawable.ic_map_pin_e);
                        marker.setBounds(-16, -42, 16, 0);
                        dst.setMarker(marker);
                    }

                    // Rebuilding from src and dst keeps a pin placed earlier when only the other
                    // one changes.
                    items.clear();
                    if(src != null)
                        items.add(src);
                    if(dst != null)
                        items.add(dst);
                    
                    mapView.getController().animateTo(p);
                    // populate must follow the list change so the overlay reads the new size and
                    // items.
                    populate();
                }
                
                // Resetting the coordinates means a lone ACTION_UP is compared against (0,0).
                downX = 0;
                downY = 0;
                upX = 0;
                upY = 0;
                
            }
        }
        
        return false;
    }

    @Override
    protected boolean onTap(int index) {
        return true;
    }
    
    public void setMode(int type, boolean islocMode) {
        if (type == SRC_MODE)
            srcPosMode = islocMode;
        else if (type == DEST_MODE)
            destPosMode = islocMode;
        else if (type == DRAW_MODE)
            drawMode = islocMode;
        else if (type == NONE_MODE)
            noneMode = islocMode;
    }
    
    public boolean getMode(int type) {
        if (type == SRC_MODE)
            return srcPosMode;
        else if (type == DEST_MODE)
            return destPosMode;
        else if (type == DRAW_MODE)
            return drawMode;
        else if (type == NONE_MODE)
            return noneMode;
        else
            return false;
    }
    
    /**
     * Reports whether a start point has been placed, not whether source mode is on.
     */
    public boolean isSrcAssigned() {
        return srcPosAssigned;
    }
    
    public boolean isDestAssigned() {
        return destPosAssigned;
    }

    /**
     * Changes only the flag; the stored GeoPoint and the pin are left as they are.
     */
    public void setSrcAssigned(boolean isAssigned) {
        srcPosAssigned = isAssigned;
    }

    public void setDestAssigned(boolean isAssigned) {
        destPosAssigned = isAssigned;
    }
    
    public GeoPoint getSrcGP() {
        return srcGP;
    }
    
    public GeoPoint getDestGP() {
        return destGP;
    }
    
    public void clearMarkers() {
        items.clear();
        src = null;
        dst = null;
        
        // Focus is cleared before populate so it cannot refer to an item that no longer exists.
        setLastFocusedIndex(-1);
        srcPosAssigned = false;
        destPosAssigned = false;
        populate();
    }
}
