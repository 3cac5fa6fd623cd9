package com.veltanor.gamefile.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.veltanor.gamefile.bean.UserInfo;

import java.io.File;

/**
 * Holds preference file and key names, the type codes read by SaveConstant.getPreference, server
 * endpoint addresses, and mutable static state shared across the app (current user, user id and
 * name, page, timeout). The two path helpers check that external storage is mounted; otherwise
 * they show a toast and return null, so callers must handle null.
 */
public class Constant {
	//当前的版本号
	public static final String UPDATE = "update";
	
	//保存偏好设置
	public static final String GAMEFILE = "gamefile";
	/**
	 * These codes select the branch in SaveConstant.getPreference; changing a value breaks callers
	 * that pass the literal number.
	 */
	public static final int PREF_TYPE_BOOL = 1;
	public static final int PREF_TYPE_INT = 2;
	public static final int PREF_TYPE_STRING = 3;
	public static final String UID = "id";
	public static final String NAME = "name";
	
	
	
	public static final String APP_ID = "YOUR_APP_ID";
	public static UserInfo USER_INFO = null;
	/**
	 * Starts as "1" until something assigns it; SaveConstant.clearUserInfo sets it to "".
	 */
	public static String UID_VALUE = "1";// id
	public static String NAME_VALUE = "1";// name
	public static String UPDATE_VALUE = "0";// update
	
	public static String PAGE = "1";// page  获取的游戏列表的页数 
	
	public static int TIME_OUT = 25000; // 连接的超时时间
	
	
	/**
	 * Returns the storage root with local appended, e.g. a root of "/sdcard" gives
	 * "/sdcard/.veltanor/backupmanager/local/". The trailing slash lets callers append a file name
	 * directly. The context is used only for the toast.
	 */
	public static String getSDPath(Context mContext){ 
	        File sdDir = null; 
	        boolean sdCardExist = Environment.getExternalStorageState()   
	                            .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
	        if(sdCardExist)   
	        {                               
	            sdDir = Environment.getExternalStorageDirectory();//获取根目录   
	            return sdDir.toString()+local;  
	        }
	        else
	        	Toast.makeText(mContext, "SD卡不存在或者空间不足", Toast.LENGTH_LONG).show();
	          return null;   
	    } 
	
	/**
	 * Same mount check as getSDPath, but returns the bare root with no trailing slash.
	 */
	public static String getSDRootPath(Context mContext){ 
        File sdDir = null; 
        boolean sdCardExist = Environment.getExternalStorageState()   
                            .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
        if(sdCardExist)   
        {                               
            sdDir = Environment.getExternalStorageDirectory();//获取根目录   
            return sdDir.toString();  
        }
        else
        	Toast.makeText(mContext, "SD卡不存在或者空间不足", Toast.LENGTH_LONG).show();;
          return null;   
    } 
	//  本地游戏的存储路径
	public static String local = "/.veltanor/backupmanager/local/";
	
	
	public static final String UpdateHandler = "UpdateHandler";
	/*
	 * 服务器的url地址
	 */
	 //put
	 public static String userAndGameInfo = "http://api.example:12306/save";
	 //get
	 public static String saveGameInfo = "http://api.example:12306/getgame?";

	 /**
	  * The query endpoints end in '?' so parameters can follow directly.
	  */
	 public static String gameListInfo = "http://api.example:12306/getfile?";
	 
	 //del
	 public static String deleFileInfo = "http://api.example:12306/delfile?";
	 
	 public static final String UPDATEPATH = "http://api.example:12306/update/";

	 public static String isGame = "http://api.example:12306/getAppType"; // 获取应用信息 

	 // 新浪微博授权和用户信息
	 public static String sinaAuthorize = "https://api.weibo.com/oauth2/authorize";
	 public static String sinaUserShow = "https://api.weibo.com/2/users/show.json";
	
	
}
