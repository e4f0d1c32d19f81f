// Stand-in for it.sephiroth's AdapterView: a small working replacement written for this project.
// The base of HListView: a horizontally scrolling view over an Adapter, with item clicks.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public AdapterView(Context context) {
		super(context);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	// Tells the listener, if any, that the item at position (shown by view) was tapped.
	protected boolean performItemClick(View view, int position, long id) {
		if (onItemClickListener == null) {
			return false;
		}
		// Unlike Android's AdapterView, this plays no click sound and sends no accessibility
		// event.
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
