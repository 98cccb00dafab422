/*
 * Shows a fixed series of tutorial images one at a time and moves on one page each time a finger
 * touches down. Pages after the first are decoded from resources into a two-slot holder: slot 0 is
 * the page on screen and slot 1 is the page it replaced, whose bitmap is recycled once the new
 * page is shown. onPause frees both slots, and onResume decodes the current page again. After the
 * last page the activity finishes, and before that it starts the play screen if the launching
 * intent had "gotoplay" set to "yes".
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ActivityTutorial extends Activity implements ViewSwitcher.ViewFactory {

	private static final Integer[] images = { R.drawable.tutorial, R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6, R.drawable.tutorial7 };
	private static final int imagesLength = images.length;

	private ImageView iSwitcher = null;

	private int position = 0;
	/**
	 * True only when the launching intent's "gotoplay" extra equals "yes"; it decides whether
	 * ending the tutorial opens the play screen.
	 */
	private boolean gotoplay = false;

	/**
	 * Index 0 holds the page now shown and index 1 the page it replaced; createNextDrawable shifts
	 * slot 0 into slot 1 before it decodes.
	 */
	private BitmapDrawable[] drawables = { null, null };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gotoplay = false;
		Intent i = getIntent();
		if(i != null) {
			String gotoplayString = i.getStringExtra("gotoplay");
			if(gotoplayString != null) {
				gotoplay = gotoplayString.equals("yes");
			}
		}

		setContentView(R.layout.tutorial);
		iSwitcher = (ImageView) findViewById(R.id.tutorialSwitcher);
	}
	@Override
	protected void onResume() {
		super.onResume();

		// onPause recycled the page on screen, so a page past the first is decoded again.
		if(position > 0 && drawables[0] == null) {
			createNextDrawable();
			iSwitcher.setImageDrawable(drawables[0]);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();

		for(int i=0; i<drawables.length; i++) {
			if(drawables[i] != null) {
				drawables[i].getBitmap().recycle();
				drawables[i] = null;
			}
		}
	}
	private void createNextDrawable() {
		Resources r = getResources();
		drawables[1] = drawables[0];
		drawables[0] = new BitmapDrawable(BitmapFactory.decodeResource(r, images[position]));
	}
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Example: with 8 images, the touch that raises position to 8 ends the tutorial
			// instead of decoding a page.
			position++;
			if(position >= imagesLength) {
				if(gotoplay) {
					startActivity(new Intent(getApplicationContext(), ActivityPlay.class));
				}
				finish();
			} else {
				createNextDrawable();
				iSwitcher.setImageDrawable(drawables[0]);
				// The old bitmap is recycled only after the ImageView has switched to the new
				// drawable, so the view is not left showing a recycled bitmap.
				if(drawables[1] != null) {
					drawables[1].getBitmap().recycle();
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives a full-size ImageView on black that scales each image to fit, as the ViewSwitcher
	 * factory contract asks.
	 */
	public View makeView() {
		final ImageView iView = new ImageView(this);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		iView.setBackgroundColor(0xff000000);

		return iView;
	}
}
