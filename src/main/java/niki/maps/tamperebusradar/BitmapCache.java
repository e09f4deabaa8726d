package niki.maps.tamperebusradar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache
{    
    public static final int INVALID_BEARING = -1;    
    private Bitmap mArrowIcon;    
    private Bitmap mBusIcon;
    private Bitmap mTramIcon;
    
    /**
     * Outer key is vehicle type plus line, inner key is bearing. Each rendered marker is built
     * once per combination and reused until removeBitmaps drops every bearing of that line.
     */
    private Map<String, Map<Integer, BitmapDescriptor>> mCache = new HashMap<String, Map<Integer, BitmapDescriptor>>();
    private Map<Integer, Bitmap> mArrowCache = new HashMap<Integer, Bitmap>();
    
    BitmapCache(final Resources resources)
    {
        mArrowIcon = BitmapFactory.decodeResource(resources, R.drawable.arrow);
        mBusIcon = BitmapFactory.decodeResource(resources, R.drawable.androidmarker);
        mTramIcon = BitmapFactory.decodeResource(resources, R.drawable.androidmarker_tram);
        buildBearingArrowCache();
    }
    
    public BitmapDescriptor getBitmap(final VehicleType type, final String line, int bearing)
    {
        //Bearing is an integer between 0 and 359, or then -1 which means no arrow shown
        if (bearing < 0 || bearing > 359)
        {
            Log.d("TampereBusRadar", "Invalid bearing:" + bearing);
            bearing = INVALID_BEARING;
        }
        
        final String key = getCacheKey(type, line);
        Map<Integer, BitmapDescriptor> lineCache = null;
        
        //Check if there is bitmap cache for the given type of vehicle and line number. If not cache exists, a new
        //one is made
        if(!mCache.containsKey(key))
        {
            lineCache =  new HashMap<Integer, BitmapDescriptor>();
            mCache.put(key, lineCache);
        }
        else
        {
            lineCache = mCache.get(key);
        }
        
        //Check if a bitmap exists with the given bearing value with the vehicle type and line number
        //If a bitmap does not exists, we make a new one
        if(lineCache.containsKey(bearing))
        {    
            return lineCache.get(bearing);
        }
        
        // The new marker is cached even when it has no arrow, so a bearing that is not a multiple
        // of 10 stays arrowless for this line.
        BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(newBitmap(type, line, bearing));        
        lineCache.put(bearing, result);
        
        return result;
    }

    public void removeBitmaps(final VehicleType type, final String line)
    {
        final String key = getCacheKey(type, line);
        mCache.remove(key);
    }
    
    private String getCacheKey(final VehicleType type, final String line)
    {
        return type.toString() + "_" + line;
    }
    
    private void buildBearingArrowCache()
    {
        // Only 36 rotations exist, for 0, 10, ..., 350. Any other bearing, including -1, gets a
        // marker without an arrow.
        for (int i=0; i < 360; i += 10)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(i);
            mArrowCache.put(i, Bitmap.createBitmap(mArrowIcon, 0, 0, mArrowIcon.getWidth(), mArrowIcon.getHeight(), matrix, true));
        }
    }    
    
    private Bitmap newBitmap(VehicleType type, String line, int bearing)
    {
        final Bitmap initialBitmap;
        final int textColor;
        
        if(type == VehicleType.TRAM)
        {
            initialBitmap = mTramIcon;
            textColor = Color.RED;
        }
        else
        {
            initialBitmap = mBusIcon;
            textColor = Color.BLUE;
        }

        //Combine an arrow, vehicle icon and text into single bitmap
        
        final int arrowVerticalOffset = (mArrowIcon.getHeight()/5);              
        
        // Top to bottom: rotated arrow, a gap of one fifth of the arrow height, then the vehicle
        // icon. Example: a 50 px arrow over a 60 px icon gives 50 + 10 + 60 = 120 px; the width is
        // the wider of the two.
        Bitmap result = Bitmap.createBitmap(
                Math.max(mArrowIcon.getWidth(), initialBitmap.getWidth()),
                mArrowIcon.getHeight() + arrowVerticalOffset + initialBitmap.getHeight(), 
                Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(result);
        
        Paint resultPaint = new Paint();
        
        //Arrow is drawn only when a rotated arrow exists for the bearing, so invalid bearings get no arrow
        if (mArrowCache.containsKey(bearing))
            canvas.drawBitmap(mArrowCache.get(bearing), (result.getWidth()/2) - (mArrowIcon.getWidth()/2), 0.0f, resultPaint);
        else
            Log.d("TampereBusRadar", "No arrow bitmap in cache:" + bearing);
        
        // The icon is drawn at the left edge, so it is only centered under the arrow when it is
        // the wider image.
        canvas.drawBitmap(initialBitmap, 0, mArrowIcon.getHeight() + arrowVerticalOffset, resultPaint);        
        
        //Adjust text size so that it fits to vehicle icon nicely
        Paint textPaint = new Paint();
        // Text is measured at size 40 first so the fit ratios below can scale that size linearly.
        textPaint.setTextSize(40);   
        
        Rect bounds = new Rect();
        textPaint.getTextBounds(line, 0, line.length(), bounds);
        
        final float desiredMaxWidth = (0.8f * result.getWidth());
        final float desiredMaxHeight = (0.3f * initialBitmap.getHeight());  
        
        final float widthRatio = desiredMaxWidth/bounds.width();
        final float heightRatio = desiredMaxHeight/bounds.height();      

        // Scale by the tighter limit. Example: a 100 px wide result, a 60 px icon and text
        // measured 50x30 at size 40 give a width ratio of 80/50 = 1.6 and a height ratio of 18/30
        // = 0.6, so the size becomes 0.6 * 40 = 24.
        final float desiredTextSize = Math.min(widthRatio, heightRatio) * 40;
                
        textPaint.setTextSize(desiredTextSize);   
        textPaint.setStrokeWidth(2);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(textColor);
        textPaint.setLinearText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // Align.CENTER centers on x; y is the text baseline, 55% of the way down the vehicle icon.
        canvas.drawText(line, (result.getWidth()/2), (mArrowIcon.getHeight() + arrowVerticalOffset + (initialBitmap.getHeight()*0.55f)), textPaint);        
        
        return result;
    }    
}
