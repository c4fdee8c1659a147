/*
 * Plain data holder for a list of live sessions with no_more, cursor and expire_time.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveListModel {
	
    public List<LiveInfoModel> lives;
	
	public int no_more;
	
	public String cursor;

    public int expire_time;
}
