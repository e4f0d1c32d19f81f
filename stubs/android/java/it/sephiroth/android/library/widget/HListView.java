// Stand-in for it.sephiroth's HListView: a small working replacement written for this project.
// A horizontal strip (this HorizontalScrollView holding a horizontal LinearLayout) with one child
// per adapter item, rebuilt whenever the adapter's data set changes.
package it.sephiroth.android.library.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

	private final LinearLayout strip;
	private ListAdapter adapter;
	// Children of the last build and their view types, offered back to the adapter by position.
	private List<View> views = new ArrayList<View>();
	private List<Integer> types = new ArrayList<Integer>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	private void rebuild() {
		List<View> oldViews = views;
		List<Integer> oldTypes = types;
		views = new ArrayList<View>();
		types = new ArrayList<Integer>();
		strip.removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		// Every item gets a child at once, not only the visible ones as in the library's recycling
		// HListView, and a view is reused only at the same position.
		for (int i = 0; i < count; i++) {
			int type = adapter.getItemViewType(i);
			View recycled = null;
			if (i < oldViews.size() && type != Adapter.IGNORE_ITEM_VIEW_TYPE
					&& oldTypes.get(i) == type) {
				recycled = oldViews.get(i);
			}
			View child = adapter.getView(i, recycled, this);
			final int position = i;
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
			strip.addView(child);
			views.add(child);
			types.add(type);
		}
	}
}
