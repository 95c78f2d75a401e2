/*
 * Names one server by alias, with a base URI, a backup URI, a demo flag and a group.
 */
package com.dorvovik.model.records;

public class ServerInfo {
	public String alias;
	public String baseUri;
	public String backUpUri;
	public boolean isDemo;
	public String group;
	/**
	 * This constructor leaves backUpUri null; toString returns alias.
	 */
	public ServerInfo(String alias_, String baseUri_,boolean _isDemo, String _group) {
		alias = alias_;
		baseUri = baseUri_;
	    backUpUri = null;
		isDemo = _isDemo;
		group = _group;
	}
	public ServerInfo(String alias_, String baseUri_, String backUpUri_,boolean _isDemo, String _group) {
		alias = alias_;
		baseUri = baseUri_;
	    backUpUri = backUpUri_;
		isDemo = _isDemo;
		group = _group;
	}
	
	public String toString() {
		return alias;
	}
}
