// Small stand-in for the kankan wheel library, written for this project.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

// Gives a WheelView its items
public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
