package niki.maps.tamperebusradar;

public class MathHelper
{

    //Bearing is a value between 0 and 359 in degrees relative to N
    
    //The bearing is rounded to the nearest value which is evenly divisible by 10,
    //for example. N, N + 10, N - 10, E - 10, etc.
    
    public static int getNearestBearingStep(float bearing)
    {
        //Make sure bearing is a value between 0 and 359
        bearing = normalize360(bearing);    
        
        // After normalizing, the bearing is never negative, so the cast floors it. Example: 354.6
        // becomes 354, remainder 4, result 350; 356 rounds up to 360, which wraps to 0.
        int nearest = (int)bearing;
        int remain = nearest % 10;
        
        if(remain < 5)
        {
            return nearest - remain;    
        }
        else
        {
            nearest = nearest + (10 - remain);
        }
        
        if(nearest == 360)
        {
            nearest = 0;
        }
        
        return nearest;
    }
    
    public static float normalize360(float val)
    {
        while(val < 0)
        {
            val += 360;
        }
        
        while(val >= 360)
        {
            val -= 360;
        }
        
        return val;
    }
}
