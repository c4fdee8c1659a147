/*
 * Plain data holder for a label's id and name, both strings, plus two boolean flags.
 */
package me.obvenia.obvenia.model.live;

public class LiveLabelModel {
	
	public String label_id;
	public String label_name;
	
	public boolean isSelected;	//是否选中
	public boolean isCustom;	//是否自定义
    
}
