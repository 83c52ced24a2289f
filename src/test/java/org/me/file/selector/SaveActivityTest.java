/*
 * Drives SaveActivity as a share target: each test builds it from an ACTION_SEND intent carrying
 * text or a stream URI, walks rows of its folder list, sets the name field and presses OK. setUp
 * lays out Docs/Sub and a root file a.txt in external storage so the list has folders to walk. The
 * save finishes after the click returns, so waitForToast and settle sleep and idle the main
 * looper, for up to 5 s and 0.5 s, until the result shows. FolderSelect is also tested alone, both
 * for its name filter and for the folder its callback receives.
 */
package org.me.file.selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.caltebex.guardian.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.views.FolderSelect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: a share (ACTION_SEND) reaches SaveActivity, the user walks the folder list, names the
 * file and presses OK; the text or a copy of the shared file is written there.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

	private File mRoot;
	private File mDocs;

	@Before
	public void setUp() throws Exception {
		mRoot = Environment.getExternalStorageDirectory();
		mDocs = new File(mRoot, "Docs");
		assertTrue(new File(mDocs, "Sub").mkdirs());
		write(new File(mRoot, "a.txt"), "x".getBytes());
	}

	@Test
	public void textShareIsSavedInThePickedFolderUnderTheName() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note");
		SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();

		click(activity, "Docs");
		click(activity, "Sub");
		// Row 0 is the up entry, so this goes from Sub back to Docs, where the file must land.
		clickRow(activity, 0); // up, back to Docs
		name(activity).setText("note");
		ok(activity).performClick();

		// The toast is awaited because the write completes only after the click has returned.
		assertEquals("File saved", waitForToast());
		// A text share is saved with .txt added to the typed name.
		assertEquals("shared note", new String(Files.readAllBytes(new File(mDocs, "note.txt").toPath()), "UTF-8"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedCsvAndJpegAreCopiedWithTheirExtension() throws Exception {
		File src = new File(mRoot, "src");
		src.mkdirs();
		File csv = write(new File(src, "table.csv"), "a;b\n1;2\n".getBytes());
		File jpeg = write(new File(src, "photo.jpeg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0xFF, (byte) 0xD9 });

		// the name is kept as given (the date)
		SaveActivity activity = share("text/csv", csv);
		// The activity fills the name field itself; the test keeps that value and checks the copy
		// was saved under it with .csv.
		String kept = name(activity).getText().toString();
		assertTrue(kept.length() > 0);
		click(activity, "Docs");
		ok(activity).performClick();
		assertEquals("File saved", waitForToast());
		assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File(mDocs, kept + ".csv").toPath()));

		ShadowToast.reset();
		// No folder is picked for the second share, so the copy lands in the root, and a .jpeg
		// source is saved with .jpg.
		activity = share("image/jpeg", jpeg);
		name(activity).setText("picture");
		ok(activity).performClick();
		assertEquals("File saved", waitForToast());
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(new File(mRoot, "picture.jpg").toPath()));
	}

	@Test
	public void contentShareIsCopiedAndACancelledCopyLeavesNoFile() throws Exception {
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 };
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The shadow resolver serves the content URI from a byte array, so the copy reads these
		// exact bytes.
		shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(photo));
		SaveActivity activity = share("image/jpeg", uri);
		name(activity).setText("shot");
		ok(activity).performClick();
		assertEquals("File saved", waitForToast());
		assertArrayEquals(photo, Files.readAllBytes(new File(mRoot, "shot.jpg").toPath()));

		// The user cancels the progress dialog while the copy reads.
		final CountDownLatch reading = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Once reading is signalled, read(byte[]) blocks on cancelled and keeps waiting even if
		// interrupted, so the copy stays inside this read until the test has cancelled the dialog.
		shadowOf(resolver).registerInputStream(uri, new InputStream() {
			@Override
			public int read() {
				return -1;
			}

			@Override
			public int read(byte[] buffer) {
				reading.countDown();
				while (cancelled.getCount() > 0) {
					try {
						cancelled.await();
					} catch (InterruptedException e) {
						// the cancel interrupts the copy; it goes on until the test lets it
					}
				}
				return 4;
			}
		});
		activity = share("image/jpeg", uri);
		name(activity).setText("part");
		ok(activity).performClick();
		reading.await();
		// The progress dialog is cancelled while the copy is blocked, and the main looper is idled
		// so the cancel is handled before the read is released.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		// The activity gets up to ten settle rounds, about 5 s, to finish once the released copy
		// returns.
		for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
			settle();
		}
		assertTrue(activity.isFinishing());
		// A cancelled copy must leave no partial part.jpg behind.
		assertFalse(new File(mRoot, "part.jpg").exists());
	}

	@Test
	public void namesKeepOnlyLettersAndDigitsWithinTheLimit() {
		SaveActivity activity = Robolectric.buildActivity(SaveActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "t")).setup().get();
		// Of the appended "../x y" only x and y pass the filter, giving 32 characters.
		String thirty = "abcdefghijabcdefghijabcdefghij";
		name(activity).setText(thirty);
		name(activity).getText().append("../x y");
		assertEquals(thirty + "xy", name(activity).getText().toString());

		// The export's name field (FolderSelect, Input.FILTER) keeps '+' too.
		FolderSelect select = new FolderSelect(activity, null);
		// Of "+ a-b" only "+a" ends up in FolderSelect's name field: '+' passes this filter, while
		// the space, '-' and the final b do not remain.
		select.deploy(1);
		EditText name = (EditText) select.findViewById(R.id.name);
		name.setText(thirty);
		name.getText().append("+ a-b");
		assertEquals(thirty + "+a", name.getText().toString());
	}

	@Test
	public void emptyNameDisablesOk() {
		SaveActivity activity = Robolectric.buildActivity(SaveActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "t")).setup().get();
		name(activity).setText("");
		// An empty name disables OK, and one character enables it again.
		assertFalse(ok(activity).isEnabled());
		name(activity).setText("n");
		assertTrue(ok(activity).isEnabled());
	}

	@Test
	public void privateFileIsRefusedAndAFailedCopyShowsTheError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The source file lies in the app's own data directory.
		File secret = write(new File(context.getApplicationInfo().dataDir, "secret.csv"), "pin;1234".getBytes());

		SaveActivity activity = share("text/csv", secret);
		name(activity).setText("stolen");
		ok(activity).performClick();
		// The share from the app's private directory is refused: after settling, no copy exists
		// and no toast was shown.
		settle();
		assertFalse(new File(mRoot, "stolen.csv").exists());
		assertNull(ShadowToast.getLatestToast());

		// A source file that does not exist makes the copy fail; the error toast is shown and the
		// activity still finishes.
		activity = share("text/csv", new File(mRoot, "gone.csv"));
		name(activity).setText("copy");
		ok(activity).performClick();
		assertEquals("The file could not be saved", waitForToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void folderSelectAnswersTheListedOrTheLongTappedFolder() {
		final Object[] answer = new Object[2];
		SelectorCallback callback = new SelectorCallback() {
			@Override
			public void onItemsSelected(int what, List<File> items, Context context, LinearLayout layout) {
				answer[0] = what;
				answer[1] = items;
				assertNotNull(layout.findViewById(R.id.name));
			}

			@Override
			public void onNothingSelected(int what, Context context, LinearLayout layout) {
				answer[0] = -1;
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		FolderSelect select = new FolderSelect(activity, callback);
		// The number given to deploy comes back as what in the callback, which tells the two
		// selections apart.
		select.deploy(7);
		ListView list = (ListView) select.findViewById(R.id.file_selector_list);
		// Clicking Docs opens it, so OK answers the listed folder, Docs, and closes the dialog.
		list.performItemClick(null, position(list, "Docs"), 0);
		select.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(7, answer[0]);
		assertEquals(Collections.singletonList(mDocs), answer[1]);
		assertFalse(select.isShowing());

		// a long tap on a folder picks it instead of the listed one
		select = new FolderSelect(activity, callback);
		select.deploy(8);
		list = (ListView) select.findViewById(R.id.file_selector_list);
		int docs = position(list, "Docs");
		// The long-click listener is called directly; the list still shows the root, yet OK
		// answers Docs.
		list.getOnItemLongClickListener().onItemLongClick(list, null, docs, docs);
		select.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(8, answer[0]);
		assertEquals(Collections.singletonList(mDocs), answer[1]);
	}

	private static SaveActivity share(String type, File file) {
		return share(type, Uri.fromFile(file));
	}

	private static SaveActivity share(String type, Uri uri) {
		// EXTRA_STREAM carries the source, either a file: URI or a content: URI.
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
	}

	private static File write(File file, byte[] data) throws Exception {
		// Parent folders are created first so a file can be written under a folder that does not
		// yet exist.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	private static EditText name(Activity activity) {
		return (EditText) activity.findViewById(R.id.input);
	}

	private static Button ok(Activity activity) {
		return (Button) activity.findViewById(R.id.file_selector_button_ok);
	}

	private static int position(ListView list, String name) {
		// Row 0 is skipped because it is the up entry, the one clickRow(activity, 0) uses to go
		// back.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		// Failing on a missing name gives a clear message instead of clicking a wrong row.
		throw new AssertionError(name + " not listed");
	}

	private static void click(Activity activity, String name) {
		clickRow(activity, position((ListView) activity.findViewById(R.id.file_selector_list), name));
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.file_selector_list);
		// The row's view is built through the adapter and passed along, since performItemClick
		// hands that view to the listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String waitForToast() throws InterruptedException {
		// The wait ends as soon as any toast exists, so ShadowToast.reset is needed between saves
		// in one test to keep an earlier toast from ending it.
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
