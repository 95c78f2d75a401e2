/*
 * Plain data for one mail message: sender, subject, text, date and a read flag that starts false.
 */
package com.dorvovik.model.records;

import java.util.Date;

public class MailItem { 
	public String sender;
	public String senderLogin;
	public String subject;
	public String text;
	public Date date;
	public boolean isRead = false;
}
