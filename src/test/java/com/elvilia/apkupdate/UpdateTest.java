/*
 * Runs the APK and game zip download runnables on their own threads while the test thread answers
 * as the download service, then checks the messages they send and the files they leave. Messages
 * never reach a looper: a handler records each one as it is sent, and the test reads that record.
 * The helpers poll every 10 ms up to 1000 times, so any wait gives up after about ten seconds.
 * Further tests check that unzipping refuses an entry leading out of its folder and that the
 * update dialog fills the screen width and closes only through its button.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager stands for the system download service: the test plays that
 * service by writing the file at the request's destination and setting the request's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.DownloadService.class)
public class UpdateTest {

	/** Robolectric's cursor answers getInt for the status alone; a device's answers it for the sizes too. */
	@Implements(DownloadManager.class)
	public static class DownloadService extends ShadowDownloadManager {
		/**
		 * Wraps each query result so that the runnable under test can read the sizes with getInt
		 * as it would on a device.
		 */
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// Example: a total size of 2048, kept as a long, comes back from getInt as
					// 2048 through getLong and a narrowing cast; only the status column keeps the
					// shadow's own getInt.
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
				}
			};
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the app's download manager lets the test fetch each enqueued request by id and
	 * set its sizes and state.
	 */
	private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	/** Each distinct message the runnable sent, as "what obj", in order. */
	private final Set<String> got = Collections.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Handler's send calls all pass through sendMessageAtTime, so overriding it records each
	 * message on the sender's thread; returning true reports it as queued though nothing is
	 * queued.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// The set is synchronized because the runnable's thread adds to it while the test
			// thread reads it.
			got.add(msg.what + " " + msg.obj);
			return true;
		}
	};

	/**
	 * Waits until the runnable has enqueued request id, then returns the path the runnable asked
	 * the download to be saved at; the tests expect the first request to get id 0 and each later
	 * one the next number.
	 */
	private File await(long id) throws InterruptedException {
		for (int i = 0; i < 1000 && downloads.getRequest(id) == null; i++) {
			Thread.sleep(10);
		}
		return new File(shadowOf(downloads.getRequest(id)).getDestination().getPath());
	}

	/**
	 * Fails with every message seen so far in the assertion text if the expected one does not come
	 * in time.
	 */
	private void await(String message) throws InterruptedException {
		for (int i = 0; i < 1000 && !got.contains(message); i++) {
			Thread.sleep(10);
		}
		assertTrue(got + " lacks " + message, got.contains(message));
	}

	/**
	 * The three values are set in one block synchronized on ShadowDownloadManager.class, so a
	 * reader holding the same lock sees them together; the status is set last.
	 */
	private void play(long id, int status, long total, long bytes) {
		synchronized (ShadowDownloadManager.class) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
			request.setTotalSize(total);
			request.setBytesSoFar(bytes);
			request.setStatus(status);
		}
	}

	/**
	 * Each runnable gets its own thread because the test thread must keep playing the download
	 * service while the runnable waits on it.
	 */
	private Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}

	/**
	 * Each entry's content is its own name, so entry game/res/a.txt holds the text game/res/a.txt;
	 * parent folders are made first so the zip can be written at a fresh download path.
	 */
	private static void write(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		zip.close();
	}

	@Test
	public void apkDownloadReportsProgressAndSuccessOpensTheInstaller() throws Exception {
		Thread thread = start(new DownLoadRunnable(app, "http://localhost/update.apk", handler));
		File apk = await(0);
		// 512 of 2048 bytes is the progress that the next wait expects as 25: 512 * 100 / 2048 =
		// 25.
		play(0, DownloadManager.STATUS_RUNNING, 2048, 512);
		await(DownloadManager.STATUS_RUNNING + " 25");
		// The APK's 2048 bytes are written at the destination before success is reported, as the
		// service would.
		Files.write(apk.toPath(), new byte[2048]);
		play(0, DownloadManager.STATUS_SUCCESSFUL, 2048, 2048);
		// A success must end the runnable's thread; the join waits for it up to ten seconds.
		thread.join(10000);
		assertTrue(got.contains(DownloadManager.STATUS_SUCCESSFUL + " null"));

		// Running the main looper's pending work lets the installer start, so the started activity
		// can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer must be pointed at the same file the download was saved to.
		assertEquals(apk, new File(install.getData().getPath()));
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedApkDownloadIsReportedAndNotInstalled() throws Exception {
		Thread thread = start(new DownLoadRunnable(app, "http://localhost/update.apk", handler));
		await(0);
		// A failure with an unknown total of -1 must end the runnable, and no activity may start
		// afterwards.
		play(0, DownloadManager.STATUS_FAILED, -1, 0);
		thread.join(10000);
		assertTrue(got.contains(DownloadManager.STATUS_FAILED + " null"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void gameZipIsUnpackedAndItsVersionWritten() throws Exception {
		// Making the manager sets ApkUpdateManager.BASE_PATH, under which the unpacked files and
		// the version file are checked.
		ApkUpdateManager.getInstance(app);
		// Game name game with version 3; the version is expected in a file named gameVersionFile.
		Thread thread = start(new DownLoadGameZIPRunnable(app, "http://localhost/games/game.zip", "game", 3, handler));
		File zip = await(0);
		write(zip, "game/main.js", "game/res/a.txt");
		// Success with the zip's real length as both the total and the bytes so far.
		play(0, DownloadManager.STATUS_SUCCESSFUL, zip.length(), zip.length());
		thread.join(10000);

		// Exactly two distinct messages, in this order: success carrying the zip path, then 68434
		// with a null object.
		assertEquals(Arrays.asList(DownloadManager.STATUS_SUCCESSFUL + " " + zip.getPath(), "68434 null"), new ArrayList<String>(got));
		// An unpacked file must keep the content that write gave it, here its own entry name.
		assertEquals("game/res/a.txt", new String(Files.readAllBytes(new File(ApkUpdateManager.BASE_PATH, "game/res/a.txt").toPath())));
		assertTrue(new File(ApkUpdateManager.BASE_PATH, "game/main.js").exists());
		// The version is stored as text, so version 3 reads back as the single character 3.
		assertEquals("3", new String(Files.readAllBytes(new File(ApkUpdateManager.BASE_PATH, "gameVersionFile").toPath())));
	}

	@Test
	public void failedGameZipIsRemovedAndRequestedAgainEveryTwoSecondsElevenTimes() throws Exception {
		ApkUpdateManager.getInstance(app);
		start(new DownLoadGameZIPRunnable(app, "http://localhost/games/game.zip", "game", 3, handler));
		long failedAt = 0;
		// Ids 0 to 11 make twelve requests, the first try and eleven retries, and each one is
		// failed.
		for (long id = 0; id <= 11; id++) {
			await(id);
			// Each new request must come at least 2000 ms after the previous failure; failedAt
			// starts at 0, so the first check always passes.
			assertTrue(System.currentTimeMillis() - failedAt >= 2000);
			failedAt = System.currentTimeMillis();
			play(id, DownloadManager.STATUS_FAILED, -1, 0);
		}
		await(DownloadManager.STATUS_FAILED + " null");
		// Over all twelve tries only these two distinct messages may appear, in this first-seen
		// order, ending with the failure carrying null.
		assertEquals(Arrays.asList("654132 请确保网络正常", DownloadManager.STATUS_FAILED + " null"), new ArrayList<String>(got));
		// No failed request may be left in the download manager.
		assertEquals(0, downloads.getRequestCount());
	}

	@Test
	public void gameZipMissingAfterItsDownloadIsReported() throws Exception {
		start(new DownLoadGameZIPRunnable(app, "http://localhost/games/game.zip", "game", 3, handler));
		await(0);
		// Success reported with nothing written at the destination must end in 684234.
		play(0, DownloadManager.STATUS_SUCCESSFUL, 0, 0);
		await("684234 null");
	}

	@Test
	public void brokenGameZipIsReportedAsNotUnpacked() throws Exception {
		ApkUpdateManager.getInstance(app);
		Thread thread = start(new DownLoadGameZIPRunnable(app, "http://localhost/games/game.zip", "game", 3, handler));
		File zip = await(0);
		write(zip, "game/main.js");
		// Keeping only the first 40 bytes leaves a zip that cannot be unpacked.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
		play(0, DownloadManager.STATUS_SUCCESSFUL, zip.length(), zip.length());
		thread.join(10000);
		// The download itself still reports success with the path; the failed unpack then gives
		// 684234 and 68434 never comes.
		assertEquals(Arrays.asList(DownloadManager.STATUS_SUCCESSFUL + " " + zip.getPath(), "684234 null"), new ArrayList<String>(got));
	}

	@Test
	public void zipEntryLeavingTheFolderIsRefused() throws Exception {
		File dir = new File(app.getFilesDir(), "unzip");
		File zip = new File(app.getCacheDir(), "evil.zip");
		// Followed as written, the entry ../evil would land beside the unzip folder instead of
		// inside it.
		write(zip, "../evil");
		try {
			ZipUtil.UnZipFolder(zip.getPath(), dir.getPath());
			// Reaching fail means the unzip accepted the entry instead of throwing IOException.
			fail();
		} catch (IOException expected) {
		}
		// Even though the unzip threw, nothing may have been written outside the folder.
		assertFalse(new File(app.getFilesDir(), "evil").exists());
	}

	@Test
	public void dialogFillsTheScreenAndOnlyItsButtonClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		UpdateDialog.ClickCallback callback = new UpdateDialog.ClickCallback() {
			public void onYes() {
				calls.add("yes");
			}

			public void onNo() {
				calls.add("no");
			}
		};
		UpdateDialog dialog = new UpdateDialog(activity, callback);
		dialog.show();
		// The dialog's window width must equal the screen width in pixels.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getAttributes().width);
		// Not cancelable, so a back press does not close it.
		assertFalse(shadowOf(dialog).isCancelable());
		// Clicking yes must both dismiss the dialog and call onYes once, and never onNo.
		dialog.findViewById(R.id.btn_yes).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Collections.singletonList("yes"), calls);

		// Made with the extra address argument, the dialog must show the gonggao view holding the
		// notice_text string.
		UpdateDialog notice = new UpdateDialog(activity, callback, "http://localhost/notice.png");
		notice.show();
		TextView gonggao = (TextView) notice.findViewById(R.id.gonggao);
		assertEquals(View.VISIBLE, gonggao.getVisibility());
		assertEquals(activity.getString(R.string.notice_text), gonggao.getText().toString());
	}
}
