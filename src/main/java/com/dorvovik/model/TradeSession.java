/*
 * Runs one trade request at a time over its own BinaryDorvovikServer connection and reports
 * progress and results to the caller's Handler as TradeMessage objects. doTrade restarts the
 * connection, sends credentials, then sends the request picked by command and execution mode.
 * Server replies come back through mHandlerServer and are routed by the first argument to a
 * handler for each command. Replies that end a request stop the server, while intermediate steps
 * only post STATUS. The current record, symbol info, command and the isReprice flag are shared
 * between doTrade and the reply handlers.
 */
package com.dorvovik.model;

import android.os.Handler;
import android.os.Message;

import client.info.R;

import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.messages.TradeMessage;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.model.records.TradeResCodes;
import com.dorvovik.utils.DateConverter;
import com.dorvovik.utils.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TradeSession {

	public static final int CMD_TRADE = 1;
	public static final int CMD_TRADE_CLOSE = 2;
	public static final int CMD_TRADE_DELETE = 3;
	public static final int CMD_TRADE_UPDATE = 4;

	/**
	 * Wraps each raw message in BinaryDorvovikServerMessage and routes it by type; any other type
	 * is ignored.
	 */
	private Handler mHandlerServer = new Handler() {
		public void handleMessage(Message msg) {
			BinaryDorvovikServerMessage binaryServerMessage = new BinaryDorvovikServerMessage(msg);

			switch (binaryServerMessage.getType()) {
			case BinaryDorvovikServerMessage.OUT_COMMAND_ER:
				onOutCommandEr(binaryServerMessage.getError());
				break;
			case BinaryDorvovikServerMessage.IN_COMMAND_OK:
				onInCommandOk(binaryServerMessage.getArgs());
				break;
			case BinaryDorvovikServerMessage.IN_COMMAND_ER:
				onInCommandEr(binaryServerMessage.getError());
				break;
			}
		}
	};

	private BinaryDorvovikServerInfo mServerInfo;
	private BinaryDorvovikServer mServer;
	private Handler mHandler;

	private TradeRecord mTradeRecord;
	private SymbolInfo mSymbolInfo;
	private int mCommand;

	/**
	 * Set when a requote carries new prices, and cleared at the end of the next doTrade, so that
	 * call keeps the close price the requote stored in Model instead of taking it from the record.
	 */
	private boolean isReprice;

	public TradeSession(BinaryDorvovikServerInfo serverInfo, Handler handler) {
		mServerInfo = serverInfo;
		mHandler = handler;

		mServer = new BinaryDorvovikServer(mServerInfo.key, mServerInfo.host,
				mServerInfo.port);
		mServer.addHandler(mHandlerServer);
	}

	/**
	 * A volume of -1 makes a close request use the whole-position variants.
	 */
	public void doTrade(TradeRecord tradeRecord, SymbolInfo symbolInfo, int cmd) {
		doTrade(tradeRecord, symbolInfo, cmd, -1);
	}

	public void doTrade(TradeRecord tradeRecord, SymbolInfo symbolInfo,
			int cmd, double vol) {
		// The fields are assigned before start because the reply handlers read mTradeRecord,
		// mSymbolInfo and mCommand.
		mServer.stop();
		mTradeRecord = tradeRecord;
		mSymbolInfo = symbolInfo;
		mCommand = cmd;

		mServer.start();
		mServer.sendCred(mServerInfo.login, mServerInfo.password);

		if (!isReprice)
			Model.instance().setLastClosePrice(tradeRecord.close_price);

		// execution mode 2 sends market requests, others regular requests
		switch (mCommand) {
		case CMD_TRADE:
			if (mSymbolInfo.execMode == 2)
				mServer.sendTradeMarketRequest(mTradeRecord);
			else
				mServer.sendTradeRequest(mTradeRecord);
			break;
		case CMD_TRADE_CLOSE:
			if (mSymbolInfo.execMode == 2) {
				// Any volume above -1, zero included, selects the volume-limited request.
				if (vol > -1)
					mServer.sendTradeCloseMarketRequestForVolume(
							mTradeRecord, vol);
				else
					mServer.sendTradeCloseMarketRequest(mTradeRecord);
			} else {
				if (vol > -1)
					mServer.sendTradeCloseRequestForVolume(mTradeRecord,
							vol);
				else
					mServer.sendTradeCloseRequest(mTradeRecord);
			}
			break;
		case CMD_TRADE_DELETE:
			mServer.sendTradeDeleteRequest(mTradeRecord);
			break;
		case CMD_TRADE_UPDATE:
			mServer.sendTradeUpdateRequest(mTradeRecord);
			break;
		}

		// Cleared here, so a requote affects only the single doTrade call that follows it.
		isReprice = false;
	}

	public void cancelOrder() {
		mServer.sendTradeCancel();
	}

	/*
	 * Errors
	 */
	private void onOutCommandEr(String error) {
		mServer.stop();

		TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
		msg.setError(error);
		msg.dispatch(mHandler);
	}

	/*
	 * Trade commands
	 */
	private void onInCommandOk(String[] args) {
		// args[0] names the command the reply belongs to; unknown names are ignored.
		if (args[0].equals("trade")) {
			onInCommand_Trade(args);
		} else if (args[0].equals("trade_cancel")) {
			onInCommand_TradeCancel(args);
		} else if (args[0].equals("trade_close")) {
			onInCommand_TradeClose(args);
		} else if (args[0].equals("trade_delete")) {
			onInCommand_TradeDelete(args);
		}
	}

	private void onInCommandEr(String error) {
		mServer.stop();

		TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
		msg.setError(error);
		msg.dispatch(mHandler);
	}

	/*
	 * Trade commands
	 */
	private void onInCommand_Trade(String[] args) {
		// For step replies, args[2] is the step number and args[3] is the result code.
		if (args[1].equals("step")) {
			int step = Integer.parseInt(args[2]);
			int res = Integer.parseInt(args[3]);

			// reprice
			if (res == TradeResCodes.RET_TRADE_REQUOTE) {
				// contains: new price
				if (args.length == 7) {
					// With exactly seven arguments, args[4] and args[5] are the new prices. A buy
					// (cmd 0) opens at args[5] and closes at args[4], and a sell does the
					// opposite. For example, with args[4]=1.1000 and args[5]=1.1002, a buy's open
					// price becomes 1.1002. The connection is then stopped, so the caller must
					// call doTrade again to resubmit.
					isReprice = true;

					if (mCommand == CMD_TRADE)
						mTradeRecord.open_price = (mTradeRecord.cmd == 0 ? Double
								.parseDouble(args[5]) : Double
								.parseDouble(args[4]));
					else if (mCommand == CMD_TRADE_CLOSE) {
						double closePrice = (mTradeRecord.cmd == 0 ? Double
								.parseDouble(args[4]) : Double
								.parseDouble(args[5]));
						Model.instance().setLastClosePrice(closePrice);
					}

					final String text = Strings
							.get(R.string.NewPrice, FormatUtil.formatNumber(
									Double.parseDouble(args[4]),
									mSymbolInfo.digits, false),
									FormatUtil.formatNumber(
											Double.parseDouble(args[5]),
											mSymbolInfo.digits, false));

					TradeMessage msg = new TradeMessage(TradeMessage.REPRICE);
					msg.setMessage(text);
					msg.dispatch(mHandler);

					mServer.stop();
				}
				// otherwise report the result as an error
				else {
					TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
					msg.setError(Strings.getTradeResult(res));
					msg.dispatch(mHandler);

					mServer.stop();
				}
			}
			else if (res == TradeResCodes.RET_TRADE_USER_CANCEL) {
				TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
				msg.setError(Strings
						.getTradeResult(res));
				msg.dispatch(mHandler);

				mServer.stop();
			}
			// executed
			else if (res == TradeResCodes.RET_OK) {
				// nop
			}
			// trade error
			else if ((res != TradeResCodes.RET_TRADE_ACCEPTED && step == 0)
					|| (res != TradeResCodes.RET_TRADE_PROCESS && step == 1)
					|| res == TradeResCodes.RET_TRADE_OFFQUOTES
					|| res == TradeResCodes.RET_NO_CONNECT) {
				TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
				msg.setError(Strings
						.getTradeResult(res));
				msg.dispatch(mHandler);

				mServer.stop();
			}
			// intermediate request step
			else {
				// This branch is reached for step 0 ACCEPTED, step 1 PROCESS, and any later step
				// without an error code. The connection stays open for further replies.
				final String text = Strings.get(R.string.TradeStep, step,
						Strings.getTradeResult(res));

				TradeMessage msg = new TradeMessage(TradeMessage.STATUS);
				msg.setMessage(text);
				msg.dispatch(mHandler);
			}
		} else if (args[1].equals("done")) {
			// args[4] is divided by 100 and shown with two decimals, so 1234 becomes 12.34.
			// args[5] is formatted to the symbol's digits, and args[8] is the time passed to
			// DateConverter.
			String sProfit = FormatUtil.formatNumber(
					Double.parseDouble(args[4]) / 100, 2, false);
			String sPrice = FormatUtil.formatNumber(
					Double.parseDouble(args[5]), mSymbolInfo.digits, false);

			Date date = DateConverter.convert(Long.parseLong(args[8]));

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm");
			String sDate = dateFormat.format(date);

			String text = Strings.get(R.string.TradeApproved, args[2],
					Strings.getTradeCmd(mTradeRecord), sProfit,
					mTradeRecord.symbol, sPrice, sDate);

			// args[6] and args[7] are added as S/L and T/P only when nonzero. A missing or
			// unparsable value is swallowed, and the text is sent without it.
			try {
				if (Double.valueOf(args[6]) != 0) {
					final String value = FormatUtil.formatNumber(
							Double.valueOf(args[6]), mSymbolInfo.digits, false);
					text = String.format("%s, S/L: %s", text, value);
				}
				if (Double.valueOf(args[7]) != 0) {
					final String value = FormatUtil.formatNumber(
							Double.valueOf(args[7]), mSymbolInfo.digits, false);
					text = String.format("%s, T/P: %s", text, value);
				}
			} catch (Exception ex) { }

			TradeMessage msg = new TradeMessage(TradeMessage.DONE);
			msg.setMessage(text);
			msg.dispatch(mHandler);

			mServer.stop();
		} else if (args[1].equals("error")) {
			TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
			// args[2] equal to "send_login" selects the investor-login message. Otherwise args[2]
			// is shown, or an empty string if there is none.
			if (args.length > 2 && args[2].equals("send_login")) {
				msg.setError(Strings.get(R.string.TradeErrorInvestor, args[2]));
			} else {
				msg.setError(Strings.get(R.string.ErrorProcessingTrade,
						args.length > 2 ? args[2] : ""));
			}
			msg.dispatch(mHandler);
			mServer.stop();
		} else if (args[1].equals("busy")) {
			TradeMessage msg = new TradeMessage(TradeMessage.ERROR);
			msg.setError(Strings.get(R.string.TradeContextBusy));
			msg.dispatch(mHandler);
			mServer.stop();
		}
	}

	private void onInCommand_TradeCancel(String[] args) {
		// Only args[1] equal to "0" reports the cancel and stops the connection; other values
		// leave it running.
		if (args[1].equals("0")) {
			TradeMessage msg = new TradeMessage(TradeMessage.DONE);
			msg.setMessage(Strings
					.get(R.string.TradeRequestCanceled));
			msg.dispatch(mHandler);

			mServer.stop();
		}
	}

	private void onInCommand_TradeClose(String[] args) {
		if (args[1].equals("done")) {
			String sProfit = FormatUtil.formatNumber(
					Double.parseDouble(args[4]) / 100, 2, false);
			String sPrice = FormatUtil.formatNumber(
					Double.parseDouble(args[5]), mSymbolInfo.digits, false);

			// Same layout as the trade "done" reply, except the time is in args[7].
			Date date = DateConverter.convert(Long.parseLong(args[7]));

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm");
			String sDate = dateFormat.format(date);

			String text = Strings.get(R.string.TradeClosed, args[2],
					Strings.getTradeCmd(mTradeRecord), sProfit,
					mTradeRecord.symbol, sPrice, sDate);

			TradeMessage msg = new TradeMessage(TradeMessage.DONE);
			msg.setMessage(text);
			msg.dispatch(mHandler);

			mServer.stop();
		}
	}

	private void onInCommand_TradeDelete(String[] args) {
		if (args[1].equals("done")) {
			// The order number comes from the stored record, not from the reply.
			String text = Strings.get(R.string.TradeDeleted,
					mTradeRecord.order);

			TradeMessage msg = new TradeMessage(TradeMessage.DONE);
			msg.setMessage(text);
			msg.dispatch(mHandler);

			mServer.stop();
		}
	}
}
