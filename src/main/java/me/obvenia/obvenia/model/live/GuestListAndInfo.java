/*
 * Plain data holder for a guest list together with guest counts, a top map from integer to
 * integer, gift values, ban, state, cursor, no_more and expire_time.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;
import java.util.Map;

public class GuestListAndInfo {
	
    public List<GuestModel> guests;
    public int guest_number;
    public int unique_guest_number;
    public Map<Integer,Integer> top;
    public int ban;
    public String cursor;
    public int no_more;
    public int expire_time;
    public int gift_value_all;
    public int gift_value;
    public int state;
    
}
