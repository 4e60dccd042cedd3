/*
 * The offline notebook: a project name, template buttons that add prompt lines, and the note.
 * Both texts are kept in preferences between visits; 复制 puts them on the clipboard and returns
 * RESULT_OK to MainActivity, which then opens the consult section.
 */
package com.midalio.ymenterprise;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Notebook extends Notes {
	private SharedPreferences kept;
	private EditText name, note;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		kept = getSharedPreferences("notebook",MODE_PRIVATE);
		root.setPadding(dp(12), dp(8), dp(12), dp(8));
		TextView title = text(Brand.BOOK,22,Brand.INK);
		title.setPadding(0,0,0,dp(8));
		root.addView(title);
		name = new EditText(this);
		name.setSingleLine(true);
		name.setHint(Brand.HINT);
		name.setText(kept.getString("name",""));
		root.addView(name, MATCH_PARENT, WRAP_CONTENT);
		LinearLayout templates = row();
		for (String[] t : Brand.TEMPLATES) templates.addView(btn(t[0], false, v -> add(t[1])), grow());
		root.addView(templates, MATCH_PARENT, WRAP_CONTENT);
		note = new EditText(this);
		note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		note.setGravity(Gravity.TOP | Gravity.START);
		note.setText(kept.getString("note",""));
		root.addView(note, fill());
		root.addView(btn("复制", true, v -> done()), MATCH_PARENT, WRAP_CONTENT);
	}

	/**
	 * Appends a template body, after a blank line when the note already has text.
	 */
	private void add(String body) {
		String now = note.getText().toString();
		note.append((now.isEmpty() ? "" : now.endsWith("\n") ? "\n" : "\n\n") + body);
	}

	private void done() {
		String title = name.getText().toString().trim(), body = note.getText().toString();
		if (body.trim().isEmpty()) { tell("请先写下需求再复制"); return; }
		copy(title.isEmpty() ? body : title + "\n\n" + body);
		setResult(RESULT_OK);
		finish();
	}

	@Override protected void onPause() {
		super.onPause();
		kept.edit().putString("name",name.getText().toString()).putString("note",note.getText().toString()).apply();
	}
}
