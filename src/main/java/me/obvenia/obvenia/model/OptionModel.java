/*
 * Four boolean option flags, with an in-place copy from another instance and a reset to all false.
 */
package me.obvenia.obvenia.model;

public class OptionModel {
	public boolean option_call;
	public boolean option_contact;
	public boolean option_group;
	public boolean option_live;
	public void copy(OptionModel option){
		// A null argument leaves the current flags unchanged rather than clearing them.
		if(null != option){
			option_call = option.option_call;
			option_contact = option.option_contact;
			option_group = option.option_group;
			option_live = option.option_live;
		}
	}
	public void turnoff(){
		option_call = false;
		option_contact = false;
		option_group = false;
		option_live = false;
	}
}
