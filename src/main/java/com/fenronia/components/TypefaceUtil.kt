/*
 * Loads typefaces from app assets and keeps one per asset path in a shared map, so views reuse the
 * same Typeface.
 */
package com.fenronia.components

import android.content.Context
import android.graphics.Typeface
import android.util.Log

public class TypefaceUtil {
    
    companion object {
        val TAG = "TypefaceUtil"
        
        val TYPEFACE_CACHE = HashMap<String, Typeface?>()
        
        fun createTypeface(context: Context, asset: String): Typeface? = try {
            Typeface.createFromAsset(context.assets, asset)
        } catch(e: Exception) {
            Log.e(TAG, "createTypeface failed: $asset", e)
            null
        }
        
        fun getTypeface(context: Context, asset: String): Typeface? = synchronized(TYPEFACE_CACHE) {
            var result: Typeface? = TYPEFACE_CACHE.get(asset)
            // A null stored after a failed load counts as a miss, so that asset is tried again on
            // the next call.
            if(result == null) result = createTypeface(context, asset)
            TYPEFACE_CACHE.put(asset, result)
            result
        }
    
    }

}
