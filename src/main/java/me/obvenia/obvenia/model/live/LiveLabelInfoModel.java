/*
 * Plain data holder for one label: its name and id, its live sessions and a no_more value.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveLabelInfoModel {

	public String label_name;

    public List<LiveInfoModel> lives;
	
	public int no_more;

    public int label_id;
	
}
