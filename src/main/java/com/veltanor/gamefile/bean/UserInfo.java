package com.veltanor.gamefile.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills id and name from JSON text: the one-string constructor reads "id" and "screen_name", and
 * the two-string one takes "openid" from its first JSON and "nickname" from its second.
 * Unparseable text only prints a stack trace and leaves the field unchanged (null for a new
 * object); a missing key gives "" through optString.
 */
public class UserInfo {

		public String id;
		public String name;
		
		public UserInfo(){
		}
		public UserInfo(String data) {
			JsonSinaToModel(data);
		}
		
		public UserInfo(String openID, String name){
			JsonQQToModel1(openID);
			JsonQQToModel2(name);
			
			}
		
		public void JsonSinaToModel(String data) {
			try {
				JSONObject dataJson_root = new JSONObject(data);
					id = dataJson_root.optString("id");
					name = dataJson_root.optString("screen_name");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		
	   public void JsonQQToModel1(String openID){
		   try {
			JSONObject dataJson_root = new JSONObject(openID);
		    id = dataJson_root.optString("openid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		   
	   }
	   public void JsonQQToModel2(String name){
		   try {
				JSONObject dataJson_root = new JSONObject(name);
			    this.name = dataJson_root.optString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		   
	   }

}
