/*
 * Fetches and caches price bars for one symbol over its own BinaryDorvovikServer connection and
 * keeps them current from ticks. requestChart restarts the connection and logs in; the auth reply
 * triggers a chart request for mLastRange. The chart reply stops the connection, parses the bars
 * into mRangeCharts and notifies mHandler. Errors also stop the connection before the error goes
 * to mHandler, and putPrice updates every cached range and sends one update message per range.
 */
package com.dorvovik.model;

import android.os.Handler;
import android.os.Message;

import client.info.R;

import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.messages.ChartMessage;
import com.dorvovik.model.records.BarItem;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.utils.DateConverter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChartSession {
  
  private int                               mLastRange = 1;
  private Model                             mModel = Model.instance();
  private BinaryDorvovikServer                 mServer;
  private BinaryDorvovikServerInfo             mServerInfo;
  private String                            mSymbol;
  private int                               mDigits;
  private Handler                           mHandler;
  private Hashtable<Integer, Vector<BarItem>> mRangeCharts;
  
  /** обработчик сообщений от сокет сервера */
  private Handler                           mHandlerServer = new Handler(){
    @Override
    public void handleMessage(Message msg)
    {
      BinaryDorvovikServerMessage binaryServerMessage = new BinaryDorvovikServerMessage(msg);
      switch (binaryServerMessage.getType())
      {
      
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

  public ChartSession(String symbol, int digits, BinaryDorvovikServerInfo serverInfo, Handler handler) {
    mSymbol     = symbol;
    mDigits     = digits;
    mServerInfo = serverInfo;
    mHandler    = handler;
    mServer = new BinaryDorvovikServer (mServerInfo.key, mServerInfo.host, mServerInfo.port );
    mServer.addHandler (mHandlerServer);
    mRangeCharts = new Hashtable<Integer, Vector<BarItem>>();
    // The model's chart interval replaces the default of 1 at construction.
    mLastRange = mModel.getChartInterval();
  }

  public void setLastRange(int range) {
    mLastRange = range;
  }
  
  public int getLastRange() {
    return mLastRange;
  }
  
  /**
   * request new Chart data
   * @param rangeType
   */
  public void requestChart(int rangeType) 
  {
    // Start and login happen in the stop callback, so the new connection begins only after the old
    // worker has reached NULL. sendLogin must follow start, because start replaces the send queue.
    mServer.stop(new OnServerStop() {
      @Override
      public void serverStopped() {
        mServer.start();
        mServer.sendLogin(mServerInfo.login, mServerInfo.password);
      }
    });
  }

  /**
   * return Chart cache
   */
  public synchronized Vector<BarItem> getChart(int rangeType) {
    if (mRangeCharts.containsKey(rangeType)) {
      return mRangeCharts.get(rangeType);
    } else {
      return null;
    }
  }
  
  /**
   * update cached charts with incoming TickData
   * @param td
   */
  public synchronized void putPrice(TickData td)
  {
    Enumeration<Integer> keys = mRangeCharts.keys();
    while (keys.hasMoreElements()) {
      int rangeType = keys.nextElement();
      Vector<BarItem> chart = mRangeCharts.get(rangeType);
      
      boolean   shouldAddNewBar = true;
      BarItem   lastBar = null;
      
      if (chart.size() > 0) {
        lastBar = chart.lastElement();
        // rangeType is in minutes: a new bar starts when the tick is at least rangeType minutes
        // after the last bar's time. An empty chart always gets a new bar, and skipped periods get
        // no empty bars.
        if (td.lastUpdate.getTime() >= lastBar.dat.getTime() + rangeType*60L*1000L) {
          shouldAddNewBar = true;
        } else {
          shouldAddNewBar = false;
        }
      }
      // если пришловремя открытия нового бара, то добавляем его в конец
      if ( shouldAddNewBar ) {
        BarItem   bi = new BarItem();
        double    bid = Double.parseDouble(td.bid);
        bi.close = bid;
        bi.low   = bid;
        bi.high  = bid;
        bi.open  = bid;
        
        // Тут нужно закрывать бар тем временем, что ближе всего
        // к текущему периоду
        long t = td.lastUpdate.getTime();
        // Floors the tick time to a multiple of the period. For example, rangeType 5 gives 300000
        // ms, and t = 1000123456 becomes 3333 × 300000 = 999900000.
        t = rangeType*60L*1000*(long)((double)t / (rangeType*60L*1000));
        bi.dat.setTime(t);
        chart.addElement(bi);
      } else {
        // Within the current period only close moves, and high and low widen to include it.
        lastBar.close = Double.parseDouble(td.bid);
        if (lastBar.high < lastBar.close) {
          lastBar.high = lastBar.close;
        }
        if (lastBar.low > lastBar.close) {
          lastBar.low = lastBar.close;
        }
      }
      ChartMessage msg = new ChartMessage (3);
      msg.setSymbol(mSymbol);
      msg.setRangeType(rangeType);
      msg.dispatch(mHandler);
    }
  }
  
  // <Listeners>
  /** fail out Command */  
  private void onOutCommandEr(final String error)
  {
    mServer.stop(new OnServerStop() {
      @Override
      public void serverStopped() {
        ChartMessage msg = new ChartMessage (1);
        msg.setError(error);
        msg.dispatch(mHandler);
      }
    });
  }
  
  // Получаем ответ на то, что передали команду
  private void onInCommandOk(String[] args)
  {
    if (args[0].equals("auth")) {
      onInCommand_Auth(args);
    } else if (args[0].equals("chart")) {
      onInCommand_Chart(args);
    }
  }
  
  // Fail incoming command
  private void onInCommandEr(final String error)
  {
    mServer.stop(new OnServerStop() {
      @Override
      public void serverStopped() {
        ChartMessage msg = new ChartMessage (1);
        msg.setError(error);
        msg.dispatch(mHandler);
      }
    });
  }
  
  private void onInCommand_Auth(String[] args) {
    // Any auth reply other than ok takes the error path, which stops the connection and reports
    // the authorization error text.
    if (!args[1].equals("ok"))
    {
      onInCommandEr(Strings.get(R.string.AuthorizationError));
    } else {
      mServer.sendChartRequest(mSymbol, mLastRange);
    }
  }
  
  private synchronized void onInCommand_Chart(final String[] args)
  {
    // Parsing runs in the stop callback, after the worker has closed the socket. It therefore runs
    // on whichever thread sets the state to NULL, normally the server worker.
    mServer.stop(new OnServerStop() {
      @Override
      public void serverStopped() {
        // delete older data
        if (mRangeCharts.containsKey(mLastRange)) {
          mRangeCharts.remove(mLastRange);
        }
        // create new data
        Vector<BarItem> chart = new Vector<BarItem>();
        // Bars arrive as six fields starting at index 2: time; open as an integer scaled by
        // 10^digits; high, low and close as integer offsets from open; and volume. For example,
        // digits 5, open 123450 and high 20 give 1.2345 and 1.2347.
        double powered = Math.pow(10, mDigits);
        for (int i = 2; i < args.length-1; i+=6)
        {
          BarItem bi = new BarItem();
          bi.dat = DateConverter.convert(Long.parseLong(args[i]));
          bi.open = Integer.parseInt(args[i + 1]) / powered;
          bi.high = (bi.open + Integer.parseInt(args[i + 2]) / powered);
          bi.low = (bi.open + Integer.parseInt(args[i + 3]) / powered);
          bi.close = (bi.open + Integer.parseInt(args[i + 4]) / powered);
          bi.volume = Integer.parseInt(args[i + 5]);
        
          chart.addElement(bi);
        }
        // The new bars replace any cached chart for mLastRange, and message type 2 tells mHandler
        // which symbol and range are ready.
        mRangeCharts.put(mLastRange, chart);
        
        ChartMessage msg = new ChartMessage (2);
        msg.setSymbol(mSymbol);
        msg.setRangeType(mLastRange);
        msg.dispatch(mHandler);
      }
    });
  }
  // </Listeners>
}
