/*
 * Holds the host, port, key bytes and login credentials for one binary server connection.
 */
package com.dorvovik.model.records;

public class BinaryDorvovikServerInfo {
	public String host;
	public int port;
	public byte[] key;
	public String login;
	public String password;
}
