/*
 * Plain data for one news entry, with id, date, subject, category and a read flag.
 */
package com.dorvovik.model.records;

import java.util.Date;

public class NewsItem {
	public int id;
	public Date date;
	public String subject;
	public String category;
	public boolean isRead = false;
}
