/*
 * Plain data for one symbol group: name, description, index and a trade value.
 */
package com.dorvovik.model.records;

public class SymbolGroup {
	public String name;
	public String desc;
	public int index;
	public int trade;
}
