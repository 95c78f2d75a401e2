/*
 * Fetches closed trades for a date range over a dedicated server connection and reports the result
 * to the Handler passed in. requestTrades stores the range and stops the connection. Once stopped,
 * it restarts the connection and sends a login. Replies arrive on mHandlerServer: an "auth" reply
 * leads to a history request, and a "C4" reply is parsed into mHistory, after which the connection
 * is stopped and a READY HistoryMessage is dispatched. Every error stops the connection first and
 * then dispatches an ERROR message carrying the text.
 */
package com.dorvovik.model;

import android.os.Handler;
import android.os.Message;

import client.info.R;

import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.messages.HistoryMessage;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.utils.DateConverter;

import java.util.Date;
import java.util.Vector;

public class HistorySession {
	
	/**
	 * Null from each requestTrades until the next C4 reply is parsed; parsing replaces the vector
	 * instead of appending to it.
	 */
	private Vector<TradeRecord> mHistory;
	private BinaryDorvovikServerInfo mServerInfo;
	private Handler mHandler;
	private BinaryDorvovikServer mServer;
	private Date mFrom;
	private Date mTo;
	
	public HistorySession( BinaryDorvovikServerInfo serverInfo, Handler handler ) {
		
		mServerInfo = serverInfo;
		mHandler = handler;
		// Replies from this connection come back through mHandlerServer, which is registered on
		// the next step.
		mServer = new BinaryDorvovikServer( mServerInfo.key, mServerInfo.host, mServerInfo.port);
		
		mServer.addHandler( mHandlerServer );
	}
	
	public void requestTrades( Date from, Date to ) {
		mFrom = from;
		mTo = to;
		mHistory = null;
		// Start and login run inside the stop callback, so a new login is sent only after the
		// current connection has stopped.
		mServer.stop( new OnServerStop() {

			@Override
			public void serverStopped() {
				mServer.start();
				mServer.sendLoginNoPump(mServerInfo.login, mServerInfo.password);
			}} );
	}

	public Vector<TradeRecord> getTrades() {
		return mHistory;
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
	 * the session; message types other than the three below are ignored.
	 */
	private Handler mHandlerServer = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			BinaryDorvovikServerMessage binaryServerMessage = new BinaryDorvovikServerMessage(msg);
			
			switch (binaryServerMessage.getType()) {	
			
			case BinaryDorvovikServerMessage.OUT_COMMAND_ER:
				onOutCommandEr( binaryServerMessage.getError() );
				break;
				
			case BinaryDorvovikServerMessage.IN_COMMAND_OK:
				onInCommandOk( binaryServerMessage.getArgs() );
				break;
				
			case BinaryDorvovikServerMessage.IN_COMMAND_ER:
				onInCommandEr( binaryServerMessage.getError() );
				break;
			}
		}
	};
	
	private void onOutCommandEr(final String error) {
		
		mServer.stop( new OnServerStop() {

			@Override
			public void serverStopped() {
				HistoryMessage msg = new HistoryMessage(HistoryMessage.ERROR);
				msg.setError(error);
				msg.dispatch(mHandler);
			}} );
	}

	private void onInCommandOk(String[] args) {
		
		// args[0] names the command; replies other than "auth" and "C4" are dropped.
		if( args[0].equals("auth")) {
			onInCommand_Auth( args );	
		}
		else if( args[0].equals("C4")) {
			onInCommand_C4( args );	
		}
		
	}
	
	private void onInCommandEr(final String error) {
		mServer.stop( new OnServerStop() {

			@Override
			public void serverStopped() {
				HistoryMessage msg = new HistoryMessage(HistoryMessage.ERROR);
				msg.setError(error);
				msg.dispatch(mHandler);
			}} );
	}

	private void onInCommand_Auth(String[] args) {
		
		// A rejected login goes through the same stop-then-ERROR path as a server-reported error.
		if( !args[1].equals("ok") ) {
			onInCommandEr( Strings.get(R.string.AuthorizationError) );
		} else {
			mServer.sendHistoryRequest( DateConverter.convert(mFrom), DateConverter.convert(mTo));
		}
	}
	
	private synchronized void onInCommand_C4(String[] args) {
		
		mHistory = new Vector<TradeRecord>();
		
		// Each trade takes 14 fields after the command name; e.g. 29 args give records at i=1 and
		// i=15, then i=29 fails 29<28.
		for( int i=1; i<args.length-1; i+=14 ) {
			
			// skip trades without a close time
			if( Long.parseLong(args[i+2]) == 0 ) {
				continue;
			}
			
			TradeRecord tr = new TradeRecord();
			tr.order = Integer.parseInt(args[i]);
			tr.open_time = DateConverter.convert(Long.parseLong(args[i+1]));
			tr.close_time= DateConverter.convert(Long.parseLong(args[i+2]));
			tr.cmd = Integer.parseInt(args[i+3]);
			tr.symbol = args[i+4];
			// Volume arrives scaled by 100, e.g. "150" becomes 1.5.
			tr.volume = Double.parseDouble(args[i+5]) / 100;
			tr.open_price = Double.parseDouble(args[i+6]);
			// The price text is kept as received, next to its parsed value.
			tr.open_price_string = args[i+6];
			tr.sl = Double.parseDouble(args[i+7]);
			tr.tp = Double.parseDouble(args[i+8]);
			tr.close_price = Double.parseDouble(args[i+9]);
			tr.close_price_string = args[i+9];
			tr.commission = Double.parseDouble(args[i+10]);
			tr.storage = Double.parseDouble(args[i+11]);
			tr.profit = Double.parseDouble(args[i+12]);
			tr.comment = args[i+13];
			
			mHistory.addElement(tr);
		}

		// READY is dispatched only after the stop completes, and getTrades returns the new list by
		// then.
		mServer.stop( new OnServerStop() {

			@Override
			public void serverStopped() {

				HistoryMessage msg = new HistoryMessage(HistoryMessage.READY);
				msg.dispatch( mHandler);
			}} );
		
	}

}
