/*
 * Base activity of the app's screens, which are built in code: onCreate sets root, a column on the
 * brand's paper colour, as content, and the helpers make rows, columns, buttons, text and layout
 * weights, and tell, share or copy a text.
 */
package com.midalio.ymenterprise;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

abstract class Notes extends Activity {
	LinearLayout root;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		root = column();
		root.setBackgroundColor(Brand.PAPER);
		setContentView(root);
	}

	LinearLayout row() { return new LinearLayout(this); }
	LinearLayout column() { LinearLayout box = row(); box.setOrientation(LinearLayout.VERTICAL); return box; }
	/**
	 * The platform background is tinted, not replaced, so the button keeps its pressed state.
	 */
	Button btn(String label, boolean primary, View.OnClickListener click) {
		Button b = new Button(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setTextColor(primary ? 0xFFFFFFFF : Brand.INK);
		b.setBackgroundTintList(ColorStateList.valueOf(primary ? Brand.ACCENT : Brand.PALE));
		b.setOnClickListener(click);
		return b;
	}
	LinearLayout.LayoutParams grow() { return new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); }
	LinearLayout.LayoutParams fill() { return new LinearLayout.LayoutParams(MATCH_PARENT,0,1); }
	int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	TextView text(String value, int sp, int colour) {
		TextView t = new TextView(this);
		t.setText(value);
		t.setTextSize(sp);
		t.setTextColor(colour);
		return t;
	}
	void tell(String message) { Toast.makeText(this,message,Toast.LENGTH_SHORT).show(); }
	void share(String value) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,value);
		startActivity(Intent.createChooser(send,"分享"));
	}
	void copy(String value) {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(Brand.NAME,value));
	}
}
