/*
 * Keeps one ChartSession per symbol, created on the first request, and forwards incoming ticks to
 * the session for their symbol.
 */
package com.dorvovik.model;

import android.os.Handler;

import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;

import java.util.Hashtable;

public class ChartBox {

  private SymbolsBox                         mSymbolsBox;
  private BinaryDorvovikServerInfo              mServerInfo;
  private Handler                            mHandler;
  private Hashtable<String, ChartSession>    mMap;
  
  public ChartBox (
      SymbolsBox symbolsBox
      , BinaryDorvovikServerInfo serverInfo
      , Handler handler
  ) {
    mSymbolsBox = symbolsBox;
    mServerInfo = serverInfo;
    mHandler = handler;
    mMap = new Hashtable<String, ChartSession>();
  }
  
  public ChartSession getChartSession(String symbol) {
    if (mMap.containsKey(symbol)) {
      return mMap.get(symbol);
    } else {
      SymbolInfo   si = mSymbolsBox.getSymbol(symbol);
      // An unknown symbol gets 5 digits, which ChartSession uses to scale received bar prices.
      int digits = (si == null) ? 5 : si.digits;
      ChartSession session = new ChartSession(symbol, digits, mServerInfo, mHandler);
      mMap.put(symbol, session);
      return session;
    }
  }
  
  /**
   * notify ChartSession, that incoming TickData
   * @param td
   */
  public void putPrice(TickData td) {
    // Ticks for symbols with no session yet are dropped; they do not create a session.
    if (mMap.containsKey(td.symbol)) {
      mMap.get(td.symbol).putPrice(td);
    }
  }
}
