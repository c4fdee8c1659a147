/*
 * Plugs the app into Android data binding as a mapper that maps no layouts itself and passes the
 * work to eight other mappers. collectDependencies returns the library's base-adapter mapper
 * followed by seven project mappers. Both getDataBinder overloads look the layout id up in the
 * shared layoutIds table and always return null, unless they throw after a hit.
 */
package app.navigation;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.call.common.CallCommonMapper;
import app.config.ConfigMapper;
import app.feature.FeatureMapper;
import app.live.core.LiveCoreMapper;
import app.moments.MomentsMapper;
import app.resources.ResourcesMapper;
import call.nav.CallNavMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * App上所有布局文件数据绑定到Java类
 */
public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * Shared table from layout id to a mapped id. SparseIntArray.get returns 0 for a missing key,
     * so while the table has no entries the tag checks below never run. The capacity of 0 only
     * sizes the initial storage.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        final List<DataBinderMapper> result = new ArrayList<>(8);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        // 项目UI相关模块databinder mapper
        result.add(new CallNavMapper());
        result.add(new ConfigMapper());
        result.add(new CallCommonMapper());
        result.add(new FeatureMapper());
        result.add(new LiveCoreMapper());
        result.add(new MomentsMapper());
        result.add(new ResourcesMapper());
        return result;
    }

    //布局映射为空,所以此处ViewDataBinding总是为null
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
                                          int layoutId) {
        // Guards the views[0] read below: a null or empty array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
