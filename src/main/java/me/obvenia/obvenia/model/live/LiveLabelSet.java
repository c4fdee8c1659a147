/*
 * Plain data holder grouping labels into two lists, good and evil.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveLabelSet {
	
    public List<LiveLabelModel> good;
    
    public List<LiveLabelModel> evil;
}
