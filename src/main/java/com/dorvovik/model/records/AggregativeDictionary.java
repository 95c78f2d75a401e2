/*
 * A HashMap from string keys to AggregativeTradeRecord values, with no added behaviour.
 */
package com.dorvovik.model.records;

import java.util.HashMap;

public class AggregativeDictionary extends HashMap<String, AggregativeTradeRecord> {

	/**
	 * Has no deeper meaning
	 */
	private static final long serialVersionUID = 8306091915997764885L;

}
