/*
 * Data-binding mapper that returns no binding, layout id or name for any input and lists the
 * library's base-adapters mapper as its only dependency.
 */
package com.telvono;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

	// Empty lookup of layout resource IDs
	private static final SparseIntArray emptyArray = new SparseIntArray(0);

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
		// No layout of this app is bound, so no id has a binding.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
		// The multi-view variant likewise has no binding for any layout id.
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		// Zero stands for no layout, whatever the tag.
		return 0;
	}

	@Override
	public String convertBrIdToString(int localId) {
		// No binding id has a name here, so every id maps to null.
		return null;
	}

	@Override
	public List collectDependencies() {
		// Capacity 1 matches the single mapper added below.
		ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		return result;
	}
}
