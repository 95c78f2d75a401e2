package com.dorvovik.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import client.info.R;

import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.messages.ChartMessage;
import com.dorvovik.model.messages.HistoryMessage;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.messages.SoapDorvovikServerMessage;
import com.dorvovik.model.messages.TradeMessage;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.MailItem;
import com.dorvovik.model.records.NewsItem;
import com.dorvovik.model.records.SymbolGroup;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.utils.Base64;
import com.dorvovik.utils.DateConverter;
import com.dorvovik.utils.Hex;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Model {
	public static final int STATE_NULL = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_RECONNECTING = 3;

	private static Model mInstance = null;

	/**
	 * Создание объекта модели
	 */
	public static void create(Context context) {
		// This replaces any earlier instance together with its connections and boxes.
		mInstance = new Model();
		mInstance.setContext(context);
	}

	/**
	 * Получение объекта модели
	 */
	public static Model instance() {
		// This returns null until create() has been called.
		return mInstance;
	}

	/**
	 * Получение объекта модели
	 */
	public static Model instance(Context context) {
		// The context is updated only on an existing instance. Before create() this returns null.
		if (mInstance != null) {
			mInstance.setContext(context);
		}

		return mInstance;
	}

	private Model() {
		setOnBackupServer(false);
		isAggregativeTradeView = false;
		isPointsView = false;
		UsesCacheToConnect = false;
	}

	/**
	 * Установка контекста получения строковых ресурсов, создание начальных
	 * инстансов
	 */
	public void setContext(Context context) {
		// The application context is kept instead of the one passed in. It outlives any Activity
		// that calls here.
		Strings.setContext(context.getApplicationContext());
		// The storage and settings are created only once. Later calls only rebind Strings.
		if (mLocalStorage == null) {
			mLocalStorage = new LocalStorage(context.getApplicationContext());
		}
		if (mSettingsBox == null) {
			mSettingsBox = new SettingsBox(mLocalStorage,
					context.getApplicationContext());
		}
	}

	/**
	 * Добавление обработчика к списку. Обработчики вызываются по очереди. Клас
	 * обработчика нужно для того, чтобы заменять их.
	 */
	public void addHandler(String className, Handler handler) {
		if (mHandlers == null) {
			mHandlers = new Hashtable<String, Handler>();
		}

		// The key is the class name, so registering again under the same name replaces the earlier
		// handler.
		mHandlers.put(className, handler);
	}

	/**
	 * Удаение обработчика
	 */
	public void removeHandler(String className) {
		if (mHandlers == null) {
			mHandlers = new Hashtable<String, Handler>();
		}

		mHandlers.remove(className);
	}

	/**
	 * Получение настроечного ящика
	 */
	public SettingsBox getSettingsBox() {
		return mSettingsBox;
	}

	/**
	 * Получение ящика биржевой информации
	 */
	public SymbolsBox getSymbolsBox() {
		return mSymbolsBox;
	}

	/**
	 * Получение ящика сделок
	 */
	public TradesBox getTradesBox() {
		return mTradesBox;
	}

	/**
	 * Получение ящика графиков
	 */
	public ChartBox getChartBox() {
		return mChartBox;
	}

	/**
	 * Получение ящика новостей
	 */
	public NewsBox getNewsBox() {
		return mNewsBox;
	}

	/**
	 * Получение почтового ящика
	 */
	public MailBox getMailBox() {
		return mMailBox;
	}

	/**
	 * Получение текущего состояния
	 */
	public int getState() {
		// mState is always read and written under mLock.
		synchronized (mLock) {
			return mState;
		}
	}

	/**
	 * Получение количества пикселей на интервал в текущем графике
	 */
	public int getChartZoomScale() {
		return mChartZoomScale;
	}

	/**
	 * Получение интервала между значениями в графике
	 */
	public int getChartInterval() {
		return mChartInterval;
	}

	/**
	 * Получение значения закрывающей цены активного символа
	 */
	public double getLastClosePrice() {
		return mLastClosePrice;
	}

	/**
	 * Установка значений закрывающей цены активного символа
	 */
	public void setLastClosePrice(double value) {
		mLastClosePrice = value;
	}

	/**
	 * Установка количества пикселей на интервал в текущем графике
	 */
	public void setChartZoomScale(int value) {
		mChartZoomScale = value;
	}

	/**
	 * Установка интервала между значениями в графике
	 */
	public void setChartInterval(int value) {
		mChartInterval = value;
	}

	/**
	 * Допускает или запрещает вызов { @link TradesBox#updateProfits } на каждый
	 * получении нового тика
	 */
	public void setWatchProfit(boolean value) {
		synchronized (mLock) {
			mWatchProfit = value;
		}
	}

	/**
	 * Запуск работы модели. При необходимости производится сначала
	 * остановка.
	 */
	public void start() {
		// NULL goes to CONNECTING and READY goes to RECONNECTING. A start() while already
		// connecting leaves the state as it is. Any existing servers are stopped before new ones
		// are built.
		synchronized (mLock) {
			if (mState == STATE_NULL) {
				mState = STATE_CONNECTING;
			} else if (mState == STATE_READY) {
				mState = STATE_RECONNECTING;
			}

			if (mBinaryServer != null) {
				mBinaryServer.stop();
			}

			if (mSoapServer != null) {
				mSoapServer.stopConnection();
			}

			mBinaryServer = null;
			mBinaryServerInfo = null;
		}
		mSoapServer = null;

		try {
			String BaseUri = mSettingsBox.getBaseUri();
			String BackUpUri = mSettingsBox.getBackupUri();
			// The isOnBackupServer flag decides which settings URI this attempt connects to.
			String Uri = isOnBackupServer ? BackUpUri : BaseUri;

			mSoapServer = new SoapDorvovikServer(Uri, mHandlerSoapServer);
			mSoapServer.getServer(Uri);
		} catch (Exception ex) {
			// A failure while creating or querying the SOAP server is reported as a connection
			// error, not as a server-info error.
			onConnectEr(Strings.get(R.string.ErrorInServerInfo));
		}
	}

	/**
	 * Остановки системы
	 */
	public void stop() {
		synchronized (mLock) {
			mState = STATE_NULL;

			if (mBinaryServer != null) {
				mBinaryServer.stop();
			}

			if (mSoapServer != null) {
				mSoapServer.stopConnection();
			}
		}
	}

	public void sendNewsBodyRequest(int id) {
		// The binary server exists only after a token is received. Before that, this call has no
		// server to use.
		mBinaryServer.sendNewsBodyRequest(id);
	}

	public void stopConnection() {
		stop();

		// CONNECTION_CANCELED is sent after stop(). By then the state is NULL, so handlers that
		// check the state see it already stopped.
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_CONNECTION_CANCELED);
		sendMessage(msg);
	}

	public boolean isSoapServerRunning() {
		// This returns false when no SOAP server has been created.
		return mSoapServer != null ? mSoapServer.isAServerRunning() : false;
	}

	public void sendMessage(ModelMessage msg) {
		// Every registered handler gets the same message object. Hashtable gives no defined order.
		Enumeration<Handler> en = mHandlers.elements();

		while (en.hasMoreElements()) {
			Handler handler = en.nextElement();

			msg.send(handler);
		}
	}

	/**
	 * Обработчик сообщений от сервера SOAP
	 */
	private Handler mHandlerSoapServer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After stop() the state is NULL, so late messages from the old servers are dropped
			// here.
			synchronized (mLock) {
				if (mState == STATE_NULL) {
					return;
				}
			}

			SoapDorvovikServerMessage soapServerMsg = new SoapDorvovikServerMessage(msg);

			switch (soapServerMsg.getType()) {
			case SoapDorvovikServerMessage.GET_SERVER_OK:
				onGetServerOk(soapServerMsg.getResult());
				break;

			case SoapDorvovikServerMessage.GET_SERVER_ER:
				onGetServerEr(soapServerMsg.getError());
				break;

			case SoapDorvovikServerMessage.GET_TOKEN_OK:
				onGetTokenOk(soapServerMsg.getResult());
				break;

			case SoapDorvovikServerMessage.GET_TOKEN_ER:
				onGetTokenEr(soapServerMsg.getError());
				break;
			}
		}
	};

	/**
	 * Обработчик сообщений от бинарного сервера
	 */
	private Handler mHandlerBinaryServer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				if (mState == STATE_NULL) {
					return;
				}
			}

			BinaryDorvovikServerMessage binaryServerMessage = new BinaryDorvovikServerMessage(
					msg);

			switch (binaryServerMessage.getType()) {
			case BinaryDorvovikServerMessage.CONNECT_OK:
				onConnectOk();
				break;
			case BinaryDorvovikServerMessage.CONNECT_ER:
				onConnectEr(binaryServerMessage.getError());
				break;

			case BinaryDorvovikServerMessage.OUT_COMMAND_ER:
				onOutCommandEr(binaryServerMessage.getError());
				break;

			case BinaryDorvovikServerMessage.IN_COMMAND_OK:
				onInCommandOk(binaryServerMessage.getArgs());
				break;
			case BinaryDorvovikServerMessage.IN_COMMAND_ER:
				onInCommandEr(binaryServerMessage.getError());
				break;

			case BinaryDorvovikServerMessage.TIMEOUT:
				onTimeout();
				break;
			}

			this.removeMessages(msg.what, msg);
		}
	};

	private Handler mHandlerChart = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				if (mState == STATE_NULL) {
					return;
				}
			}

			ChartMessage chartMessage = new ChartMessage(msg);

			switch (chartMessage.getType()) {
			case ChartMessage.ERROR:
				onChartError(chartMessage.getError());
				break;

			case ChartMessage.READY:
				onChartReady(chartMessage.getSymbol(), chartMessage.getRangeType());
				break;

			case ChartMessage.UPDATE:
				onChartUpdate(chartMessage.getSymbol(), chartMessage.getRangeType());
				break;
			}

			this.removeMessages(msg.what, msg);
		}
	};

	/**
	 * Обработчик для транзакций
	 */
	private Handler mHandlerTrade = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				if (mState == STATE_NULL) {
					return;
				}
			}

			TradeMessage tradeMessage = new TradeMessage(msg);

			switch (tradeMessage.getType()) {
			case TradeMessage.ERROR:
				onTradeError(tradeMessage.getError());
				break;

			case TradeMessage.STATUS:
				onTradeStatus(tradeMessage.getMessage());
				break;

			case TradeMessage.REPRICE:
				onTradeReprice(tradeMessage.getMessage());
				break;

			case TradeMessage.DONE:
				onTradeDone(tradeMessage.getMessage());
				break;
			}

			this.removeMessages(msg.what, msg);
		}
	};

	private Handler mHandlerHistory = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mLock) {
				if (mState == STATE_NULL) {
					return;
				}
			}

			HistoryMessage historyMessage = new HistoryMessage(msg);

			switch (historyMessage.getType()) {
			case HistoryMessage.ERROR:
				onHistoryError(historyMessage.getError());
				break;

			case HistoryMessage.READY:
				onHistoryReady();
				break;
			}

			this.removeMessages(msg.what, msg);
		}
	};

	/**
	 * Обработка успешного получения адреса сервера
	 */
	private void onGetServerOk(String result) {
		// Получение аргументов из строки
		String[] vLines = result.split("\\|");

		// The result must have exactly two parts separated by "|". The second part must be
		// "host:port". The first part is not used.
		if (vLines.length != 2) {
			onGetServerEr(Strings.get(R.string.ErrorInServerInfo));
			return;
		}

		// Получение аргументов из второй строки
		String[] vServerArgs = vLines[1].split(":");

		if (vServerArgs.length != 2) {
			onGetServerEr(Strings.get(R.string.ErrorInServerInfo));
			return;
		}

		// Инициализация информации сервера
		mBinaryServerInfo = new BinaryDorvovikServerInfo();
		mBinaryServerInfo.host = vServerArgs[0];
		// The port must be a decimal integer. A NumberFormatException is not caught here.
		mBinaryServerInfo.port = Integer.parseInt(vServerArgs[1]);
		mBinaryServerInfo.login = mSettingsBox.getLogin();
		mBinaryServerInfo.password = mSettingsBox.getTempPassword();

		// Передача сообщения со сведениями о сервере
		ModelMessage msg = new ModelMessage(ModelMessage.GET_SERVER_OK);
		sendMessage(msg);

		// Попытка получить ключ к бинарному серверу
		mSoapServer.getToken();
	}

	/**
	 * Обработка ошибки получения адреса сервера
	 */
	private void onGetServerEr(String error) {
		// Передача сообщения об ошибке
		ModelMessage msg = new ModelMessage(ModelMessage.GET_SERVER_ER);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Получение ключа доступа к бинарной модели
	 */
	private void onGetTokenOk(String result) {
		// Преобразование строкового представления ключа в хранимый
		try {
			mBinaryServerInfo.key = Hex.string2bytes(result);
		} catch (NumberFormatException ex) {
			onGetTokenEr(ex.getMessage());
			return;
		} catch (Exception ex) {
			onGetTokenEr(ex.getMessage());
			return;
		}

		// The token arrives asynchronously. If stop() ran in the meantime, no binary server or
		// boxes are created. The state check and the creation happen under the same lock, so
		// stop() cannot slip in between.
		synchronized (mLock) {
			if (mState == STATE_NULL) {
				return;
			}

			// Создание бинарного сервера
			mBinaryServer = new BinaryDorvovikServer(mBinaryServerInfo.key,
					mBinaryServerInfo.host, mBinaryServerInfo.port);
			mBinaryServer.addHandler(mHandlerBinaryServer);

			// Создание остальных ящиков
			mSymbolsBox = new SymbolsBox(mLocalStorage);
			mTradesBox = new TradesBox(mSymbolsBox, mBinaryServerInfo,
					mHandlerTrade, mHandlerHistory);
			mNewsBox = new NewsBox();
			mMailBox = new MailBox(mLocalStorage);
			mChartBox = new ChartBox(mSymbolsBox, mBinaryServerInfo, mHandlerChart);

			// Передача сообщения для приёма
			ModelMessage msg = new ModelMessage(ModelMessage.GET_TOKEN_OK);
			sendMessage(msg);

			// Запуск бинарного сервера
			mBinaryServer.start();
		}
	}

	/**
	 * Ошибка получения токена
	 */
	private void onGetTokenEr(String error) {
		// Передача сообщения об ошибке
		ModelMessage msg = new ModelMessage(ModelMessage.GET_TOKEN_ER);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Установка соединения с бинарным сервером
	 */
	private void onConnectOk() {
		// Отсылка сообщения об установке соединения
		ModelMessage msg = new ModelMessage(ModelMessage.CONNECT_OK);
		sendMessage(msg);

		try {
			// Отсылка имени входа и пароля
			mBinaryServer.sendLogin(mBinaryServerInfo.login,
					mBinaryServerInfo.password);
		} catch (Exception ex) {
			onConnectEr(Strings.get(R.string.ErrorInServerInfo));
		}
	}

	/**
	 * Ошибка соединения с сервером
	 */
	private void onConnectEr(String error) {
		// Передача сообщения об ошибке
		ModelMessage msg = new ModelMessage(ModelMessage.CONNECT_ER);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Ошибка отправки команды
	 */
	private void onOutCommandEr(String error) {
		// Передача сообщения об ошибке
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_ERROR);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Обработчик команды
	 */
	private void onInCommandOk(String[] args) {
		// The first element is the command word. A word not listed here is ignored without notice.
		if (args[0].equals("auth")) {
			// Авторизация
			onInCommand_Auth(args);
		} else if (args[0].equals("symbols_v3")) {
			// Акции
			onInCommand_Symbols(args);
		} else if (args[0].equals("symgroups")) {
			// Группы символов
			onInCommand_SymGroups(args);
		} else if (args[0].equals("trades_list")) {
			// Список открытых сделок
			onInCommand_TradesList(args);
		} else if (args[0].equals("trade_add")) {
			// Добавление сделки
			onInCommand_TradeAdd(args);
		} else if (args[0].equals("trade_del")) {
			// Удаление сделки
			onInCommand_TradeDel(args);
		} else if (args[0].equals("margin")) {
			// Маржа
			onInCommand_Margin(args);
		} else if (args[0].equals("ready")) {
			// Все готово, можно начинать работу
			onInCommand_Ready(args);
		} else if (args[0].equals("p")) {
			// Обновление цен
			onInCommand_P(args);
		} else if (args[0].equals("C1")) {
			// Информация по новости для заголовка
			onInCommand_C1(args);
		} else if (args[0].equals("C2")) {
			// Тело новости
			onInCommand_C2(args);
		} else if (args[0].equals("C3")) {
			// Почта
			onInCommand_C3(args);
		}
	}

	/**
	 * Обработчик ошибки при обработке команды
	 */
	private void onInCommandEr(String error) {
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_ERROR);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Сработал если долгое время нет ответа
	 */
	private void onTimeout() {
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_TIMEOUT);
		sendMessage(msg);
	}

	/**
	 * Обработка команды авторизаци
	 */
	private void onInCommand_Auth(String[] args) {
		// Проверка на ошибку обработки
		if (!args[1].equals("ok")) {
			onInCommandEr(Strings.get(R.string.AuthorizationError));
			return;
		}

		// Получение базовой валюты от сервера
		mSymbolsBox.setCurrency(args[2]);

		// Извлечение типа счета
		mSettingsBox.setMarginMode(Integer.parseInt(args[5]));

		// Передача сообщения об авторизации
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_AUTH);
		sendMessage(msg);

		// Запрос акций
		mBinaryServer.sendSymbolsRequest();
	}

	/**
	 * Обработка команды о получении акций
	 */
	private void onInCommand_Symbols(String[] args) {
		// Создание вектора из полученных данных
		Vector<SymbolInfo> symbols = new Vector<SymbolInfo>();

		// Each symbol takes 16 consecutive fields after the command word, and orderBy keeps the
		// server's order (1, 17, 33, ...). With 34 elements, records start at i = 1 and i = 17.
		// The last element never starts a record. A short final record runs past the array end and
		// throws.
		for (int i = 1; i < args.length - 1; i += 16) {
			SymbolInfo si = new SymbolInfo();

			si.orderBy = i;
			si.symbol = args[i];
			si.desc = args[i + 1];
			// The shift binds tighter than the OR, so the server colour moves up one byte and the
			// low byte becomes 0xff. For example, 0x112233 becomes 0x112233FF.
			si.color = Integer.parseInt(args[i + 2]) << 8 | 0xff;
			si.groupId = Integer.parseInt(args[i + 3]);
			si.digits = Integer.parseInt(args[i + 4]);
			si.tradeMode = Integer.parseInt(args[i + 5]);
			si.profitMode = Integer.parseInt(args[i + 6]);
			si.stopsLevel = Integer.parseInt(args[i + 7]);
			si.contractSize = Double.parseDouble(args[i + 8]);
			si.tickValue = Double.parseDouble(args[i + 9]);
			si.tickSize = Double.parseDouble(args[i + 10]);
			si.depositCurrency = args[i + 11];
			si.execMode = Integer.parseInt(args[i + 12]);

			// Установка минимального лота
			si.lotMin = Integer.parseInt(args[i + 13]) / 100.0;

			// Установка максимального лота
			si.lotMax = Integer.parseInt(args[i + 14]) / 100.0;

			// Установка шага лота
			si.lotStep = Integer.parseInt(args[i + 15]) / 100.0;

			symbols.addElement(si);
		}

		// Сохранение списка акций
		mSymbolsBox.putSymbols(symbols);

		// Передача сообщения о получении акций
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_SYMBOLS);
		sendMessage(msg);

		// Запрос групп символов
		mBinaryServer.sendSymGroupsRequest();
	}

	/**
	 * Обработка команды о возвращении групп акций
	 */
	private void onInCommand_SymGroups(String[] args) {
		// Создание вектора из полученных данных
		Vector<SymbolGroup> symgroups = new Vector<SymbolGroup>();

		for (int i = 1; i < args.length - 1; i += 4) {
			SymbolGroup sg = new SymbolGroup();

			sg.index = Integer.parseInt(args[i]);
			sg.name = args[i + 1];
			sg.desc = args[i + 2];
			sg.trade = Integer.parseInt(args[i + 3]);

			symgroups.addElement(sg);
		}

		// Сохранение списка групп акций
		mSymbolsBox.putGroups(symgroups);

		// Передача сообщения о получении групп акций
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_SYMGROUPS);
		sendMessage(msg);

		// Запрос списка открытых сделок
		mBinaryServer.sendGetOpenTradesList();
	}

	/**
	 * Обработка команды Список открытых сделок
	 */
	private void onInCommand_TradesList(String[] args) {
		// Создание вектора из полученных данных
		Vector<TradeRecord> trades = new Vector<TradeRecord>();

		// Each trade takes 13 fields, but only the first 11 are read. The fields at i + 11 and i +
		// 12 are skipped. With 28 elements, records start at i = 1 and i = 14.
		for (int i = 1; i < args.length - 1; i += 13) {
			TradeRecord tr = new TradeRecord();

			tr.order = Integer.parseInt(args[i]);
			tr.open_time = DateConverter.convert(Integer
					.parseInt(args[i + 1]));
			tr.cmd = Integer.parseInt(args[i + 2]);
			// Volume is also sent in hundredths, so 250 means 2.5 lots.
			tr.volume = Integer.parseInt(args[i + 3]) / 100.0;
			tr.symbol = args[i + 4];
			tr.open_price = Double.parseDouble(args[i + 5]);
			tr.sl = Double.parseDouble(args[i + 6]);
			tr.tp = Double.parseDouble(args[i + 7]);
			tr.commission = Double.parseDouble(args[i + 8]);
			tr.storage = Double.parseDouble(args[i + 9]);
			tr.activation = Integer.parseInt(args[i + 10]);

			trades.addElement(tr);
		}

		// Сохранение списка сделок
		mTradesBox.putTrades(trades);

		// Передача сообщения о получении списка сделок
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_TRADES_LIST);
		sendMessage(msg);
	}

	/**
	 * Обработка команды Добавление сделки
	 */
	private void onInCommand_TradeAdd(String[] args) {
		// Создание объекта сделки
		TradeRecord tr = new TradeRecord();

		tr.order = Integer.parseInt(args[1]);
		tr.open_time = DateConverter.convert(Integer.parseInt(args[2]));
		tr.cmd = Integer.parseInt(args[3]);
		tr.volume = Integer.parseInt(args[4]) / 100.0;
		tr.symbol = args[5];
		tr.open_price = Double.parseDouble(args[6]);
		tr.sl = Double.parseDouble(args[7]);
		tr.tp = Double.parseDouble(args[8]);
		tr.commission = Double.parseDouble(args[9]);
		tr.storage = Double.parseDouble(args[10]);
		tr.activation = Integer.parseInt(args[11]);

		// Добавление сделки
		mTradesBox.addTrade(tr);

		// Передача сообщения о добавлении сделки
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_TRADE_ADD);
		sendMessage(msg);
	}

	/**
	 * Обработка команды Удаление сделки
	 */
	private void onInCommand_TradeDel(String[] args) {
		// Извлечение номера ордера
		int order = Integer.parseInt(args[1]);

		// Удаление ордера
		mTradesBox.delTrade(order);

		// Передача сообщения об удалении сделки
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_TRADE_DEL);
		sendMessage(msg);
	}

	/**
	 * Обработка команды о маржи
	 */
	private void onInCommand_Margin(String[] args) {
		// Установка баланса, маржи и кредита
		mTradesBox.setBalance(Double.parseDouble(args[1]));
		mTradesBox.setMargin(Double.parseDouble(args[2]));
		mTradesBox.setCredit(Double.parseDouble(args[3]));

		// Передача сообщения о получении маржи
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_MARGIN);
		sendMessage(msg);

		// Отсылка ответного сообщения готовности
		mBinaryServer.sendReady();
	}

	/**
	 * Обработка ключевого слова ready
	 */
	private void onInCommand_Ready(String[] args) {
		// Передача сообщения о готовности
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_READY);
		sendMessage(msg);
	}

	/**
	 * Обработка команды о обновлении цен
	 */
	private void onInCommand_P(String[] args) {
		// Обновление цен для всей группы
		synchronized (mLock) {
			// Each tick takes 8 fields. The field at i + 4 is not read. Records must be complete,
			// or the index runs past the array end.
			for (int i = 1; i < args.length - 2; i += 8) {
				TickData dat = new TickData();

				dat.symbol = args[i];
				dat.bid = args[i + 1];
				dat.ask = args[i + 2];
				// Only "U" counts as direction 1; any other value gives 0.
				dat.direction = args[i + 3].equals("U") ? 1 : 0;
				dat.lastUpdate = DateConverter.convert(Integer.parseInt(args[i + 5]));
				dat.max = args[i + 6];
				dat.min = args[i + 7];

				mSymbolsBox.putPrice(dat);

				// Обновление данных по последнему тику в графиках
				mChartBox.putPrice(dat);
			}

			// READY is reached only here, on the first price batch after a start(). Connecting and
			// reconnecting both end here, and an already READY state stays unchanged.
			if (mState == STATE_CONNECTING || mState == STATE_RECONNECTING) {
				mState = STATE_READY;
			}
		}

		// Передача сообщения об обновлении цен
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_P);
		sendMessage(msg);

		// Обновление прибыли в сделках если это режим
		boolean profitsUpdated = false;

		// mWatchProfit is guarded by mLock, so it is read and acted on under the lock. The
		// notification is sent after the lock is released.
		synchronized (mLock) {
			// updateProfits returns whether anything changed. PROFITS_UPDATED is sent only in that
			// case.
			if (mWatchProfit == true) {
				profitsUpdated = mTradesBox.updateProfits();
			}
		}

		// Передача сообщения об обновлении прибыли
		if (profitsUpdated) {
			msg = new ModelMessage(ModelMessage.PROFITS_UPDATED);
			sendMessage(msg);
		}
	}

	/**
	 * Обработка новостной информации
	 */
	private void onInCommand_C1(String[] args) {
		NewsItem newsItem = new NewsItem();

		newsItem.id = Integer.parseInt(args[1]);
		// The news date is parsed as a long. Trade times above are parsed as an int.
		newsItem.date = DateConverter.convert(Long.parseLong(args[2]));
		try {
			// Subject and category are Base64 text in Cp1251. If that charset is unavailable, the
			// field stays unset.
			byte[] sub = Base64.decode(args[3]);
			newsItem.subject = new String(sub, "Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			newsItem.category = new String(Base64.decode(args[4]), "Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mNewsBox.update(newsItem);

		// Передача сообщения об обновлении новости
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_C1);
		sendMessage(msg);
	}

	/**
	 * Тело новости
	 */
	private void onInCommand_C2(String[] args) {
		// Only the body field is passed on. The element at index 1 is not read.
		String body = args[2];

		ModelMessage msg = new ModelMessage(ModelMessage.CMD_C2);
		msg.setNewsBody(body);
		sendMessage(msg);
	}

	/**
	 * Обработка сообщений почты
	 */
	private void onInCommand_C3(String[] args) {
		MailItem mailItem = new MailItem();

		mailItem.date = DateConverter.convert(Long.parseLong(args[1]));
		mailItem.senderLogin = args[2];
		try {
			mailItem.sender = new String(Base64.decode(args[3]), "Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			mailItem.subject = new String(Base64.decode(args[4]), "Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The mail text is passed through without decoding, unlike sender and subject.
		mailItem.text = args[5];

		mMailBox.update(mailItem);

		// Передача сообщения об обновлении почты
		ModelMessage msg = new ModelMessage(ModelMessage.CMD_C3);
		sendMessage(msg);
	}

	/**
	 * Обработка ошибки получения чарта
	 */
	private void onChartError(String error) {
		ModelMessage msg = new ModelMessage(ModelMessage.CHART_ERROR);
		msg.setError(error);
		sendMessage(msg);
	}

	/**
	 * Обработка готовности чарта
	 */
	private void onChartReady(String symbol, int rangeType) {
		ModelMessage msg = new ModelMessage(ModelMessage.CHART_READY);
		msg.setChartSymbol(symbol);
		msg.setChartRangeType(rangeType);
		sendMessage(msg);
	}

	/**
	 * Обработка сообщений обновления
	 */
	private void onChartUpdate(String symbol, int rangeType) {
		ModelMessage msg = new ModelMessage(ModelMessage.CHART_UPDATE);
		msg.setChartSymbol(symbol);
		msg.setChartRangeType(rangeType);
		sendMessage(msg);
	}

	private void onTradeError(String error) {
		ModelMessage msg = new ModelMessage(ModelMessage.TRADE_ERROR);
		msg.setError(error);
		sendMessage(msg);
	}

	private void onTradeStatus(String text) {
		ModelMessage msg = new ModelMessage(ModelMessage.TRADE_STATUS);
		msg.setTradeMessage(text);
		sendMessage(msg);
	}

	private void onTradeReprice(String text) {
		ModelMessage msg = new ModelMessage(ModelMessage.TRADE_REPRICE);
		msg.setTradeMessage(text);
		sendMessage(msg);
	}

	private void onTradeDone(String text) {
		ModelMessage msg = new ModelMessage(ModelMessage.TRADE_DONE);
		msg.setTradeMessage(text);
		sendMessage(msg);
	}

	private void onHistoryError(String error) {
		ModelMessage msg = new ModelMessage(ModelMessage.HISTORY_ERROR);
		msg.setError(error);
		sendMessage(msg);
	}

	private void onHistoryReady() {
		ModelMessage msg = new ModelMessage(ModelMessage.HISTORY_READY);
		sendMessage(msg);
	}

	public void setOnBackupServer(boolean isOnBackupServer) {
		this.isOnBackupServer = isOnBackupServer;
	}

	public boolean isOnBackupServer() {
		return isOnBackupServer;
	}

	public void setAggregativeTradeView(boolean isAggregativeTradeView) {
		this.isAggregativeTradeView = isAggregativeTradeView;
	}

	public boolean isAggregativeTradeView() {
		return isAggregativeTradeView;
	}

	public void setPointsView(boolean isPointsView) {
		this.isPointsView = isPointsView;
		// The trades box is null until the first token. When it exists, profits are reset so they
		// are computed again in the newly chosen unit.
		TradesBox tb = getTradesBox();
		if(tb != null) {
			tb.resetTradesProfit();
		}
	}

	public boolean isPointsView() {
		return isPointsView;
	}

	private BinaryDorvovikServer mBinaryServer; // Бинарный сервер
	private SoapDorvovikServer mSoapServer; // Сервер SOAP

	private BinaryDorvovikServerInfo mBinaryServerInfo; // Информация о сервере

	private SettingsBox mSettingsBox; // Настройки
	private SymbolsBox mSymbolsBox; // Биржевая информация
	private TradesBox mTradesBox; // Ящик сделок
	private ChartBox mChartBox; // Ящик графиков
	private NewsBox mNewsBox; // Ящик новостей
	private MailBox mMailBox; // Входящие сообщения

	private LocalStorage mLocalStorage; // Локальное хранилище

	/**
	 * Guarded by mLock, like mWatchProfit below.
	 */
	private int mState = STATE_NULL; // Текущее состояние соединения
	private Object mLock = new Object(); // Объект синхронизации состояния
	private Hashtable<String, Handler> mHandlers = new Hashtable<String, Handler>(); // Список обработчиков сообщений

	private boolean mWatchProfit = true; // Пересчитывать ли прибыль на каждом тике
	private int mChartInterval = 1; // Интервал чарта
	private int mChartZoomScale = 5;

	private double mLastClosePrice;

	private boolean isOnBackupServer; // Признак подключения к резервному серверу
	private boolean isAggregativeTradeView; // Признак свёрнутого внешнего вида списка транзакций
	private boolean isPointsView; // Признак отображения прибыли в АиП или пунктах
	public boolean UsesCacheToConnect; // Признак использования кэша для подключения
}
