/*
 * Map from package name to AplicationHolder that keeps the most used entries. find counts each hit
 * on an entry, and trim later drops the least used entries above the size limit.
 */
package org.me.data;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class ApplicationStack extends HashMap<String, AplicationHolder>
{
    
	private static final long serialVersionUID = 1L;

	/**
	 * Orders entries by use count, highest first, so the least used end up at the tail of the
	 * list.
	 */
	private final Comparator<AplicationHolder> mComparator = new Comparator<AplicationHolder>() {
        @Override
        public int compare(AplicationHolder element, AplicationHolder compare)
        {
            return (element.getUsed() > compare.getUsed()) ? -1 : ((element.getUsed() < compare.getUsed()) ? 1: 0);
        }
    };
	private final int mLimit;
	
	public ApplicationStack(int limit)
	{
		super();
		mLimit = limit;
	}
	
	
	public void insert(AplicationHolder element)
	{
		if (element != null) 
		{
			put(element.getPackage(), element);
		}
	}
	
	
	/**
	 * Example: with a limit of 2 and counts 5, 3 and 1, the sort gives 5, 3, 1 and the entry with
	 * 1 is polled off the end. Among equal counts, which one is dropped depends on map order.
	 */
	public void trim()
	{
		LinkedList<AplicationHolder> values = new LinkedList<AplicationHolder>(values());
		try {
            Collections.sort(values, mComparator);
            while (values.size() > mLimit)
            {
                AplicationHolder element = values.pollLast();
                if (element != null) remove(element.getPackage());
            }
        } finally {
            values.clear();
        }
		Log.i("Guardian", "Update Capacity " + size());
	}
	
	public AplicationHolder find(String key)
	{
		AplicationHolder element = get(key);
		if (element != null)
		{
			element.addUsed();
		}
		return element;
	}
	
    
}
