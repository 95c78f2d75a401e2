/*
 * Turns resource ids into localized text through a static Android Context, and maps trade command
 * numbers and trade result codes to their localized descriptions. setContext must be called before
 * any lookup. Every lookup goes through the two get methods, so all results depend on that one
 * stored Context.
 */
package com.dorvovik.model;

import android.content.Context;

import client.info.R;

import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.model.records.TradeResCodes;

public class Strings 
{
	/**
	 * Shared by all callers for the life of the class; null until setContext runs.
	 */
	private static Context mContext;
	
	public static void setContext(Context context)
	{
		mContext = context;		
	}
	/**
	 * Any failure, including a null Context or an unknown id, is swallowed and yields an empty
	 * string, so callers cannot tell a missing resource from empty text.
	 */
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
	/**
	 * Formats the resource with the given arguments; unlike get(int), exceptions such as one from
	 * a null Context reach the caller.
	 */
	public static String get(int id, Object... args)
	{
		return mContext.getString(id, args);
	}
	
	/**
	 * Codes 0 to 7 each map to their own TradeCmd resource; any other value, for example 9 or -1,
	 * gives "?".
	 */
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
	
	/**
	 * Wraps the number in a throwaway TradeRecord so the mapping lives in one place.
	 */
	public static String getTradeCmd(int cmd)
	{
		TradeRecord tr = new TradeRecord();
		tr.cmd = cmd;
		return getTradeCmd(tr);
	}
	
	/**
	 * Each known TradeResCodes constant has a matching TradeResult resource; the switch needs
	 * these constants to be compile-time values that are all distinct.
	 */
	public static String getTradeResult(int retcode)
	{
		String retcode_string = "";
		 switch(retcode)
		 {
		 case TradeResCodes.RET_OK: retcode_string = Strings.get(R.string.TradeResult_OK); break;
		 case TradeResCodes.RET_OK_NONE: retcode_string = Strings.get(R.string.TradeResult_OK_NONE); break;
		 case TradeResCodes.RET_ERROR: retcode_string = Strings.get(R.string.TradeResult_ERROR);break;
		 case TradeResCodes.RET_INVALID_DATA: retcode_string = Strings.get(R.string.TradeResult_INVALID_DATA);break;
		 case TradeResCodes.RET_TECH_PROBLEM: retcode_string = Strings.get(R.string.TradeResult_TECH_PROBLEM);break;
		 case TradeResCodes.RET_OLD_VERSION: retcode_string = Strings.get(R.string.TradeResult_OLD_VERSION);break;
		 case TradeResCodes.RET_NO_CONNECT:  retcode_string = Strings.get(R.string.TradeResult_NO_CONNECT);break;
		 case TradeResCodes.RET_NOT_ENOUGH_RIGHTS: retcode_string = Strings.get(R.string.TradeResult_NOT_ENOUGH_RIGHTS);break;
		 case TradeResCodes.RET_TOO_FREQUENT: retcode_string = Strings.get(R.string.TradeResult_TOO_FREQUENT);break;
		 case TradeResCodes.RET_MALFUNCTION: retcode_string = Strings.get(R.string.TradeResult_MALFUNCTION);break;
		 case TradeResCodes.RET_GENERATE_KEY: retcode_string = Strings.get(R.string.TradeResult_GENERATE_KEY);break;
		 case TradeResCodes.RET_SECURITY_SESSION: retcode_string = Strings.get(R.string.TradeResult_SECURITY_SESSION);break;
		 case TradeResCodes.RET_ACCOUNT_DISABLED:  retcode_string = Strings.get(R.string.TradeResult_ACCOUNT_DISABLED);break;
		 case TradeResCodes.RET_BAD_ACCOUNT_INFO:  retcode_string = Strings.get(R.string.TradeResult_BAD_ACCOUNT_INFO);break;
		 case TradeResCodes.RET_PUBLIC_KEY_MISSING: retcode_string = Strings.get(R.string.TradeResult_PUBLIC_KEY_MISSING);break;
		 case TradeResCodes.RET_TRADE_TIMEOUT: retcode_string = Strings.get(R.string.TradeResult_TRADE_TIMEOUT);break;
		 case TradeResCodes.RET_TRADE_BAD_PRICES: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_PRICES);break;
		 case TradeResCodes.RET_TRADE_BAD_STOPS: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_STOPS);break;
		 case TradeResCodes.RET_TRADE_BAD_VOLUME: retcode_string = Strings.get(R.string.TradeResult_TRADE_BAD_VOLUME);break;
		 case TradeResCodes.RET_TRADE_MARKET_CLOSED: retcode_string = Strings.get(R.string.TradeResult_TRADE_MARKET_CLOSED);break;
		 case TradeResCodes.RET_TRADE_DISABLE: retcode_string = Strings.get(R.string.TradeResult_TRADE_DISABLE);break;
		 case TradeResCodes.RET_TRADE_NO_MONEY: retcode_string = Strings.get(R.string.TradeResult_TRADE_NO_MONEY);break;
		 case TradeResCodes.RET_TRADE_PRICE_CHANGED: retcode_string = Strings.get(R.string.TradeResult_TRADE_PRICE_CHANGED);break;
		 case TradeResCodes.RET_TRADE_OFFQUOTES: retcode_string = Strings.get(R.string.TradeResult_TRADE_OFFQUOTES);break;
		 case TradeResCodes.RET_TRADE_BROKER_BUSY: retcode_string = Strings.get(R.string.TradeResult_TRADE_BROKER_BUSY);break;
		 case TradeResCodes.RET_TRADE_REQUOTE: retcode_string = Strings.get(R.string.TradeResult_TRADE_REQUOTE);break;
		 case TradeResCodes.RET_TRADE_ORDER_LOCKED: retcode_string = Strings.get(R.string.TradeResult_TRADE_ORDER_LOCKED);break;
		 case TradeResCodes.RET_TRADE_LONG_ONLY: retcode_string = Strings.get(R.string.TradeResult_TRADE_LONG_ONLY);break;
		 case TradeResCodes.RET_TRADE_TOO_MANY_REQ: retcode_string = Strings.get(R.string.TradeResult_TRADE_TOO_MANY_REQ);break;
		 case TradeResCodes.RET_TRADE_ACCEPTED: retcode_string = Strings.get(R.string.TradeResult_TRADE_ACCEPTED);break;
		 case TradeResCodes.RET_TRADE_PROCESS: retcode_string = Strings.get(R.string.TradeResult_TRADE_PROCESS);break;
		 case TradeResCodes.RET_TRADE_USER_CANCEL: retcode_string = Strings.get(R.string.TradeResult_TRADE_USER_CANCEL);break;
		 case TradeResCodes.RET_TRADE_MODIFY_DENIED: retcode_string = Strings.get(R.string.TradeResult_TRADE_MODIFY_DENIED);break;
		 case TradeResCodes.RET_TRADE_EXPIRATION_DENIED: retcode_string = Strings.get(R.string.TradeResult_TRADE_EXPIRATION_DENIED);break;
		 case TradeResCodes.RET_TRADE_TOO_MANY_ORDERS: retcode_string = Strings.get(R.string.TradeResult_TRADE_TOO_MANY_ORDERS);break;

		 // Unknown codes go through the formatting overload, so the number is passed as the
		 // argument of the TradeResult_UNKNOWN text; 999, for example, becomes that message with
		 // 999 filled in.
		 default:
			 retcode_string = Strings.get(R.string.TradeResult_UNKNOWN, retcode);
		 }
		 return retcode_string;
	}

}
