/*
 * Wraps android.util.Log for debug output that IS_DEBUG switches on or off. print and printErr
 * both log at error level under a tag built from head, while d, i and e all use the fixed tag
 * "devlog". For example, d("X", "msg") logs "msg --> X".
 */
package com.veltanor.gamefile.activity;

import android.util.Log;

public class MyDebug {
    /**
     * When false, every method here logs nothing.
     */
    private static final boolean IS_DEBUG = true;
    
    private static final String TAG = "devlog";

	public static void print(String head, String str) {
		if (IS_DEBUG) {
			String out = "<====" + head + "====>"; // out 为tag
			Log.e(out, str);
		}
	}

	public static void printErr(String head, String str) {
		if (IS_DEBUG) {
			String out = "<====" + head + "====>"; // out 为tag
			Log.e(out, str);
		}
	}
	
    /**
     * The caller's tag goes at the end of the message instead of serving as the log tag.
     */
    public static void d(String tag,String msg) {  
        if(IS_DEBUG) {
            Log.d(TAG, msg + " --> "+tag);
        }
        
    }  
    public static void i(String tag,String msg) {  
        if(IS_DEBUG) {
            Log.i(TAG, msg + " --> "+tag);
        }
        
    }  
    
    public static void e(String tag,String msg) {  
        if(IS_DEBUG) {
            Log.e(TAG, msg + " --> "+tag);
        }
        
    }  
}
