package com.dorvovik.model;

import com.dorvovik.model.records.TradeRecord;

public  class StringsBox 
{	
	public static String getTradeCmd(TradeRecord tradeRecord)
	{
		String cmd = "";
		switch (tradeRecord.cmd)
		{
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
	
	public static String getTradeResult(int retcode)
	{
		String retcode_string = "";
		 switch(retcode)
		 {
		 case 0: retcode_string = "all OK"; break;
		 case 1: retcode_string = "all OK-no operation"; break;
		 case 2: retcode_string = "general error";break;
		 case 3: retcode_string = "invalid data";break;
		 case 4: retcode_string = "server technical problem";break;
		 case 5: retcode_string = "old client terminal";break;
		 case 6:  retcode_string = "no connection";break;
		 case 7: retcode_string = "no enough rights";break;
		 case 8: retcode_string = "too frequently access to server";break;
		 case 9: retcode_string = "mulfunctional operation";break;
		 case 10: retcode_string = "need to send public key";break;
		 case 11: retcode_string = "security session start";break;
		 case 64: retcode_string = "account blocked";break;
		 case 65:  retcode_string = "bad account info";break;
		 case 66: retcode_string = "public key missing";break;
		 case 128: retcode_string = "trade transaction timeout expired";break;
		 case 129: retcode_string = "order has wrong prices";break;
		 case 130: retcode_string = "wrong stops level";break;
		 case 131: retcode_string = "wrong lot size";break;
		 case 132: retcode_string = "market closed";break;
		 case 133: retcode_string = "trade disabled";break;
		 case 134: retcode_string = "no enough money for order execution";break;
		 case 135: retcode_string = "price changed";break;
		 case 136: retcode_string = "no quotes";break;
		 case 137: retcode_string = "broker is busy";break;
		 case 138: retcode_string = "re-quote";break;
		 case 139: retcode_string = "order is proceed by dealer and cannot be changed";break;
		 case 140: retcode_string = "allowed only BUY orders";break;
		 case 141: retcode_string = "too many requests from one client";break;
		 case 142: retcode_string = "trade request accepted by server and placed in request queue";break;
		 case 143: retcode_string = "trade request accepted by dealer";break;
		 case 144: retcode_string = "trade request canceled by client";break;
		 case 145: retcode_string = "trade modification denied";break;
		 case 146: retcode_string = "using expiration date denied";break;
		 case 147: retcode_string = "too many orders";break;

		 default:
				retcode_string = "result code #"+retcode;
		 }
		 return retcode_string;
	}

}
