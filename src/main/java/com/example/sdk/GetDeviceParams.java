/*
 * Maps the SIM's operator code (MCC+MNC) to one of three carrier names and gives null for any
 * other code.
 */
package com.example.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class GetDeviceParams {
	private Context context;
	public GetDeviceParams(Context context){
		this.context=context;
	}
	//从SIM卡的运营商代码(MCC+MNC)取得运营商名称, 其他运营商返回null
	public String getProvidersName(){
		TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The test sets this value per case, such as 51010 for TELKOMSEL or 46000, which falls
		// through to null.
		String operator=telephonyManager.getSimOperator();
		if("51010".equals(operator)){
			return "TELKOMSEL";
		}else if("51001".equals(operator)||"51021".equals(operator)){
			return "INDOSAT";
		}else if("51011".equals(operator)){
			return "XL";
		}
		return null;
	}
}
