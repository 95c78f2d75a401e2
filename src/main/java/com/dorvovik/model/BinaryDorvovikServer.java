/*
 * Runs one TCP connection to a trading server on a background thread and exchanges pipe-separated
 * text commands with it. Callers queue commands through the send methods. The worker started by
 * start drains that queue, encrypts each line with DorvovikCodec and writes it, then reads and
 * decrypts incoming bytes, splits them into lines and passes each command to every registered
 * Handler as a BinaryDorvovikServerMessage. A state value guarded by the instance lock (NULL, UP,
 * WORK, DOWN) lets stop end the loop, and reaching NULL fires a one-shot OnServerStop callback.
 * start must run before any send method, because start creates the queue.
 */
package com.dorvovik.model;

import android.os.Handler;
import android.util.Log;

import client.info.R;

import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.utils.Base64;
import com.dorvovik.utils.Md5;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class BinaryDorvovikServer {
  /**
   * Socket worker: connects, sends queued commands, pings when idle and reads incoming commands
   */
  private Runnable mJob = new Runnable()
  {
    public void run()
    {
      InetAddress inetAddress;
      SocketAddress sockaddr;
      Socket socket;
      InputStream in;
      OutputStream out;
      
      // Создаем и подключаем socket
      try
      {
        // Name lookup and connect both run on this worker thread, and connect gives up after 4000
        // ms. Any failure reports CONNECT_ER with the no-connect text and returns to NULL without
        // entering the loop.
        inetAddress = InetAddress.getByName(mHost); 
        sockaddr = new InetSocketAddress(inetAddress, mPort);
        socket = new Socket();
        socket.connect(sockaddr, 4000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
      }
      catch (UnknownHostException ex) 
      {
        processConnectEr(Strings.get(R.string.TradeResult_NO_CONNECT));
        setState(STATE_NULL);
        return;
      }
      catch (IOException ex)
      {
        processConnectEr(Strings.get(R.string.TradeResult_NO_CONNECT));
        setState(STATE_NULL);
        return;
      }
      
      // Серевер запущен
      if (setState(STATE_UP, STATE_WORK) == true) {
        processConnectOk();
        StringBuilder readBuffer =  new StringBuilder();
        
        mLastSendDate.setTime(System.currentTimeMillis());
        mLastRecvDate.setTime(System.currentTimeMillis());
      
        String  cmd;
        Date    now = new Date();
        while (getState() == STATE_WORK) {
          now.setTime(System.currentTimeMillis());
          cmd = dequeueOutCommand();
          try{
            if (cmd == null) {
              // A ping goes out only when the queue is empty and nothing was sent or received for
              // over 20 s. For example, with the last receive at 0 s and no sends, pings go at
              // about 20 s and 40 s, since each send resets mLastSendDate.
              if ( (now.getTime() - mLastRecvDate.getTime() > 20000) && (now.getTime() - mLastSendDate.getTime() > 20000) ) {
                send(out, "ping");
              }
            }
            // All queued commands are written before any reading, so a burst of requests leaves in
            // one pass, in queue order.
            while (cmd != null) {
              send(out, cmd);
              cmd = dequeueOutCommand();
            }
            
            if (getState() == STATE_WORK) {
              try {
                // receive returns at most one complete line per call and does not block, so a read
                // that completes a line only yields it on the next pass.
                cmd = receive(in, readBuffer);
                if (cmd != null) {
                  processInCommandOk(cmd);
                }
              } catch (IOException ex) {
                processTimeout();
                setState(STATE_DOWN);
                break; 
              }
              // If no bytes arrive for over 45 s, this counts as a timeout even while pings are
              // being sent; the state turns DOWN and the loop exits at its next check.
              if (now.getTime() - mLastRecvDate.getTime() > 45000) {
                processTimeout();
                setState(STATE_DOWN);
              }
              if (getState() == STATE_WORK) {
                try {
                  Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
              }
            }
          }catch (IOException ex)
          {
            processTimeout();
            setState(STATE_DOWN);
            break;
          }
        }
        // However the loop ended, the socket is closed here and the state is set to NULL, which
        // runs and clears any OnServerStop callback on this worker thread.
        try
        {
          socket.close();
        }catch (IOException ex){}
        setState(STATE_NULL);
      } else {
        setState(STATE_NULL);
      }
    }
  };

  /**
   * Lifecycle: start sets UP, the worker moves UP to WORK after connecting, stop or an error sets
   * DOWN, and the worker sets NULL when it has finished.
   */
  private final int STATE_NULL = 0;
  private final int STATE_UP   = 1;
  private final int STATE_WORK = 2;
  private final int STATE_DOWN = 3;
  
  private byte[]                 mKey;
  private String                 mHost;
  private int                    mPort;
  private int                    mState;
  private Vector<Handler>        mHandlers;
  private Vector<String>         mSendQueue;
  private DorvovikCodec             mCodec;
  private OnServerStop           mServerStop;
  /**
   * Size of the reusable read buffer mChunk, 0x8000 = 32768 bytes; one receive call reads at most
   * this much.
   */
  private final int              CHUNK_SIZE = 0x8000;
  private byte[]                 mChunk;
  /**
   * Changed in place only on the worker thread, by send, receive and the loop start; these times
   * drive the ping and timeout checks.
   */
  private Date                   mLastSendDate;
  private Date                   mLastRecvDate;
  
  public BinaryDorvovikServer(byte[] key, String host, int port)
  {
    mKey = key;
    mHost = host;
    mPort = port;
    mState = STATE_NULL;
    mHandlers = new Vector<Handler>();
    mChunk = new byte[CHUNK_SIZE];
    mLastSendDate = new Date();
    mLastRecvDate = new Date();
  }
  
  /**
   * add Handler to server
   * @param handler
   */
  public void addHandler(Handler handler)
  {
    // Removing first keeps each handler registered at most once, and re-adding a handler moves it
    // to the end of the dispatch order.
    mHandlers.removeElement(handler);
    mHandlers.addElement(handler);
  }
  
  /**
   * remove Handler
   * @param handler
   */
  public void removeHandler(Handler handler)
  {
    mHandlers.removeElement(handler);
  }
  
  /**
   * start socket server
   */
  public void start()
  {
    // Each start builds a new codec from mKey and a new, empty send queue, so commands left from
    // an earlier connection are dropped. The state is set to UP before the thread starts, so the
    // worker's UP-to-WORK check can succeed.
    mCodec = new DorvovikCodec(mKey);
    setState(STATE_UP);
    mSendQueue = new Vector<String>();
    Thread thread = new Thread(mJob);
    thread.start();
  }
  
  /**
   * stop transaction without callback
   */
  public void stop()
  {
    // setState(NULL, NULL) only tests for NULL. If the server is already stopped, nothing happens;
    // otherwise the state goes DOWN and this call blocks the caller, polling every 100 ms, until
    // the worker reaches NULL.
    if (setState(STATE_NULL, STATE_NULL) == false) {
      setState(STATE_DOWN);
      try{
        while (getState() != STATE_NULL) {
          Thread.sleep(100);
        }
      } 
      catch (InterruptedException e) 
      {
      }
    }
  }
  
  /**
   * stop transaction with callback OnServerStop
   */
  public void stop( OnServerStop serverStop )
  {
    // The callback is stored first so the worker's final setState(NULL) can run it. If the server
    // is already at NULL, no worker will do that, so the callback is run and cleared here on the
    // calling thread.
    setServerStop(serverStop);
    if (setState(STATE_NULL, STATE_NULL) == true) {
      if (mServerStop != null) {
        mServerStop.serverStopped();
        setServerStop(null);
      }
    } else {
      setState(STATE_DOWN);
    }
  }
  
  /**
   * set server stop listener
   * @param serverStop
   */
  private void setServerStop(OnServerStop serverStop){
    mServerStop = serverStop;
  }
  
  public void sendLogin(String login, String password)
  {
    // Only the result of Md5.getMd5Hash is queued, never the password as given; the three login
    // variants differ only in the command word.
    String password_md5 = Md5.getMd5Hash(password);
    enqueueOutCommand("auth|" + login + "|" + password_md5);
  }
  
  public void sendLoginNoPump(String login, String password)
  {
    String password_md5 = Md5.getMd5Hash(password);
    enqueueOutCommand("auth_nopump|" + login + "|" + password_md5);
  }
  
  public void sendCred(String login, String password)
  {
    String password_md5 = Md5.getMd5Hash(password);
    enqueueOutCommand("cred_iphone|" + login + "|" + password_md5);
  }
  
  public void sendSymbolsRequest()
  {
    enqueueOutCommand("symbols_v3");
  }
  
  public void sendSymGroupsRequest()
  {
    enqueueOutCommand("symgroups");
  }
  
  public void sendReady()
  {
    enqueueOutCommand("ready");
  }
  
  public void sendGetOpenTradesList()
  {
    enqueueOutCommand("open_trades_list");
  }
  
  public void sendChartRequest(String symbol, int rangeType)
  {
    enqueueOutCommand("chartext|" + symbol + "|" + rangeType);
  }
  
  public void sendNewsBodyRequest(int id_news)
  {
    enqueueOutCommand("C2|" + id_news);
  }
  
  public void sendHistoryRequest(long start, long end)
  {
    enqueueOutCommand("C4|" + String.valueOf(start) + "|" + String.valueOf(end));
  }
  
  
  /**
   * C0|Name|Group|Country|State|City|ZipCode|Address|Phone|Email|Leverage|Deposit
   * (text fields are Base64 encoded)
   * 
   * @param name
   * @param group
   * @param country
   * @param state
   * @param city
   * @param zipcode
   * @param address
   * @param phone
   * @param email
   * @param leverage
   * @param deposit
   */
  public void sendDemoRegistration(
      String name
      , String group
      , String country
      , String state
      , String city
      , String zipcode
      , String address
      , String phone
      , String email
      , int leverage
      , double deposit
  ) {
    // Text fields are Base64-encoded so a pipe inside them cannot shift field positions when the
    // line is split on '|'. Leverage and deposit are written as plain numbers.
    String command = "C0"
        + "|" + Base64.encode(name)
        + "|" + Base64.encode(group)
        + "|" + Base64.encode(country)
        + "|" + Base64.encode(state)
        + "|" + Base64.encode(city)
        + "|" + Base64.encode(zipcode)
        + "|" + Base64.encode(address)
        + "|" + Base64.encode(phone)
        + "|" + Base64.encode(email)
        + "|" + leverage
        + "|" + deposit
    ;
    Log.d("C0-", command);
    enqueueOutCommand(command);
  }
  
  public void sendTradeRequest(TradeRecord trade)
  {
    int exp_time = 0;
    // Volume is written here as the raw double, and the expiry field is always 0.
    String cmd = 
        "trade|" + trade.cmd + "|" + trade.symbol + "|" + trade.volume + "|" 
      + trade.open_price + "|" + trade.sl + "|" + trade.tp + "|" + trade.storage + "|" + exp_time + "|";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeMarketRequest(TradeRecord trade)
  {
    int exp_time = 0;
    String cmd = 
        "trade_market|" + trade.cmd + "|" + trade.symbol + "|" + trade.volume + "|" 
      + trade.open_price + "|" + trade.sl + "|" + trade.tp + "|" + trade.storage + "|" + exp_time + "|";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeCancel()
  {
    enqueueOutCommand("trade_cancel|");
  }
  
  public void sendTradeCloseRequest(TradeRecord trade)
  {
    // Close, delete and update commands send volume in hundredths via Math.round, e.g. 0.15
    // becomes 15. Closes take the price from Model's last close price, not from the trade record.
    String cmd =
        "trade_close|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round(trade.volume*100.0) + "|" + Model.instance().getLastClosePrice() + "|" + trade.sl + "|" + trade.tp + "|0|0";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeCloseRequestForVolume(TradeRecord trade, double vol)
  {
    String cmd =
        "trade_close|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round((vol)*100.0) + "|" 
      + Model.instance().getLastClosePrice() 
      + "|" + trade.sl + "|" + trade.tp + "|0|0";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeCloseMarketRequest(TradeRecord trade)
  {
    String cmd =
        "trade_close_market|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round(trade.volume*100.0) + "|" 
      + Model.instance().getLastClosePrice() + "|" + trade.sl + "|" + trade.tp + "|0|0";
    enqueueOutCommand(cmd);
  }

  public void sendTradeCloseMarketRequestForVolume(TradeRecord trade, double vol)
  {
    String cmd =
        "trade_close_market|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round((vol)*100.0) + "|" 
      + Model.instance().getLastClosePrice() + "|" + trade.sl + "|" + trade.tp + "|0|0";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeDeleteRequest(TradeRecord trade)
  {
    String cmd =
        "trade_delete|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round(trade.volume*100.0) + "|" + trade.open_price + "|" + trade.sl + "|" + trade.tp + "|";
    enqueueOutCommand(cmd);
  }
  
  public void sendTradeUpdateRequest(TradeRecord trade)
  {
    String cmd =
        "trade_update|" + trade.order + "|" + trade.cmd + "|" + trade.symbol 
      + "|" + Math.round(trade.volume*100.0) + "|" + trade.open_price + "|" + trade.sl + "|" + trade.tp + "|";
    enqueueOutCommand(cmd);
  }
  
  /**
   * отправить сообщение Server 
   * всем Handler
   * @param msg
   */
  private void dispatchMessage(BinaryDorvovikServerMessage msg)
  {
    // Iterating over a copy lets handlers be added or removed from another thread while a message
    // is being dispatched.
    Iterator<Handler> it = new Vector<Handler>(mHandlers).iterator();
    while(it.hasNext()) msg.send(it.next());
  }
  
  private synchronized int getState()
  {
    return mState;
  }
  
  private synchronized void setState(int state)
  {
    // Every move to NULL through this method runs the stored OnServerStop and clears it, so one
    // callback fires at most once.
    mState = state;
    if (mState == STATE_NULL && mServerStop != null) {
      mServerStop.serverStopped();
      setServerStop(null);
    }
  }
  
  private synchronized boolean setState(int oldState, int newState)
  {
    if (mState != oldState)
    {
      return false;
    } else {
      mState = newState;
      return true;
    }
  }
  
  private synchronized void enqueueOutCommand(String command)
  {
    mSendQueue.add(command);
  }
  
  private synchronized String dequeueOutCommand()
  {
    String command;
    if (mSendQueue.isEmpty())
    {
      command = null;
    } else {
      command = mSendQueue.get(0);
      mSendQueue.remove(0);
    }
    return command;
  }
  
  /**
   * Connection established
   */
  private void processConnectOk()
  {
    BinaryDorvovikServerMessage msg = new BinaryDorvovikServerMessage(BinaryDorvovikServerMessage.CONNECT_OK);
    dispatchMessage(msg);
  }
  
  /**
   * Connection failed
   * @param error
   */
  private void processConnectEr(String error)
  {
    BinaryDorvovikServerMessage msg = new BinaryDorvovikServerMessage(BinaryDorvovikServerMessage.CONNECT_ER);
    msg.setError(error);
    dispatchMessage(msg);
  }
  
  /**
   * new data received and successfully parsed
   * @param command
   */
  private void processInCommandOk(String command)
  {
    BinaryDorvovikServerMessage msg = new BinaryDorvovikServerMessage(BinaryDorvovikServerMessage.IN_COMMAND_OK);
    // The trailing '$' that receive keeps stays on the last element after the split.
    String[] args = command.split("\\|");
    msg.setArgs(args);
    dispatchMessage(msg);
  }
  
  private void processTimeout()
  {
    BinaryDorvovikServerMessage msg = new BinaryDorvovikServerMessage(BinaryDorvovikServerMessage.TIMEOUT);
    dispatchMessage(msg);
  }
  
  private void send(OutputStream out, String command)  throws IOException
  {
    // Every outgoing line ends with '$' and then CR LF. The bytes are encrypted in place over
    // their full length, and the send time is updated only after the flush succeeds.
    String cmd = command + "$" + ((char)13) + ((char)10);
    byte[] cmdRawBytes;
    try
    {
      cmdRawBytes = cmd.getBytes("ASCII");
    }
    catch (UnsupportedEncodingException e) {
      // If the ASCII charset is unavailable, the command is dropped without an exception.
      return;
    }
    mCodec.encryptData(cmdRawBytes, cmdRawBytes.length);
    out.write(cmdRawBytes);
    out.flush();
    mLastSendDate.setTime(System.currentTimeMillis());
  }
  
  private String receive(InputStream in, StringBuilder readBuffer) throws IOException
  {
    // Buffered text is checked before any read, so lines already received are returned one per
    // call before more bytes are read.
    int pos = readBuffer.indexOf("\r\n");
    if (pos != -1)
    {
      String command = readBuffer.substring(0, pos);
      readBuffer.delete(0, pos + 2);
      // A line that is empty or does not end with '$' is discarded and null is returned, so such
      // lines never reach handlers.
      if ((command.length() == 0) || (command.charAt(command.length() - 1) != '$'))
      {
        return null;
      }
      return command;
    } 
    
    // available() keeps this call from blocking the worker; with no pending bytes it returns null
    // at once.
    if (in.available() == 0)
    {
      return null;
    }
    
    int n = in.read(mChunk);
    if (n > 0) {
      // Only the n bytes actually read are decrypted and then decoded as Cp1251. Only a non-empty
      // read refreshes the receive time used by the 45 s timeout.
      mCodec.decryptData(mChunk, n);
      readBuffer.append(new String(mChunk, 0, n, "Cp1251"));
      mLastRecvDate.setTime(System.currentTimeMillis());
    }
    return null;
  }
}
