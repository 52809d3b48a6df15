/*
 * Holds one list row's TextView and CheckBox references, both null until assigned.
 */
package tw.com.synerix.uguard;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
	public TextView tv = null;
	public CheckBox cb = null;
}
