/*
 * The notebook that MainActivity's 项目本 opens: templates, copying back to the consult section,
 * refusing an empty note, and keeping the texts between visits.
 */
package com.midalio.ymenterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test opens the notebook as a user would, by clicking Brand.BOOK on MainActivity, then
 * builds Notebook from the intent MainActivity started for a result. The tests fill the fields,
 * press buttons, and check the clipboard, whether the activity finishes, its result code, and what
 * MainActivity does once that result is handed back. The texts survive a destroy because Notebook
 * writes them to preferences in onPause and reads them back in onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class NotebookTest extends Screen {
	private Intent opened;
	private ActivityController<Notebook> book;

	private Notebook open() {
		click(Brand.BOOK);
		// Robolectric only records the started intent; the Notebook is built by hand from it, and
		// opened is kept so receiveResult can name the same request.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		book = Robolectric.buildActivity(Notebook.class, opened).setup();
		return book.get();
	}
	/**
	 * The name is the screen's first field; the note sits two rows below it.
	 */
	private static EditText field(Notebook b, boolean note) {
		EditText name = find(b.getWindow().getDecorView(), EditText.class, null);
		ViewGroup column = (ViewGroup) name.getParent();
		// Plus two skips the template row, which Notebook.onCreate adds between the two fields;
		// reordering those views breaks this lookup.
		return note ? (EditText) column.getChildAt(column.indexOfChild(name) + 2) : name;
	}

	@Test public void copiesNoteAndOpensConsult() {
		Notebook b = open();
		assertEquals(Notebook.class.getName(), opened.getComponent().getClassName());
		field(b, false).setText("官网改版");
		field(b, true).setText("先看首页");
		press(b, Brand.TEMPLATES[0][0]);
		// add inserts "\n\n" because the note is non-empty and does not end in a newline.
		String note = "先看首页\n\n" + Brand.TEMPLATES[0][1];
		assertEquals(note, field(b, true).getText().toString());
		press(b, "复制");
		assertTrue(b.isFinishing());
		ClipboardManager clip = (ClipboardManager) b.getSystemService(Context.CLIPBOARD_SERVICE);
		// The name is non-empty after trim, so done() copies name, a blank line, then the note.
		assertEquals("官网改版\n\n" + note, clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Results are not delivered automatically, so the Notebook's RESULT_OK is passed to
		// MainActivity by hand; the test then expects the consult anchor to load and a toast.
		shadowOf(main).receiveResult(opened, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertEquals(HOME + "#consult", web().getUrl());
		assertEquals("已复制，请在需求栏粘贴并核对后提交", ShadowToast.getTextOfLatestToast());
	}

	@Test public void refusesEmptyNote() {
		Notebook b = open();
		// Whitespace only trims to empty, so done() shows a toast and returns before setResult and
		// finish.
		field(b, true).setText("  \n");
		press(b, "复制");
		assertFalse(b.isFinishing());
		assertEquals("请先写下需求再复制", ShadowToast.getTextOfLatestToast());
	}

	@Test public void keepsTextsBetweenVisits() {
		Notebook b = open();
		field(b, false).setText("询盘");
		field(b, true).setText("德国客户");
		b.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		// pause runs onPause, which saves both texts; the next open reads them in a fresh
		// activity.
		book.pause().stop().destroy();
		b = open();
		assertEquals("询盘", field(b, false).getText().toString());
		assertEquals("德国客户", field(b, true).getText().toString());
	}
}
