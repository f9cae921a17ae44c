/*
 * Lists the current division's languages as rows, each with an icon read from app storage and its
 * long name, and returns the tapped row's language code to the calling activity as the "langcode"
 * extra with RESULT_OK. onCreate first copies each translation's code, long name and icon file
 * name into string triples, then inflates one row per triple, tags its click area with the code
 * and slides the row in. A close handler ends the screen with RESULT_CANCELED instead.
 */
package com.evririo.nl.mobile.bamintict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.data.DivisionList;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.widgets.RoundedImageView;

import java.io.File;
import java.util.ArrayList;

public class LanguagePickActivity extends Activity {

	private LinearLayout langPickLL;
	private LayoutInflater inflater;
	/**
	 * Each entry is {language code, long name, icon file name}; the row setup reads them by index
	 * 0, 1 and 2.
	 */
	private ArrayList<String[]> languageCodePicLocArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable hardware acceleration for this window
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.activity_picklanguage);

		this.langPickLL = (LinearLayout) findViewById(R.id.languagepicker_linlay);

		this.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		languageCodePicLocArray = new ArrayList<>();

		int i;
		// The bound is read from the singleton on every pass, so the list ends with one triple per
		// language; with three languages the indexes run 0 to 2.
		for (i = 0; i < DivisionList.getInstance().getCurrentDivision().getNumberOfLanguages(); i++) {
			String[] langArray = {DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageCode, DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageLongName, DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageIcon};
			this.languageCodePicLocArray.add(langArray);
		}

		final int numberOfLanguages = this.languageCodePicLocArray.size();

		// animation for view
		final Animation slideinanim = AnimationUtils.loadAnimation(this,
				R.anim.anim_slidetoleft_intoview);
		for (i = 0; i < numberOfLanguages; i++) {
			// Inflating with attachToRoot false gives the row the parent's layout params without
			// adding it, so addView below is what inserts it.
			FrameLayout ll = (FrameLayout) inflater.inflate(
					R.layout.language_line_layout, this.langPickLL, false);

			// Setup the picture
			RoundedImageView lan = (RoundedImageView) ll
					.findViewById(R.id.language_select_button);
			lan.setImageBitmap(BitmapFactory
					.decodeFile(getFilesDir() + File.separator + File.separator
							+ this.languageCodePicLocArray.get(i)[2]));

			// Setup the text
			TextView tv = (TextView) ll.findViewById(R.id.language_select_textview);
			tv.setText(this.languageCodePicLocArray.get(i)[1]);
			tv.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
			RelativeLayout clickLayout = (RelativeLayout) ll.findViewById(R.id.lang_click_layout);
			// The code rides on the view's tag, so the listener reads it from the clicked view
			// rather than from the loop index.
			clickLayout.setTag(this.languageCodePicLocArray.get(i)[0]);
			clickLayout.setClickable(true);

			clickLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// return to app
					Intent intent = new Intent();
					intent.putExtra("langcode", (String) v.getTag());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});

			// Add
			this.langPickLL.addView(ll);

			// add animation to view after it's been added
			ll.startAnimation(slideinanim);
		}

	}

	/**
	 * Gives the same result as the row listener, taking the code from the clicked view's tag,
	 * which must be a String.
	 */
	public void setupLanguageSelectionClick(View view) {
		// return to app
		Intent intent = new Intent();
		intent.putExtra("langcode", (String) view.getTag());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Closing sends no data intent, only RESULT_CANCELED.
	 */
	public void closeLangSelectClick(View view) {
		// return to app
		setResult(RESULT_CANCELED);
		finish();
	}

}
