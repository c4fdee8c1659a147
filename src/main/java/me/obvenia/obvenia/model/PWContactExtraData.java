/*
 * Plain holder for one page of per-contact extra rows, with a paging cursor, a no_more flag stored
 * as an int, and an order type.
 */
package me.obvenia.obvenia.model;

import java.util.List;

public class PWContactExtraData {

	public List<ExtraData> rows;

	public static class ExtraData {
		public int uid;
		public String user_active_time;
		public int money_paid;
		public String signin_time;
		public int duration;
	}

	public String cursor;
	public int no_more;
	public int order_type;
}
