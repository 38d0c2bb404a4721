package funny.song.equalizer.music.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class RenderBlurUtil {
    private static String tag = "RenderBlurUtil";
    /**
     * Optionally downscales the bitmap to speed up the blur, then blurs it with the RenderScript
     * intrinsic and returns a new ARGB_8888 bitmap at the scaled size.
     */
    public static Bitmap blurBitmap(Context context, Bitmap original, int radius, float scale) {
        Log.i(tag, "origin size:" + original.getWidth() + "*" + original.getHeight());
        Bitmap src;
        if(scale < 1.0f){
            int width = Math.round(original.getWidth() * scale);
            int height = Math.round(original.getHeight() * scale);
            // Rounding can yield 0 for tiny images or small scales, so those cases and scaling
            // failures fall back to the original bitmap.
            if(width > 0 && height > 0){
                try{
                    src = Bitmap.createScaledBitmap(original, width, height, false);
                }catch (Exception e){
                    e.printStackTrace();
                    src = original;
                }
            }else{
                src = original;
            }
        }else{
            src = original;
        }
        Log.i(tag, "scale size:" + src.getWidth() + "*" + src.getHeight());
        Bitmap blurredBitmap;
        try{
            //Create another bitmap that will hold the results of the filter.
            blurredBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        }catch (Exception e){
            // If the output bitmap cannot be allocated, the unblurred source is returned instead.
            return src;
        }

        // Create the Renderscript instance that will do the work.
        RenderScript rs = RenderScript.create(context);

        // Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(rs, src);
        Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);

        //Create the Intrinsic Object that will do the work.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(input);

        // Set the blur radius
        theIntrinsic.setRadius(radius);

        // Run the script
        theIntrinsic.forEach(output);

        // Copy the output to the blurred bitmap
        output.copyTo(blurredBitmap);

        //Clean up
        input.destroy();
        output.destroy();
        rs.destroy();
        theIntrinsic.destroy();
        return blurredBitmap;
    }

}
