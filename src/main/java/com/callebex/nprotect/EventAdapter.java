/*
 * Fills event_row views in EventActivity's list from EventItem entries, copying each item's event
 * name, content and date text unchanged into three TextViews.
 */
package com.callebex.nprotect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class EventAdapter extends ArrayAdapter {
	final EventActivity eventActivity;
	 
	private ArrayList items;

	public EventAdapter(EventActivity eventActivity, Context context, ArrayList items) {
		super(context, R.layout.event_row, items);	
		this.eventActivity = eventActivity;
		this.items = items;
	}
	
	@Override
	public final View getView(int position, View v, ViewGroup parent) {
		View view = v;
		
		// A new event_row is inflated only when no recycled view is supplied; a reused row keeps
		// its existing layout and child views.
		if(view == null) {
			LayoutInflater vi = (LayoutInflater) this.eventActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			view = vi.inflate(R.layout.event_row, null);
		} 
    
		EventItem item = (EventItem) items.get(position);
		// A null item skips all binding, so a recycled row goes on showing whatever text it held
		// before.
		if (item != null) {
			TextView eventName = (TextView) view.findViewById(R.id.event_name);
			TextView content = (TextView) view.findViewById(R.id.content);
			TextView date = (TextView) view.findViewById(R.id.date);
			 
			// Any of the three TextViews absent from the layout is skipped rather than failing.
			if(eventName != null) {
				eventName.setText(item.getEventName());
			} 
			
			if(content != null) {
				content.setText(item.getContent());
			}
			
			if(date != null) {
				date.setText(item.getDate());
			}
		}
     
		return view;
	}
}
