/*
 * Shows one text page per connection in a swipe view. Each page is tagged with its Connection, so
 * later lookups find the page by tag equality. setConnections fills the connections field that
 * setCurrentConnection searches. A click on any page goes to one stored listener, with this view
 * as the source.
 */
package eu.evlavan.homer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;

import uk.co.jasonfry.android.tools.ui.SwipeView;

public class ConnectionsSwipeView extends SwipeView implements View.OnClickListener {

	private OnClickListener onClickListener;
	private ArrayList<Connection> connections;
	private final Context context;

	public ConnectionsSwipeView(Context context) {
		super(context);
		this.context = context;
	}

	public ConnectionsSwipeView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.context = context;
	}

	public void setConnections(ArrayList<Connection> connections) {
		this.connections = connections;
		// Old pages are removed first, so repeated calls replace the pages instead of adding more.
		clear();
		populate();
	}

	public void setCurrentConnection(Connection conn) {
		// indexOf uses Connection equality; a connection not in the list gives -1 and the current
		// page stays.
		int index = connections.indexOf(conn);
		if(index != -1) {
			scrollToPage(index);
		}
	}

	/**
	 * The listener is kept here rather than given to the superclass, so onClick below passes it
	 * this view, not the tapped page.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	public void setText(String text, Connection connection) {
		// Finds the page populate tagged with an equal connection; if there is none, nothing
		// changes.
		TextView textView = (TextView)findViewWithTag(connection);
		if(textView != null) {
			textView.setText(text);
		}
	}

	private void clear() {
		removeAllViews();
	}

	private void populate() {
		for(Connection connection : connections) {
			TextView textView = (TextView)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_status_text, null);
			textView.setTag(connection);
			textView.setText(connection.name);
			textView.setOnClickListener(this);
			addView(textView);
		}
	}

	@Override
	public void onClick(View view) {
		if(onClickListener != null) {
			onClickListener.onClick(this);
		}
	}
}
