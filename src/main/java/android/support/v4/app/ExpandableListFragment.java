package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment showing an ExpandableListView: by default a plain one, or the view with id
 * android.R.id.list in the view from onCreateView; a view with id android.R.id.empty there is
 * shown while the list is empty.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnGroupExpandListener {

	private ExpandableListAdapter mAdapter = null;
	private ExpandableListView mList = null;

	public ExpandableListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		final ExpandableListView list = new ExpandableListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		mList = null;
		super.onDestroyView();
	}

	/**
	 * Kept until the list exists if the view is not created yet.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null)
			mList.setAdapter(adapter);
	}

	public ExpandableListView getExpandableListView() {
		ensureList();
		return mList;
	}

	/**
	 * Called when a group expands; subclasses override it.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
	}

	private void ensureList() {
		if (mList != null)
			return;
		final View root = getView();
		if (root == null)
			throw new IllegalStateException("Content view not yet created");
		final View list = root instanceof ExpandableListView ? root : root.findViewById(android.R.id.list);
		if (!(list instanceof ExpandableListView))
			throw new RuntimeException("Content has no ExpandableListView with id android.R.id.list");
		mList = (ExpandableListView) list;
		final View empty = root.findViewById(android.R.id.empty);
		if (empty != null)
			mList.setEmptyView(empty);
		mList.setOnGroupExpandListener(this);
		if (mAdapter != null)
			mList.setAdapter(mAdapter);
	}
}
