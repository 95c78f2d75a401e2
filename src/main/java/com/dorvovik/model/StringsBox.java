/*
 * Gives the same two mappings as Strings, from trade command numbers and trade result codes to
 * descriptions, but with fixed English literals, so it works without an Android Context or
 * resources. Both methods are static and keep no state: each call switches on the number and
 * returns a literal or a newly built string.
 */
package com.dorvovik.model;

import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.model.records.TradeResCodes;

public  class StringsBox 
{	
	/**
	 * Same numbering as Strings.getTradeCmd: 0 to 7 cover buy, sell, their limit and stop
	 * variants, balance and credit; anything else returns "?".
	 */
	public static String getTradeCmd(TradeRecord tradeRecord)
	{
		String cmd = "";
		switch (tradeRecord.cmd)
		{
		// For example, a record with cmd 3 yields "sell limit".
		case 0: cmd = "buy"; break;
		case 1: cmd = "sell"; break;
		case 2: cmd = "buy limit"; break;
		case 3: cmd = "sell limit"; break;
		case 4: cmd = "buy stop"; break;
		case 5: cmd = "sell stop"; break;
		case 6: cmd = "balance"; break;
		case 7: cmd = "credit"; break;
		default: cmd = "?";
		}
		return cmd;
	}
	
	/**
	 * Uses the same TradeResCodes constants as Strings.getTradeResult, so a code added there needs
	 * a matching case here, or it falls through to the default text.
	 */
	public static String getTradeResult(int retcode)
	{
		String retcode_string = "";
		 switch(retcode)
		 {
		 case TradeResCodes.RET_OK: retcode_string = "all OK"; break;
		 case TradeResCodes.RET_OK_NONE: retcode_string = "all OK-no operation"; break;
		 case TradeResCodes.RET_ERROR: retcode_string = "general error";break;
		 case TradeResCodes.RET_INVALID_DATA: retcode_string = "invalid data";break;
		 case TradeResCodes.RET_TECH_PROBLEM: retcode_string = "server technical problem";break;
		 case TradeResCodes.RET_OLD_VERSION: retcode_string = "old client terminal";break;
		 case TradeResCodes.RET_NO_CONNECT:  retcode_string = "no connection";break;
		 case TradeResCodes.RET_NOT_ENOUGH_RIGHTS: retcode_string = "no enough rights";break;
		 case TradeResCodes.RET_TOO_FREQUENT: retcode_string = "too frequently access to server";break;
		 case TradeResCodes.RET_MALFUNCTION: retcode_string = "mulfunctional operation";break;
		 case TradeResCodes.RET_GENERATE_KEY: retcode_string = "need to send public key";break;
		 case TradeResCodes.RET_SECURITY_SESSION: retcode_string = "security session start";break;
		 case TradeResCodes.RET_ACCOUNT_DISABLED: retcode_string = "account blocked";break;
		 case TradeResCodes.RET_BAD_ACCOUNT_INFO:  retcode_string = "bad account info";break;
		 case TradeResCodes.RET_PUBLIC_KEY_MISSING: retcode_string = "public key missing";break;
		 case TradeResCodes.RET_TRADE_TIMEOUT: retcode_string = "trade transaction timeout expired";break;
		 case TradeResCodes.RET_TRADE_BAD_PRICES: retcode_string = "order has wrong prices";break;
		 case TradeResCodes.RET_TRADE_BAD_STOPS: retcode_string = "wrong stops level";break;
		 case TradeResCodes.RET_TRADE_BAD_VOLUME: retcode_string = "wrong lot size";break;
		 case TradeResCodes.RET_TRADE_MARKET_CLOSED: retcode_string = "market closed";break;
		 case TradeResCodes.RET_TRADE_DISABLE: retcode_string = "trade disabled";break;
		 case TradeResCodes.RET_TRADE_NO_MONEY: retcode_string = "no enough money for order execution";break;
		 case TradeResCodes.RET_TRADE_PRICE_CHANGED: retcode_string = "price changed";break;
		 case TradeResCodes.RET_TRADE_OFFQUOTES: retcode_string = "no quotes";break;
		 case TradeResCodes.RET_TRADE_BROKER_BUSY: retcode_string = "broker is busy";break;
		 case TradeResCodes.RET_TRADE_REQUOTE: retcode_string = "re-quote";break;
		 case TradeResCodes.RET_TRADE_ORDER_LOCKED: retcode_string = "order is proceed by dealer and cannot be changed";break;
		 case TradeResCodes.RET_TRADE_LONG_ONLY: retcode_string = "allowed only BUY orders";break;
		 case TradeResCodes.RET_TRADE_TOO_MANY_REQ: retcode_string = "too many requests from one client";break;
		 case TradeResCodes.RET_TRADE_ACCEPTED: retcode_string = "trade request accepted by server and placed in request queue";break;
		 case TradeResCodes.RET_TRADE_PROCESS: retcode_string = "trade request accepted by dealer";break;
		 case TradeResCodes.RET_TRADE_USER_CANCEL: retcode_string = "trade request canceled by client";break;
		 case TradeResCodes.RET_TRADE_MODIFY_DENIED: retcode_string = "trade modification denied";break;
		 case TradeResCodes.RET_TRADE_EXPIRATION_DENIED: retcode_string = "using expiration date denied";break;
		 case TradeResCodes.RET_TRADE_TOO_MANY_ORDERS: retcode_string = "too many orders";break;

		 default:
				// Unknown codes keep their number; 999, for example, returns "result code #999".
				retcode_string = "result code #"+retcode;
		 }
		 return retcode_string;
	}

}
