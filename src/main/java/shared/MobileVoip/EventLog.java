/*
 * Shows up to 200 of the latest EventDbs events in a list, one row per event with its time, type
 * name and info in white on a background coloured by the event type. An optional "clientid" intent
 * extra is added to the title, and the list is scrolled to its last row once the adapter is set.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Hidden test screen: the last events of EventDbs
 */
public class EventLog extends ListActivity
{
	private static final int MAX_EVENTS = 200;
	/**
	 * Picked by the event type's ordinal modulo the array length, so five colours cover any number
	 * of types: ordinal 6 gives 6 % 5 = 1, BLUE.
	 */
	private static final int[] TYPE_COLORS = { Color.DKGRAY, Color.BLUE, Color.RED, Color.MAGENTA, Color.BLACK };

	String mClientId;

	public class EventsAdapter extends ArrayAdapter<EventDbs.Event>
	{
		public EventsAdapter(Context context, ArrayList<EventDbs.Event> events)
		{
			super(context, MobileApplication.mR_layout_eventrow, events);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Rows are reused when the list hands back a convertView, so every field below is set
			// again for each position, not only for new rows.
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(MobileApplication.mR_layout_eventrow, parent, false);

			EventDbs.Event event = getItem(position);
			row.findViewById(MobileApplication.mR_id_event_row).setBackgroundColor(TYPE_COLORS[event.Type.ordinal() % TYPE_COLORS.length]);
			setText(row, MobileApplication.mR_id_event_when, event.When.toLocaleString());
			setText(row, MobileApplication.mR_id_event_type, event.Type.name());
			setText(row, MobileApplication.mR_id_event_info, event.Info);
			return row;
		}

		private void setText(View row, int id, String text)
		{
			TextView view = (TextView)row.findViewById(id);
			view.setText(text);
			// White text is set on each call so reused rows stay readable on the dark type
			// colours.
			view.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		mClientId = getIntent().getStringExtra("clientid");
		if (mClientId != null)
			setTitle("Event log - " + mClientId);

		ArrayList<EventDbs.Event> events = EventDbs.instance.GetEvents(MAX_EVENTS);
		// A null result from GetEvents becomes an empty list, so the adapter and getCount never
		// see null.
		setListAdapter(new EventsAdapter(this, events != null ? events : new ArrayList<EventDbs.Event>()));
		setSelection(getListAdapter().getCount() - 1); // newest event
	}
}
