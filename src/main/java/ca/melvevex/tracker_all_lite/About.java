/*
 * Builds the About screen in code, without a layout resource: one padded TextView holds the app
 * name, the installed version and a contact line.
 */
package ca.melvevex.tracker_all_lite;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: app name, version and the contact address.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version is left blank, so the line reads just "Version ".
			version = "";
		}

		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.app_name) + "\nVersion " + version
				+ "\n\nFor concerns or suggestions: tracker@tracker.example");
		setContentView(text);
	}
}
