package com.dorvovik.model;

import android.content.Context;

import client.info.R;

import com.dorvovik.model.records.TradeRecord;

public class Strings 
{
	private static Context mContext;
	
	public static void setContext(Context mActivity)
	{
		mContext = mActivity;		
	}
	public static String get(int id)
	{
		String str = "";
		try
		{
			str = mContext.getString(id);
		}
		catch (Exception e)
		{
		}
		return str;
	}
	public static String get(int id, Object... args)
	{
		String str = mContext.getString(id, args);		
		return str;
	}
	
	public static String getTradeCmd(TradeRecord tradeRecord)
	{
		String cmd = "";
		switch (tradeRecord.cmd)
		{
		case 0: cmd = Strings.get(R.string.TradeCmd_0); break;
		case 1: cmd = Strings.get(R.string.TradeCmd_1); break;
		case 2: cmd = Strings.get(R.string.TradeCmd_2); break;
		case 3: cmd = Strings.get(R.string.TradeCmd_3); break;
		case 4: cmd = Strings.get(R.string.TradeCmd_4); break;
		case 5: cmd = Strings.get(R.string.TradeCmd_5); break;
		case 6: cmd = Strings.get(R.string.TradeCmd_6); break;
		case 7: cmd = Strings.get(R.string.TradeCmd_7); break;
		default: cmd = "?";
		}
		return cmd;
	}
	
	public static String getTradeCmd(int cmd)
	{
		TradeRecord tr = new TradeRecord();
		tr.cmd = cmd;
		return getTradeCmd(tr);
	}
	
	public static String getTradeResult(int retcode)
	{
		String retcode_string = "";
		 switch(retcode)
		 {
		 case 0: retcode_string = Strings.get(R.string.TradeResult_OK); break;
		 case 1: retcode_string = Strings.get(R.string.TradeResult_OK_NONE); break;
		 case 2: retcode_string = Strings.get(R.string.TradeResult_ERROR);break;
		 case 3: retcode_string = Strings.get(R.string.TradeResult_INVALID_DATA);break;
		 case 4: retcode_string = Strings.get(R.string.TradeResult_TECH_PROBLEM);break;
		 case 5: retcode_string = Strings.get(R.string.TradeResult_OLD_VERSION);break;
		 case 6:  retcode_string = Strings.get(R.string.TradeResult_NO_CONNECT);break;
		 case 7: retcode_string = Strings.get(R.string.TradeResult_NOT_ENOUGH_RIGHTS);break;
		 case 8: retcode_string = Strings.get(R.string.TradeResult_TOO_FREQUENT);break;
		 case 9: retcode_string = Strings.get(R.string.TradeResult_MALFUNCTION);break;
		 case 10: retcode_string = Strings.get(R.string.TradeResult_GENERATE_KEY);break;
		 case 11: retcode_string = Strings.get(R.string.TradeResult_SECURITY_SESSION);break;
		 case 64:  retcode_string = Strings.get(R.string.TradeResult_ACCOUNT_DISABLED);break;
		 case 65:  retcode_string = Strings.get(R.string.TradeResult_BAD_ACCOUNT_INFO);break;
		 case 66: retcode_string = Strings.get(R.string.TradeResult_PUBLIC_KEY_MISSING);break;
		 case 128: retcode_string = Strings.get(R.string.TradeResult_TRADE_TIMEOUT);break;
		 case 129: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_PRICES);break;
		 case 130: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_STOPS);break;
		 case 131: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_VOLUME);break;
		 case 132: retcode_string = Strings.get(R.string.TradeResult_TRADE_MARKET_CLOSED);break;
		 case 133: retcode_string = Strings.get(R.string.TradeResult_TRADE_DISABLE);break;
		 case 134: retcode_string = Strings.get(R.string.TradeResult_TRADE_NO_MONEY);break;
		 case 135: retcode_string = Strings.get(R.string.TradeResult_TRADE_PRICE_CHANGED);break;
		 case 136: retcode_string = Strings.get(R.string.TradeResult_TRADE_OFFQUOTES);break;
		 case 137: retcode_string = Strings.get(R.string.TradeResult_TRADE_BROKER_BUSY);break;
		 case 138: retcode_string = Strings.get(R.string.TradeResult_TRADE_REQUOTE);break;
		 case 139: retcode_string = Strings.get(R.string.TradeResult_TRADE_ORDER_LOCKED);break;
		 case 140: retcode_string = Strings.get(R.string.TradeResult_TRADE_LONG_ONLY);break;
		 case 141: retcode_string = Strings.get(R.string.TradeResult_TRADE_TOO_MANY_REQ);break;
		 case 142: retcode_string = Strings.get(R.string.TradeResult_TRADE_ACCEPTED);break;
		 case 143: retcode_string = Strings.get(R.string.TradeResult_TRADE_PROCESS);break;
		 case 144: retcode_string = Strings.get(R.string.TradeResult_TRADE_USER_CANCEL);break;
		 case 145: retcode_string = Strings.get(R.string.TradeResult_TRADE_MODIFY_DENIED);break;
		 case 146: retcode_string = Strings.get(R.string.TradeResult_TRADE_EXPIRATION_DENIED);break;
		 case 147: retcode_string = Strings.get(R.string.TradeResult_TRADE_TOO_MANY_ORDERS);break;

		 default:
			 retcode_string = Strings.get(R.string.TradeResult_UNKNOWN, retcode);
		 }
		 return retcode_string;
	}

}
