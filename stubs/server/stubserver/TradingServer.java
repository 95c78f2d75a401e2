// A stand-in of the Dorvovik trading server, for running and testing the app here (the real
// server cannot be had). It answers the SOAP address/key requests over HTTP and the coded line
// protocol over TCP exactly as the app's code speaks them (shared/protocol.md), from its own
// state: accounts, symbols with moving prices and a price history, orders, closed trades,
// news and mail. Run: java stubserver.TradingServer [HTTPPORT [TCPPORT]].
package stubserver;

import com.dorvovik.model.DorvovikCodec;
import com.dorvovik.utils.Base64;
import com.dorvovik.utils.Md5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TradingServer {

	// result codes, as in com.dorvovik.model.records.TradeResCodes
	static final int RET_INVALID_DATA = 3;
	static final int RET_BAD_ACCOUNT_INFO = 65;
	static final int RET_TRADE_BAD_STOPS = 130;
	static final int RET_TRADE_BAD_VOLUME = 131;
	static final int RET_TRADE_DISABLE = 133;
	static final int RET_TRADE_NO_MONEY = 134;
	static final int RET_TRADE_REQUOTE = 138;
	static final int RET_TRADE_ACCEPTED = 142;
	static final int RET_TRADE_PROCESS = 143;

	static final Charset CP1251 = Charset.forName("windows-1251");
	static final String NAME = "DorvovikDemo";
	static final int MAX_BARS = 300;
	static final long DAY = 86400;

	/** A trading account with its open orders and its history (closed trades, balance operations). */
	static class Account {
		int mLogin;
		int mLeverage;
		String mName;
		String mGroup;
		String mPassword;
		String mInvestor;
		double mBalance;
		double mCredit;
		int mMailSent; // mail is delivered once: the app keeps it
		final List<Order> mOrders = new ArrayList<Order>();
		final List<Order> mHistory = new ArrayList<Order>();
	}

	/** An order: a position (cmd 0, 1), a pending order (2..5) or, closed, a history record (6 = balance). */
	static class Order {
		int mOrder;
		int mCmd;
		int mVol; // lots x 100
		String mSymbol = "";
		long mOpenTime; // epoch seconds
		long mCloseTime;
		double mOpen;
		double mClose;
		double mSl;
		double mTp;
		double mProfit;
		String mComment = "";
	}

	/** A symbol with its current price and its price history (bids, epoch seconds). */
	static class Sym {
		String mName;
		String mDesc;
		int mGroup;
		int mDigits;
		int mSpread; // points
		int mExecMode;
		int mTradeMode = 2;
		int mMin = 1; // lots x 100
		int mMax = 10000;
		int mStep = 1;
		double mContract;
		double mPoint;
		double mBase; // the price the walk is pulled back to
		double mBid;
		double mHigh;
		double mLow;
		boolean mUp = true;
		long mTime;
		long[] mT = new long[1024];
		double[] mP = new double[1024];
		int mN;

		Sym(String name, String desc, int group, int digits, int spread, double bid, double contract, int execMode) {
			mName = name;
			mDesc = desc;
			mGroup = group;
			mDigits = digits;
			mSpread = spread;
			mPoint = Math.pow(10, -digits);
			mBase = bid;
			mBid = bid;
			mContract = contract;
			mExecMode = execMode;
		}

		double ask() {
			return round(mBid + mSpread * mPoint);
		}

		double round(double v) {
			return Math.round(v / mPoint) * mPoint;
		}

		String fmt(double v) {
			return String.format(Locale.US, "%." + mDigits + "f", v);
		}

		String base() {
			return mName.substring(0, 3);
		}

		String quote() {
			return mName.substring(3, 6);
		}

		void add(long t, double p) {
			if (mN == mT.length) {
				mT = Arrays.copyOf(mT, mN * 2);
				mP = Arrays.copyOf(mP, mN * 2);
			}
			mT[mN] = t;
			mP[mN++] = p;
		}

		// the bid at time t (the last point not after it)
		double at(long t) {
			int i = Arrays.binarySearch(mT, 0, mN, t);
			if (i < 0)
				i = -i - 2;
			return mP[Math.max(0, i)];
		}
	}

	/** A trade request being processed: it runs after the trade delay unless trade_cancel comes first. */
	class Request implements Runnable {
		final Conn mConn;
		final Account mAccount;
		final String[] mArgs;
		boolean mDone;
		ScheduledFuture<?> mFuture;

		Request(Conn conn, Account account, String[] args) {
			mConn = conn;
			mAccount = account;
			mArgs = args;
		}

		public void run() {
			synchronized (TradingServer.this) {
				if (mDone)
					return;
				mDone = true;
				if (mConn.mRequest == this)
					mConn.mRequest = null;
				try {
					execute(mConn, mAccount, mArgs);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** One TCP connection: its own codecs, its login and what it has asked for. */
	class Conn implements Runnable {
		final Socket mSock;
		final DorvovikCodec mDecoder = new DorvovikCodec(mKey);
		final DorvovikCodec mEncoder = new DorvovikCodec(mKey);
		int mLogin; // 0 = not logged in
		boolean mInvestor;
		boolean mPump; // logged in with auth: gets prices, trades and margin
		boolean mListed; // has had its trades list
		boolean mReady;
		Request mRequest;

		Conn(Socket sock) {
			mSock = sock;
		}

		public void run() {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				InputStream in = mSock.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0) {
					mDecoder.decryptData(buf, n);
					for (int i = 0; i < n; i++) {
						if (buf[i] != '\n') {
							line.write(buf[i]);
							continue;
						}
						String s = new String(line.toByteArray(), CP1251).trim();
						line.reset();
						if (s.endsWith("$"))
							s = s.substring(0, s.length() - 1);
						if (s.length() == 0)
							continue;
						synchronized (TradingServer.this) {
							try {
								command(this, s.split("\\|", -1));
							} catch (RuntimeException e) {
								System.err.println("stub server: bad line " + s + ": " + e);
							}
						}
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				close();
			}
		}

		// one server line: the fields, then |$ CR LF, Cp1251, coded
		synchronized void send(String line) {
			byte[] b = (line + "|$\r\n").getBytes(CP1251);
			mEncoder.encryptData(b, b.length);
			try {
				OutputStream out = mSock.getOutputStream();
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			mConns.remove(this);
			try {
				mSock.close();
			} catch (IOException e) {
			}
		}
	}

	private final int mHttpPortWanted;
	private final int mTcpPortWanted;
	private static final String HOST = "127.0.0.1";
	private HttpServer mHttp;
	private ExecutorService mHttpPool;
	private ServerSocket mSocket;
	private Thread mAcceptThread;
	private ScheduledExecutorService mTimer;
	private final byte[] mKey = new byte[32];
	private final Random mRandom = new Random(1001);
	private final Map<Integer, Account> mAccounts = new LinkedHashMap<Integer, Account>();
	private final Map<String, Sym> mSymbols = new LinkedHashMap<String, Sym>();
	private final String[] mGroups = { "Forex", "Metals" };
	private final List<Conn> mConns = new CopyOnWriteArrayList<Conn>();
	private final List<String[]> mNews = new ArrayList<String[]>(); // id, time, subject, category, body
	private final List<String[]> mMail = new ArrayList<String[]>(); // time, login, sender, subject, text
	private int mNextOrder = 50001;
	private int mNextLogin = 2001;
	private volatile boolean mMoving = true;
	private volatile long mTradeDelay = 1000;
	private int mDeviation = 20; // points an instant price may be off the market

	/** Ports 0 pick free ones; see getHttpPort() and getTcpPort() after start(). */
	public TradingServer(int httpPort, int tcpPort) {
		mHttpPortWanted = httpPort;
		mTcpPortWanted = tcpPort;
		// the server's key stays the same after a restart, as the app keeps it cached
		new Random(1001).nextBytes(mKey);
		seed();
	}

	public static void main(String[] args) throws Exception {
		TradingServer server = new TradingServer(
				args.length > 0 ? Integer.parseInt(args[0]) : 8780,
				args.length > 1 ? Integer.parseInt(args[1]) : 8781);
		server.start();
		System.out.println("Dorvovik stand-in server: base URI " + server.getBaseUri() + ", binary "
				+ HOST + ":" + server.getTcpPort() + ", account 1001 / demo1001");
		while (true)
			Thread.sleep(60000);
	}

	// ---- life cycle and the test API

	/** Binds both ports and starts the threads; returns once listening. */
	public synchronized void start() throws IOException {
		ThreadFactory daemons = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		};
		InetAddress lo = InetAddress.getLoopbackAddress();
		mSocket = new ServerSocket();
		mSocket.setReuseAddress(true);
		mSocket.bind(new InetSocketAddress(lo, mTcpPortWanted));
		mHttp = HttpServer.create(new InetSocketAddress(lo, mHttpPortWanted), 0);
		mHttp.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				soap(x);
			}
		});
		mHttpPool = Executors.newCachedThreadPool(daemons);
		mHttp.setExecutor(mHttpPool);
		mHttp.start();
		mTimer = Executors.newSingleThreadScheduledExecutor(daemons);
		mTimer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					tick();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, 500, 500, TimeUnit.MILLISECONDS);
		mAcceptThread = daemons.newThread(new Runnable() {
			public void run() {
				accept();
			}
		});
		mAcceptThread.start();
	}

	/** Closes the sockets and stops the threads. */
	public synchronized void stop() {
		if (mTimer != null)
			mTimer.shutdownNow();
		if (mHttp != null) {
			mHttp.stop(0);
			mHttpPool.shutdownNow();
		}
		try {
			if (mSocket != null)
				mSocket.close();
			// the JDK closes a listening socket for good only once its accept() has returned
			if (mAcceptThread != null)
				mAcceptThread.join(2000);
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Conn c : mConns)
			c.close();
	}

	public int getHttpPort() {
		return mHttp.getAddress().getPort();
	}

	public int getTcpPort() {
		return mSocket.getLocalPort();
	}

	/** The base URI the app's servers.xml entry should carry. */
	public String getBaseUri() {
		return "http://" + HOST + ":" + getHttpPort() + "/";
	}

	/** The random walk on or off (setPrice still works). */
	public void setMoving(boolean moving) {
		mMoving = moving;
	}

	/** How long a trade request stays in progress (default 1000 ms). */
	public void setTradeDelay(long ms) {
		mTradeDelay = ms;
	}

	/** 2 = full trading; anything else makes trades of the symbol fail with 133. */
	public synchronized void setTradeMode(String symbol, int mode) {
		mSymbols.get(symbol).mTradeMode = mode;
	}

	/** A new bid (ask = bid + spread), recorded and pushed like any tick. */
	public synchronized void setPrice(String symbol, double bid) {
		Sym s = mSymbols.get(symbol);
		move(s, bid);
		List<Sym> moved = new ArrayList<Sym>();
		moved.add(s);
		moved(moved);
	}

	public synchronized double getBid(String symbol) {
		return mSymbols.get(symbol).mBid;
	}

	public synchronized double getAsk(String symbol) {
		return mSymbols.get(symbol).ask();
	}

	public synchronized double getBalance(int login) {
		return mAccounts.get(login).mBalance;
	}

	public synchronized int getOrderCount(int login) {
		return mAccounts.get(login).mOrders.size();
	}

	// ---- start-up data

	private void seed() {
		long now = now();
		sym(new Sym("EURUSD", "Euro vs US Dollar", 0, 5, 15, 1.085, 100000, 1), now);
		sym(new Sym("GBPUSD", "Great Britain Pound vs US Dollar", 0, 5, 20, 1.27, 100000, 1), now);
		sym(new Sym("USDJPY", "US Dollar vs Japanese Yen", 0, 3, 15, 150.0, 100000, 1), now);
		sym(new Sym("USDCHF", "US Dollar vs Swiss Franc", 0, 5, 20, 0.88, 100000, 1), now);
		sym(new Sym("XAUUSD", "Gold vs US Dollar", 1, 2, 50, 2000.0, 100, 2), now);

		account(1001, "Demo Trader", "demo", "demo1001", "inv1001", 100, 10000, now - 30 * DAY);

		// a second account with a history, a position and a pending order
		Account b = account(1002, "Demo History", "demo", "demo1002", "inv1002", 100, 10000, now - 30 * DAY);
		Sym eu = mSymbols.get("EURUSD");
		Sym uj = mSymbols.get("USDJPY");
		Order o = order(b, eu, 0, 100, eu.at(now - 5 * DAY) + eu.mSpread * eu.mPoint, 0, 0, now - 5 * DAY);
		close(b, o, o.mVol, eu.at(now - 4 * DAY), now - 4 * DAY, "");
		o = order(b, uj, 1, 50, uj.at(now - 3 * DAY), 0, 0, now - 3 * DAY);
		close(b, o, o.mVol, uj.at(now - 2 * DAY) + uj.mSpread * uj.mPoint, now - 2 * DAY, "");
		order(b, eu, 0, 10, eu.at(now - DAY) + eu.mSpread * eu.mPoint, 0, 0, now - DAY);
		Sym gu = mSymbols.get("GBPUSD");
		order(b, gu, 2, 20, gu.round(gu.ask() - 500 * gu.mPoint), 0, 0, now - 3600);

		mNews.add(new String[] { "1", "" + (now - 7200), "EUR/USD holds near 1.08 ahead of the ECB", "Forex",
				"<h3>EUR/USD holds near 1.08</h3><p>The euro trades in a narrow range as markets wait for the ECB.</p>" });
		mNews.add(new String[] { "2", "" + (now - 3600), "Gold steadies above $2000", "Metals",
				"<h3>Gold steadies</h3><p>Gold holds above $2000 an ounce on a softer dollar.</p>" });
		mNews.add(new String[] { "3", "" + (now - 600), "Yen weakens as the BoJ keeps rates",
				"\u0420\u044b\u043d\u043a\u0438",
				"<h3>Yen weakens</h3><p>USD/JPY climbs after the Bank of Japan leaves rates unchanged.</p>" });
		mMail.add(new String[] { "" + (now - DAY), "0", "Dealing desk", "Welcome to Dorvovik Trader",
				"<p>Welcome! Your demo account is ready. Happy trading.</p>" });
		mMail.add(new String[] { "" + (now - 3600), "0", "Risk department", "Trading hours",
				"<p>Forex trades 24 hours a day from Monday to Friday.</p>" });
	}

	// a symbol and its past: points walk back from now, spaced more widely with age, so that the
	// last bars of every range have a few points each
	private void sym(Sym s, long now) {
		int n = 0;
		long[] t = new long[16384];
		double[] p = new double[16384];
		double lp = Math.log(s.mBid);
		double l0 = lp;
		for (long age = 0; age < 17 * 365 * DAY; age += Math.max(10, age / 1000)) {
			if (n == t.length) {
				t = Arrays.copyOf(t, n * 2);
				p = Arrays.copyOf(p, n * 2);
			}
			t[n] = now - age;
			p[n++] = s.round(Math.exp(lp));
			long dt = Math.max(10, age / 1000);
			lp += 1.4e-5 * Math.sqrt(dt) * mRandom.nextGaussian() - 2.2e-8 * dt * (lp - l0);
		}
		s.mHigh = s.mLow = s.mBid;
		for (int i = n - 1; i >= 0; i--) {
			s.add(t[i], p[i]);
			if (t[i] > now - DAY) {
				s.mHigh = Math.max(s.mHigh, p[i]);
				s.mLow = Math.min(s.mLow, p[i]);
			}
		}
		s.mTime = now;
		mSymbols.put(s.mName, s);
	}

	private Account account(int login, String name, String group, String password, String investor,
			int leverage, double deposit, long time) {
		Account a = new Account();
		a.mLogin = login;
		a.mName = name;
		a.mGroup = group;
		a.mPassword = password;
		a.mInvestor = investor;
		a.mLeverage = leverage;
		a.mBalance = deposit;
		Order d = new Order();
		d.mOrder = mNextOrder++;
		d.mCmd = 6;
		d.mOpenTime = d.mCloseTime = time;
		d.mProfit = deposit;
		d.mComment = "Deposit";
		a.mHistory.add(d);
		mAccounts.put(login, a);
		return a;
	}

	// ---- HTTP: GetServer.asmx and GetToken.asmx

	private void soap(HttpExchange x) throws IOException {
		x.getRequestBody().readAllBytes();
		String path = x.getRequestURI().getPath();
		String action;
		String result;
		synchronized (this) {
			if (path.endsWith("GetServer.asmx")) {
				action = "GetAddress";
				result = NAME + "|" + HOST + ":" + getTcpPort();
			} else if (path.endsWith("GetToken.asmx")) {
				action = "GetKey";
				StringBuilder hex = new StringBuilder();
				for (byte k : mKey)
					hex.append(String.format("%02x", k & 0xff));
				result = hex.toString();
			} else {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body>\n"
				+ "<" + action + "Response xmlns=\"http://tempuri.org/\">\n"
				+ "<" + action + "Result>" + result + "</" + action + "Result>\n"
				+ "</" + action + "Response>\n</soap:Body>\n</soap:Envelope>\n";
		byte[] body = xml.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	// ---- TCP

	private void accept() {
		while (!mSocket.isClosed()) {
			try {
				Socket sock = mSocket.accept();
				sock.setTcpNoDelay(true);
				Conn c = new Conn(sock);
				mConns.add(c);
				Thread t = new Thread(c, "stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// one client line, split on |, without its $ (called under the server's lock)
	private void command(Conn c, String[] a) {
		String cmd = a[0];
		if (cmd.equals("ping")) {
			c.send("ping");
			return;
		}
		if (cmd.equals("auth") || cmd.equals("auth_nopump") || cmd.equals("cred_iphone")) {
			login(c, a);
			return;
		}
		if (cmd.equals("C0")) {
			register(c, a);
			return;
		}
		Account acc = mAccounts.get(c.mLogin);
		if (acc == null) {
			if (cmd.startsWith("trade"))
				c.send("trade|step|0|" + RET_BAD_ACCOUNT_INFO);
			return;
		}
		if (cmd.equals("symbols_v3")) {
			StringBuilder b = new StringBuilder("symbols_v3");
			for (Sym s : mSymbols.values())
				b.append('|').append(s.mName).append('|').append(s.mDesc).append("|0|").append(s.mGroup)
						.append('|').append(s.mDigits).append('|').append(s.mTradeMode).append("|0|0|")
						.append((long) s.mContract).append('|').append(s.fmt(s.mContract * s.mPoint))
						.append('|').append(s.fmt(s.mPoint)).append('|').append(s.quote()).append('|')
						.append(s.mExecMode).append('|').append(s.mMin).append('|').append(s.mMax)
						.append('|').append(s.mStep);
			c.send(b.toString());
		} else if (cmd.equals("symgroups")) {
			StringBuilder b = new StringBuilder("symgroups");
			for (int i = 0; i < mGroups.length; i++)
				b.append('|').append(i).append('|').append(mGroups[i]).append('|').append(mGroups[i]).append("|1");
			c.send(b.toString());
		} else if (cmd.equals("open_trades_list")) {
			StringBuilder b = new StringBuilder("trades_list");
			for (Order o : acc.mOrders)
				b.append('|').append(tradeFields(o));
			c.send(b.toString());
			c.send(marginLine(acc));
			c.mListed = true;
		} else if (cmd.equals("ready")) {
			// the app answers every margin with ready: only the first one counts
			if (c.mReady)
				return;
			c.mReady = true;
			c.send("ready");
			if (!c.mPump)
				return;
			c.send(priceLine(new ArrayList<Sym>(mSymbols.values())));
			for (String[] n : mNews)
				c.send("C1|" + n[0] + "|" + wall(Long.parseLong(n[1])) + "|" + Base64.encode(n[2]) + "|"
						+ Base64.encode(n[3]));
			for (String[] m : mMail.subList(acc.mMailSent, mMail.size()))
				c.send("C3|" + wall(Long.parseLong(m[0])) + "|" + m[1] + "|" + Base64.encode(m[2]) + "|"
						+ Base64.encode(m[3]) + "|" + Base64.encode(m[4]));
			acc.mMailSent = mMail.size();
		} else if (cmd.equals("chartext")) {
			c.send(chart(a[1], Integer.parseInt(a[2])));
		} else if (cmd.equals("C2")) {
			String body = "";
			for (String[] n : mNews)
				if (n[0].equals(a[1]))
					body = Base64.encode(n[4]);
			c.send("C2|" + a[1] + "|" + body);
		} else if (cmd.equals("C4")) {
			c.send(history(acc, Long.parseLong(a[1]), Long.parseLong(a[2])));
		} else if (cmd.startsWith("trade")) {
			request(c, acc, a);
		}
	}

	// auth, auth_nopump (no prices) and cred_iphone (no answer: the trade session's login)
	private void login(Conn c, String[] a) {
		Account acc = null;
		try {
			acc = mAccounts.get(Integer.parseInt(a[1]));
		} catch (RuntimeException e) {
		}
		String md5 = a.length > 2 ? a[2] : "";
		boolean master = acc != null && md5.equalsIgnoreCase(Md5.getMd5Hash(acc.mPassword));
		boolean investor = acc != null && !master && md5.equalsIgnoreCase(Md5.getMd5Hash(acc.mInvestor));
		c.mLogin = master || investor ? acc.mLogin : 0;
		c.mInvestor = investor;
		c.mPump = a[0].equals("auth");
		if (a[0].equals("cred_iphone"))
			return;
		if (c.mLogin == 0)
			c.send("auth|error|invalid login or password");
		else
			c.send("auth|ok|USD|" + acc.mLeverage + "|0|1");
	}

	// C0|name|group|country|state|city|zip|address|phone|email|LEVERAGE|DEPOSIT (texts in Base64)
	private void register(Conn c, String[] a) {
		int leverage = 0;
		double deposit = 0;
		String name = "";
		String group = "";
		try {
			name = new String(Base64.decode(a[1]), CP1251);
			group = new String(Base64.decode(a[2]), CP1251);
			leverage = Integer.parseInt(a[10]);
			deposit = Double.parseDouble(a[11]);
		} catch (RuntimeException e) {
		}
		if (leverage < 1 || leverage > 1000 || deposit <= 0 || name.trim().length() == 0) {
			c.send("C0|error|invalid data");
			return;
		}
		Account acc = account(mNextLogin++, name, group.length() > 0 ? group : "demo", password(), password(),
				leverage, deposit, now());
		c.send("C0|ok|" + acc.mLogin + "|" + acc.mPassword + "|" + acc.mInvestor);
	}

	private String password() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 8; i++)
			b.append(chars.charAt(mRandom.nextInt(chars.length())));
		return b.toString();
	}

	// ---- trading

	// a trade line: checked, accepted (steps 0 and 1), then executed after the trade delay
	private void request(Conn c, Account acc, String[] a) {
		if (a[0].equals("trade_cancel")) {
			Request r = c.mRequest;
			if (r != null && !r.mDone) {
				r.mDone = true;
				r.mFuture.cancel(false);
				c.mRequest = null;
				c.send("trade_cancel|0");
			} else {
				c.send("trade_cancel|1");
			}
			return;
		}
		if (c.mInvestor) {
			c.send("trade|error|send_login");
			return;
		}
		if (c.mRequest != null) {
			c.send("trade|busy");
			return;
		}
		int code = check(acc, a);
		if (code != 0) {
			c.send("trade|step|0|" + code);
			return;
		}
		c.send("trade|step|0|" + RET_TRADE_ACCEPTED);
		c.send("trade|step|1|" + RET_TRADE_PROCESS);
		Request r = new Request(c, acc, a);
		c.mRequest = r;
		r.mFuture = mTimer.schedule(r, mTradeDelay, TimeUnit.MILLISECONDS);
	}

	// 0 when the request may go on, else its result code
	private int check(Account acc, String[] a) {
		try {
			String cmd = a[0];
			if (cmd.equals("trade") || cmd.equals("trade_market")) {
				// trade|CMD|SYMBOL|VOL100|PRICE|SL|TP|...
				int op = Integer.parseInt(a[1]);
				Sym s = mSymbols.get(a[2]);
				if (s == null || op < 0 || op > 5)
					return RET_INVALID_DATA;
				if (s.mTradeMode != 2)
					return RET_TRADE_DISABLE;
				int vol = volume(s, Double.parseDouble(a[3]));
				if (vol < 0)
					return RET_TRADE_BAD_VOLUME;
				double price = Double.parseDouble(a[4]);
				double sl = Double.parseDouble(a[5]);
				double tp = Double.parseDouble(a[6]);
				if (op > 1)
					return pendingOk(s, op, price) && stopsOk(op, price, sl, tp) ? 0 : RET_TRADE_BAD_STOPS;
				if (!stopsOk(op, op == 0 ? s.mBid : s.ask(), sl, tp))
					return RET_TRADE_BAD_STOPS;
				double need = toUsd(s.base(), s.mContract * vol / 100.0 / acc.mLeverage);
				return need > freeMargin(acc) ? RET_TRADE_NO_MONEY : 0;
			}
			// trade_close|ORDER|CMD|SYMBOL|VOL100|PRICE|SL|TP, trade_delete and trade_update likewise
			Order o = find(acc, Integer.parseInt(a[1]));
			if (o == null)
				return RET_INVALID_DATA;
			Sym s = mSymbols.get(o.mSymbol);
			if (cmd.startsWith("trade_close")) {
				if (o.mCmd > 1)
					return RET_INVALID_DATA;
				if (s.mTradeMode != 2)
					return RET_TRADE_DISABLE;
				double v = Double.parseDouble(a[4]);
				long vol = Math.round(v);
				long rest = o.mVol - vol;
				if (Math.abs(v - vol) > 1e-6 || vol < s.mMin || rest < 0 || vol % s.mStep != 0
						|| (rest > 0 && rest < s.mMin))
					return RET_TRADE_BAD_VOLUME;
				return 0;
			}
			if (cmd.equals("trade_delete"))
				return o.mCmd > 1 ? 0 : RET_INVALID_DATA;
			if (cmd.equals("trade_update")) {
				double sl = Double.parseDouble(a[6]);
				double tp = Double.parseDouble(a[7]);
				if (o.mCmd < 2)
					return stopsOk(o.mCmd, o.mCmd == 0 ? s.mBid : s.ask(), sl, tp) ? 0 : RET_TRADE_BAD_STOPS;
				double price = Double.parseDouble(a[5]);
				return pendingOk(s, o.mCmd, price) && stopsOk(o.mCmd, price, sl, tp) ? 0 : RET_TRADE_BAD_STOPS;
			}
			return RET_INVALID_DATA;
		} catch (RuntimeException e) {
			return RET_INVALID_DATA;
		}
	}

	// lots x 100 sent as a double; -1 unless within the symbol's limits and a multiple of its step
	private int volume(Sym s, double v) {
		long r = Math.round(v);
		if (Math.abs(v - r) > 1e-6 || r < s.mMin || r > s.mMax || (r - s.mMin) % s.mStep != 0)
			return -1;
		return (int) r;
	}

	// SL below and TP above the price for a buy, the other way for a sell; 0 = none
	private boolean stopsOk(int cmd, double price, double sl, double tp) {
		if (cmd % 2 == 0)
			return (sl == 0 || sl < price) && (tp == 0 || tp > price);
		return (sl == 0 || sl > price) && (tp == 0 || tp < price);
	}

	// a limit below (buy) or above (sell) the market, a stop the other way
	private boolean pendingOk(Sym s, int cmd, double price) {
		switch (cmd) {
		case 2:
			return price < s.ask();
		case 3:
			return price > s.mBid;
		case 4:
			return price > s.ask();
		case 5:
			return price < s.mBid;
		}
		return false;
	}

	// the request after its delay: checked again, then done, requoted or refused
	private void execute(Conn c, Account acc, String[] a) {
		int code = check(acc, a);
		if (code != 0) {
			c.send("trade|step|1|" + code);
			return;
		}
		String cmd = a[0];
		boolean instant = !cmd.endsWith("_market");
		long t = now();
		if (cmd.equals("trade") || cmd.equals("trade_market")) {
			int op = Integer.parseInt(a[1]);
			Sym s = mSymbols.get(a[2]);
			double price = Double.parseDouble(a[4]);
			if (op < 2) {
				double market = op == 0 ? s.ask() : s.mBid;
				if (instant && Math.abs(price - market) > mDeviation * s.mPoint + 1e-9) {
					requote(c, s);
					return;
				}
				if (!instant)
					price = market;
			}
			Order o = order(acc, s, op, volume(s, Double.parseDouble(a[3])), s.round(price),
					Double.parseDouble(a[5]), Double.parseDouble(a[6]), t);
			c.send("trade|done|" + o.mOrder + "|" + o.mCmd + "|" + o.mVol + "|" + s.fmt(o.mOpen) + "|"
					+ s.fmt(o.mSl) + "|" + s.fmt(o.mTp) + "|" + wall(t));
			push(acc, o, false);
			return;
		}
		Order o = find(acc, Integer.parseInt(a[1]));
		Sym s = mSymbols.get(o.mSymbol);
		if (cmd.startsWith("trade_close")) {
			int vol = (int) Math.round(Double.parseDouble(a[4]));
			double price = Double.parseDouble(a[5]);
			double market = o.mCmd == 0 ? s.mBid : s.ask();
			if (instant && Math.abs(price - market) > mDeviation * s.mPoint + 1e-9) {
				requote(c, s);
				return;
			}
			if (!instant)
				price = market;
			Order h = close(acc, o, vol, s.round(price), t, "");
			c.send("trade_close|done|" + o.mOrder + "|" + o.mCmd + "|" + vol + "|" + s.fmt(h.mClose) + "|"
					+ f2(h.mProfit) + "|" + wall(t));
		} else if (cmd.equals("trade_delete")) {
			acc.mOrders.remove(o);
			c.send("trade_delete|done");
			push(acc, o, true);
		} else {
			if (o.mCmd > 1)
				o.mOpen = s.round(Double.parseDouble(a[5]));
			o.mSl = Double.parseDouble(a[6]);
			o.mTp = Double.parseDouble(a[7]);
			c.send("trade|done|" + o.mOrder + "|" + o.mCmd + "|" + o.mVol + "|" + s.fmt(o.mOpen) + "|"
					+ s.fmt(o.mSl) + "|" + s.fmt(o.mTp) + "|" + wall(t));
			push(acc, o, false);
		}
	}

	private void requote(Conn c, Sym s) {
		c.send("trade|step|2|" + RET_TRADE_REQUOTE + "|" + s.fmt(s.mBid) + "|" + s.fmt(s.ask()));
	}

	private Order order(Account acc, Sym s, int cmd, int vol, double price, double sl, double tp, long time) {
		Order o = new Order();
		o.mOrder = mNextOrder++;
		o.mCmd = cmd;
		o.mVol = vol;
		o.mSymbol = s.mName;
		o.mOpen = s.round(price);
		o.mSl = sl;
		o.mTp = tp;
		o.mOpenTime = time;
		acc.mOrders.add(o);
		return o;
	}

	// closes vol of a position at price: the profit goes into the balance and, with the closed
	// part, into the history; a partial close leaves the rest open under the same order
	private Order close(Account acc, Order o, int vol, double price, long time, String comment) {
		Order h = new Order();
		h.mOrder = o.mOrder;
		h.mCmd = o.mCmd;
		h.mVol = vol;
		h.mSymbol = o.mSymbol;
		h.mOpenTime = o.mOpenTime;
		h.mOpen = o.mOpen;
		h.mSl = o.mSl;
		h.mTp = o.mTp;
		h.mCloseTime = time;
		h.mClose = price;
		h.mProfit = Math.round(profit(o, vol, price) * 100) / 100.0;
		h.mComment = vol < o.mVol ? "partial close" : comment;
		acc.mHistory.add(h);
		acc.mBalance = Math.round((acc.mBalance + h.mProfit) * 100) / 100.0;
		if (vol < o.mVol) {
			o.mVol -= vol;
			push(acc, o, false);
		} else {
			acc.mOrders.remove(o);
			push(acc, o, true);
		}
		return h;
	}

	// profit of vol of a position closed at price, in USD
	private double profit(Order o, int vol, double price) {
		Sym s = mSymbols.get(o.mSymbol);
		double p = (price - o.mOpen) * s.mContract * vol / 100.0;
		return toUsd(s.quote(), o.mCmd % 2 == 0 ? p : -p);
	}

	// an amount in a currency, in USD at the current price of XXXUSD or USDXXX
	private double toUsd(String ccy, double v) {
		if (ccy.equals("USD"))
			return v;
		Sym d = mSymbols.get(ccy + "USD");
		if (d != null)
			return v * d.mBid;
		Sym r = mSymbols.get("USD" + ccy);
		return r != null ? v / r.mBid : v;
	}

	// contract size x lots / leverage of the positions, in USD
	private double margin(Account acc) {
		double m = 0;
		for (Order o : acc.mOrders)
			if (o.mCmd < 2) {
				Sym s = mSymbols.get(o.mSymbol);
				m += toUsd(s.base(), s.mContract * o.mVol / 100.0 / acc.mLeverage);
			}
		return m;
	}

	// balance + credit + floating profit - margin (the app's margin mode 1)
	private double freeMargin(Account acc) {
		double f = acc.mBalance + acc.mCredit - margin(acc);
		for (Order o : acc.mOrders)
			if (o.mCmd < 2) {
				Sym s = mSymbols.get(o.mSymbol);
				f += profit(o, o.mVol, o.mCmd == 0 ? s.mBid : s.ask());
			}
		return f;
	}

	private Order find(Account acc, int order) {
		for (Order o : acc.mOrders)
			if (o.mOrder == order)
				return o;
		return null;
	}

	// trade_add or trade_del, then margin, to the account's price sessions
	private void push(Account acc, Order o, boolean del) {
		for (Conn c : mConns)
			if (c.mLogin == acc.mLogin && c.mPump && c.mListed) {
				c.send(del ? "trade_del|" + o.mOrder : "trade_add|" + tradeFields(o));
				c.send(marginLine(acc));
			}
	}

	// the 13 fields of a trade: order, time, cmd, vol, symbol, price, sl, tp, commission, storage,
	// activation, expiration, profit
	private String tradeFields(Order o) {
		Sym s = mSymbols.get(o.mSymbol);
		double profit = o.mCmd < 2 ? profit(o, o.mVol, o.mCmd == 0 ? s.mBid : s.ask()) : 0;
		return o.mOrder + "|" + wall(o.mOpenTime) + "|" + o.mCmd + "|" + o.mVol + "|" + o.mSymbol + "|"
				+ s.fmt(o.mOpen) + "|" + s.fmt(o.mSl) + "|" + s.fmt(o.mTp) + "|0.00|0.00|0|0|" + f2(profit);
	}

	private String marginLine(Account acc) {
		return "margin|" + f2(acc.mBalance) + "|" + f2(margin(acc)) + "|" + f2(acc.mCredit);
	}

	// C4: the closed trades and balance operations closed between from and to (wall-clock seconds)
	private String history(Account acc, long from, long to) {
		StringBuilder b = new StringBuilder("C4");
		for (Order h : acc.mHistory) {
			long closed = wall(h.mCloseTime);
			if (closed < from || closed > to)
				continue;
			Sym s = mSymbols.get(h.mSymbol);
			b.append('|').append(h.mOrder).append('|').append(wall(h.mOpenTime)).append('|').append(closed)
					.append('|').append(h.mCmd).append('|').append(h.mSymbol).append('|').append(h.mVol);
			if (s != null)
				b.append('|').append(s.fmt(h.mOpen)).append('|').append(s.fmt(h.mSl)).append('|')
						.append(s.fmt(h.mTp)).append('|').append(s.fmt(h.mClose));
			else
				b.append("|0|0|0|0");
			b.append("|0.00|0.00|").append(f2(h.mProfit)).append('|').append(h.mComment);
		}
		return b.toString();
	}

	// ---- prices and charts

	// the random walk: most symbols move a point or two, pulled back toward their base price
	private synchronized void tick() {
		if (!mMoving)
			return;
		List<Sym> moved = new ArrayList<Sym>();
		for (Sym s : mSymbols.values()) {
			if (mRandom.nextInt(3) == 0)
				continue;
			int step = mRandom.nextInt(5) - 2 - (int) Math.round((s.mBid - s.mBase) / s.mBase * 300);
			if (step == 0)
				continue;
			move(s, s.mBid + step * s.mPoint);
			moved.add(s);
		}
		moved(moved);
	}

	private void move(Sym s, double bid) {
		bid = s.round(bid);
		s.mUp = bid >= s.mBid;
		s.mBid = bid;
		s.mTime = now();
		s.mHigh = Math.max(s.mHigh, bid);
		s.mLow = Math.min(s.mLow, bid);
		s.add(s.mTime, bid);
	}

	// pushes the moved prices, then fills the pending orders and the SL/TP they reach
	private void moved(List<Sym> moved) {
		if (moved.isEmpty())
			return;
		String line = priceLine(moved);
		for (Conn c : mConns)
			if (c.mPump && c.mReady)
				c.send(line);
		long t = now();
		for (Account acc : mAccounts.values())
			for (Order o : new ArrayList<Order>(acc.mOrders)) {
				Sym s = mSymbols.get(o.mSymbol);
				if (!moved.contains(s))
					continue;
				double bid = s.mBid;
				double ask = s.ask();
				if (o.mCmd > 1) {
					boolean hit = o.mCmd == 2 ? ask <= o.mOpen : o.mCmd == 3 ? bid >= o.mOpen
							: o.mCmd == 4 ? ask >= o.mOpen : bid <= o.mOpen;
					if (hit) {
						o.mCmd %= 2;
						o.mOpenTime = t;
						push(acc, o, false);
					}
					continue;
				}
				double market = o.mCmd == 0 ? bid : ask;
				boolean sl = o.mSl != 0 && (o.mCmd == 0 ? market <= o.mSl : market >= o.mSl);
				boolean tp = o.mTp != 0 && (o.mCmd == 0 ? market >= o.mTp : market <= o.mTp);
				if (sl || tp)
					close(acc, o, o.mVol, market, t, sl ? "[sl]" : "[tp]");
			}
	}

	// p + 8 fields a symbol: symbol, bid, ask, U/D, 0, time, high, low
	private String priceLine(List<Sym> syms) {
		StringBuilder b = new StringBuilder("p");
		for (Sym s : syms)
			b.append('|').append(s.mName).append('|').append(s.fmt(s.mBid)).append('|').append(s.fmt(s.ask()))
					.append('|').append(s.mUp ? 'U' : 'D').append("|0|").append(wall(s.mTime)).append('|')
					.append(s.fmt(s.mHigh)).append('|').append(s.fmt(s.mLow));
		return b.toString();
	}

	// chart|SYMBOL + the last bars of range minutes: time, open, high-open, low-open, close-open
	// (in points), volume (the points in the bar)
	private String chart(String symbol, int range) {
		StringBuilder b = new StringBuilder("chart|" + symbol);
		Sym s = mSymbols.get(symbol);
		if (s == null || Arrays.binarySearch(new int[] { 1, 5, 15, 30, 60, 240, 1440, 10080, 43200 }, range) < 0)
			return b.toString();
		List<double[]> bars = new ArrayList<double[]>();
		double[] bar = null;
		for (int i = 0; i < s.mN; i++) {
			long start = barStart(wall(s.mT[i]), range);
			double p = s.mP[i];
			if (bar == null || start != (long) bar[0]) {
				bar = new double[] { start, p, p, p, p, 0 };
				bars.add(bar);
			}
			bar[2] = Math.max(bar[2], p);
			bar[3] = Math.min(bar[3], p);
			bar[4] = p;
			bar[5]++;
		}
		double m = Math.pow(10, s.mDigits);
		for (int i = Math.max(0, bars.size() - MAX_BARS); i < bars.size(); i++) {
			bar = bars.get(i);
			long open = Math.round(bar[1] * m);
			b.append('|').append((long) bar[0]).append('|').append(open).append('|')
					.append(Math.round(bar[2] * m) - open).append('|').append(Math.round(bar[3] * m) - open)
					.append('|').append(Math.round(bar[4] * m) - open).append('|').append((long) bar[5]);
		}
		return b.toString();
	}

	// weeks start on Sunday, months on their first day
	private static long barStart(long t, int range) {
		long day = Math.floorDiv(t, DAY);
		if (range == 43200)
			return LocalDate.ofEpochDay(day).withDayOfMonth(1).toEpochDay() * DAY;
		if (range == 10080)
			return (day - Math.floorMod(day + 4, 7)) * DAY;
		return t - Math.floorMod(t, range * 60L);
	}

	// ---- helpers

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// the server's wall clock: epoch seconds plus its zone's offset (DateConverter takes it off)
	private static long wall(long t) {
		return t + TimeZone.getDefault().getOffset(t * 1000L) / 1000;
	}

	private static String f2(double v) {
		return String.format(Locale.US, "%.2f", v);
	}
}
