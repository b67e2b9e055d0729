/*
 * Shows recent state changes in a list. onCreate reads up to 100 entries from StateView while
 * holding the CLock lock, and ChangesAdapter renders each entry as a row with its time, group name
 * and key=value text. Rows of the same group share a background color, so the changes from one
 * group stand out.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Overview.StateView;
import GarleLin.Overview.StateView.StateChange;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class StateChangesActivity extends ListActivity {
	
	public class ChangesAdapter extends ArrayAdapter<StateChange> {
		
		private TextView viewWhen;
		private TextView viewType;
		private TextView viewInfo;
		private LinearLayout linearLayoutRow;
		private int textViewResourceId = 0;
		private StateChange[] changes;
		/**
		 * Starting at DKGRAY means the first group to get a color gets BLUE.
		 */
		private int lastColor = Color.DKGRAY;
		private HashMap<String, Integer> mapColor = new HashMap<String, Integer>();
		
	    public ChangesAdapter(Context context, int resource, StateChange[] objects) {
	    	super(context, resource, objects);
	    	textViewResourceId = resource;
	    	changes = objects;
		}

	    /**
	     * Cycles through BLUE, RED, MAGENTA, BLACK and DKGRAY, then back to BLUE, so a sixth
	     * distinct group reuses the first group's color.
	     */
	    private int getNextColor() {
	    	switch (lastColor) {
	    	case Color.DKGRAY: lastColor = Color.BLUE; break;
	    	case Color.BLUE: lastColor = Color.RED; break;
	    	case Color.RED: lastColor = Color.MAGENTA; break;
	    	case Color.MAGENTA: lastColor = Color.BLACK; break;
	    	case Color.BLACK: lastColor = Color.DKGRAY; break;
	    	}
	    	return lastColor;
	    }
	    
		/**
		 * A color is assigned the first time getView sees a group, so colors follow display order,
		 * not array order. Later rows of that group reuse the stored color.
		 */
		private int getColor(String id) {
			int clr;
			if (mapColor.containsKey(id))
	    		clr = mapColor.get(id);
	    	else {
	    		clr = getNextColor();
	    		mapColor.put(id, clr);
	    	}
			return clr;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses a recycled row when the list provides one and inflates the row layout only
	        // otherwise.
	        View row = convertView;
	        if(row == null) {
	            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(textViewResourceId, parent, false);
	        }
	        
	        StateChange change = changes[position];

	        // A null entry returns the row without filling in its views.
	        if (change == null)
	        	return row;

			viewWhen = (TextView)row.findViewById(MobileApplication.mR_id_event_when); 
			viewType = (TextView)row.findViewById(MobileApplication.mR_id_event_type);
			viewInfo = (TextView)row.findViewById(MobileApplication.mR_id_event_info);
			linearLayoutRow = (LinearLayout)row.findViewById(MobileApplication.mR_id_event_row);
	    	int bgColor = getColor(change.groupName);
	    	int txColor = Color.WHITE;
	        linearLayoutRow.setBackgroundColor(bgColor);

	        viewWhen.setText(change.pointOfTime.toLocaleString());
	        viewWhen.setTextColor(txColor);
	        viewType.setText(change.groupName);
	        viewType.setTextColor(txColor);
	        viewInfo.setText(String.format("%s=%s", change.key, change.value));
	        viewInfo.setTextColor(txColor);

	        return row;
	    }
	}
	
	private StateChange[] changes = null;
	private ChangesAdapter mListAdapter;
	String mClientId;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CLock.getInstance().myLock();
		// The lock is released in finally, so a read that throws cannot leave it held.
		try {
			changes = StateView.instance.GetStateChanges(100);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		mListAdapter = new ChangesAdapter(this, MobileApplication.mR_layout_eventrow, changes);
		setListAdapter(mListAdapter);
	}
}
