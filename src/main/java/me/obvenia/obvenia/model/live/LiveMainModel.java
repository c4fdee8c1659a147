/*
 * Aggregates single live sessions, ads, label groups and wrapped session lists, plus the integers
 * recommend_is and live_number.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveMainModel {
	
	public LiveInfoModel top;	//推荐
	
	public LiveInfoModel fresh;	//最新第一条

    public List<LiveAdsModel> ads;
	
	public List<LiveLabelInfoModel> good;
	
	public LiveInfoWrapModel evil;

    public LiveInfoWrapModel focuse;
    public LiveInfoModel popular;	//正在热的视频

    public LiveInfoModel recommend;
	
	public int recommend_is;
	
	public int live_number;
}
