/*
 * Holds a list of gift items. Each Item carries display data from the fields plus client-side
 * fields whose defaults are timing false and combo_total 1, and keeps tick both as a long and as
 * two strings.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveGift {

	public static class Item {
		public int type;
		public String description;
		public int price;
		public String create_time;
		public String image_url;
		public String name;
		public int state;
		public String combo_id;
		public int index;
		/**是否已开始计时*/
		public boolean timing = false;
		/**礼物数量,默认为1*/
		public int combo_total = 1;
		/**am(Animation Mode)礼物的动画执行方式*/
		public int style;
		public long tick;
		public String tick_millis_seconds;
		public String tick_seconds;
		public int id;
	}

	public List<Item> list;
	
}
