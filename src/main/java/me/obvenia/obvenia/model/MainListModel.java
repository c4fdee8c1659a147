/*
 * Plain holder for one page of list results: a cursor, user and group lists, and paging and
 * display flags.
 */
package me.obvenia.obvenia.model;

import java.util.List;

public class MainListModel  {
	public int show_type;
	public int price_on;
	public String cursor;
	public TopicFindModel topicFindModel;
	public List<TabFindModel>  userlist;
	public int mask;
	public int recommend_nums;
	public boolean no_more=false;
	public Groups groups;
	/**
	 * Groups is a non-static inner class, so each instance needs an enclosing MainListModel.
	 */
	public class Groups{
	    public int has_more;
	    public java.util.List<me.obvenia.obvenia.model.TabfindGroupModel> group_list;
	}

}
