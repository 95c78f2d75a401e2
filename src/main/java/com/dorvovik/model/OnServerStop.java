/*
 * Callback that a server stop call runs through serverStopped.
 */
package com.dorvovik.model;

public abstract class OnServerStop {

	abstract public void serverStopped();
}
