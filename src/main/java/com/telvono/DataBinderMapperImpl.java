package com.telvono;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

	// Empty lookup of layout resource IDs
	private static final SparseIntArray emptyArray = new SparseIntArray(0);

	/**
	 * Delegates only to the library's base adapters mapper. This class adds no layout mappings of
	 * its own.
	 */
	@Override
	public List collectDependencies() {
		ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		return result;
	}
}
