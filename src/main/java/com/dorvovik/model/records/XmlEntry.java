/*
 * Pairs a shown alias with a stored value and a filter. toString returns alias, while
 * RegField.getValue reads value.
 */
package com.dorvovik.model.records;

public class XmlEntry {
	
	public String alias = "";
	public String value = "";
	public String filter = "";
	public XmlEntry(String _alias, String _value, String _filter) {
		alias = _alias;
		value = _value;
		filter = _filter;
	}
	
	public String toString() {
		return alias;
	}
}
