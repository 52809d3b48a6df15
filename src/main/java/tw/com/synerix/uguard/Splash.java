package tw.com.synerix.uguard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The splash view (layout splash): the logo (drawableTop) and the app name with its version.
 */
public class Splash extends TextView {

	public Splash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVersion(String version) {
		setText(getContext().getString(R.string.app_name) + "\n" + version);
	}
}
