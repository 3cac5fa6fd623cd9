/*
 * Persists a login pair (uid and pass) and single typed values in private SharedPreferences files
 * whose name the caller supplies. The static trio saves, reads and blanks the pair under the fixed
 * keys "uid" and "pass". The instance methods store or read one Boolean, Integer or String per
 * key, and clearUserInfo combines them with the shared fields in Constant. Every write ends in
 * commit, which writes synchronously.
 */
package com.veltanor.gamefile.bean;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.veltanor.gamefile.util.Constant;

public class SaveConstant {
	public String uid = null;
	public String pass = null;
	private static final String TAG = "SaveConstant";
	
	public SaveConstant(String uid, String pass){
		this.uid = uid;
		this.pass = pass;
	}
	public SaveConstant() {
	}

	public static void saveAccessConstant(Context context, String prefername, SaveConstant access) {
		SharedPreferences preferences = context.getSharedPreferences(prefername,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// A null uid is skipped, so the stored uid keeps its earlier value rather than being
		// removed.
		if (access != null) {
			if (access.uid != null)
				editor.putString("uid", access.uid);
		}
		// An empty or null pass is not written, so saving {uid, ""} updates the uid but keeps a
		// previously saved pass.
		if((access != null) && (access.pass != null) && (!access.pass.equals("")))
			editor.putString("pass", access.pass);
		editor.commit();
	}

	
	public static SaveConstant getAccessConstant(Context context, String prefername) {
		SharedPreferences preferences = context.getSharedPreferences(prefername,
				Context.MODE_PRIVATE);
		
		// Missing keys come back as "", so the result is never null even for a file never written;
		// callers must test for "" rather than null.
		SaveConstant access = new SaveConstant(
				preferences.getString("uid", ""),
				preferences.getString("pass", "")
			);
		return access;
	}
	
	public static void clearAccessConstant(Context context, String prefername) {
		SharedPreferences preferences = context.getSharedPreferences(prefername,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Blanks the keys rather than removing them; a later get yields "" either way.
		editor.putString("uid", "");
		editor.putString("pass", "");
		
		editor.commit();
	}

	
	
	
	
	/**
	 * 存储偏好设置，用户id值
	 * @param context
	 * @param prefername  外部写死
	 * @param key
	 * @param value
	 */
	public void setPreference(Context context, String prefername, String key, Object value)
	{
		
		SharedPreferences prefs = context.getSharedPreferences(prefername, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	
        // Values of any other type, such as Long, Float or null, are not stored, but commit still
        // runs.
        if (value instanceof Boolean )
            editor.putBoolean(key, (Boolean)value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
   
        editor.commit();
	}
	
	
	/**
	 * 获取偏好设置，用户id值
	 * @param context
	 * @param prefername  外部写死      
	 * @param key
	 * @param keytype   
	 * @return
	 */
	public Object getPreference(Context context, String prefername, String key, int keytype)
	{
		Object result = null;
		
		SharedPreferences prefs = context.getSharedPreferences(prefername, Context.MODE_PRIVATE);
			
         
        // A keytype other than the three Constant codes leaves result null. Defaults differ per
        // type: a missing boolean reads as true, an int as 0 and a string as "".
        switch(keytype)
        {
            case Constant.PREF_TYPE_BOOL:
            {
                result = prefs.getBoolean(key, true);
                break;
            }
            case Constant.PREF_TYPE_INT:
            {
                result = prefs.getInt(key, 0);
                break;
            }
            case Constant.PREF_TYPE_STRING:
            {
                result = prefs.getString(key, "");
                break;
            }
        }
        

		return result;
	}

	/**
	 * 清空用户信息偏好设置
	 * @param context
	 */
	
	public void clearUserInfo(Activity context){
		// Resets the in-memory copies first, then writes the same empty strings into the
		// "gamefile" preferences under Constant.UID and Constant.NAME, so memory and storage
		// agree.
		Constant.UID_VALUE = "";
		Constant.NAME_VALUE = ""; 
		setPreference(context,Constant.GAMEFILE,Constant.UID,Constant.UID_VALUE);
		setPreference(context,Constant.GAMEFILE,Constant.NAME,Constant.NAME_VALUE);
	}

}
