/*
 * Inflates the balloon layout into this frame once and keeps its two text views, so callers just
 * pass a string for each line.
 */
package ca.melvevex.tracker_all_lite.mapstuff;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.melvevex.tracker_all_lite.R;

/**
 * The balloon shown over a tapped stop: a stop line and a prediction line.
 */
public class BalloonOverlayView extends FrameLayout {
	private TextView stopText;
	private TextView predText;

	public BalloonOverlayView(Context context) {
		super(context);
		// Attaching the layout to this frame lets the lookups below find the inflated title and
		// snippet views.
		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this, true);
		stopText = (TextView) findViewById(R.id.balloon_item_title);
		predText = (TextView) findViewById(R.id.balloon_item_snippet);
	}

	public void setStopData(String text) {
		stopText.setText(text);
	}

	public void setPredData(String text) {
		predText.setText(text);
	}
}
