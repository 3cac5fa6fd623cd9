package com.veltanor.gamefile.util;

import com.stericson.RootTools.RootTools;

import java.util.List;

/**
 * Runs one shell command through RootTools and returns its output lines joined with no separator,
 * or "fail" when the call throws; the one-argument form passes a timeout of 0.
 */
public final class RootCmd {
	
	public static String execRootCmd(String paramString, int timeout) {
		String result = "";
		try {
			
			List<String> cmdResult = RootTools.sendShell(paramString, timeout);
			for (int  i =0 ;  i < cmdResult.size(); i ++) {
				result += cmdResult.get(i);
			}
		} catch (Exception e) {
			result = "fail";
		}

		return result;

	}
	
	public static String execRootCmd(String paramString) {
		return execRootCmd(paramString, 0);
	}

}
