/*
 * Drives the chat screen end to end under Robolectric: one seeded user sends pictures and a voice
 * recording to another user, then logs in as that user, pulls the history and opens each item.
 * setUp resets the harness and registers Album for the "media" authority, so the photo picker and
 * the camera flow list and insert rows there instead of in the system media store. The helpers
 * rows, last and sent read the MessageViewAdapter's list directly, and pullHistory repeats a drag
 * gesture until the expected media type is the last row. Both tests log in first, because chatWith
 * looks the contact up in the local ContactDao table, which the login sync fills.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.ui.activity.login.LoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.DevicePhotoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.picbigger.ImageShowerActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.MessageViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.download.DownloadFile;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Pictures and voice in a chat, sent by one user and opened by the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		// Registering the provider runs Album.onCreate, which empties the static file list, so
		// pictures added in an earlier test are not listed in this one.
		Robolectric.setupContentProvider(Album.class, "media");
	}

	/** The device's media store: pictures kept as files, listed and inserted like the system's. */
	public static class Album extends ContentProvider {
		/**
		 * Shared by the provider instance and the test code (Album.add, Album.files); a file's
		 * 1-based position in this list serves as its row _id.
		 */
		static final List<File> files = new ArrayList<>();

		/**
		 * Appends the file and returns a content URI whose id is the new list size, so the first
		 * file added gets id 1 and the second gets id 2.
		 */
		static Uri add(File f) {
			files.add(f);
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
		}

		@Override
		public boolean onCreate() {
			// Runs at registration, so each test starts with an empty album.
			files.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// When no projection is given, three columns are returned: id, path and size.
			String[] cols = projection != null ? projection : new String[]{MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
			MatrixCursor c = new MatrixCursor(cols);
			for (int i = 1; i <= files.size(); i++) {
				// A URI ending in "media" is the whole collection and yields every file; otherwise
				// only the file whose 1-based index equals the last segment is returned, so
				// ".../media/2" yields just the second file.
				if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + i)) {
					File f = files.get(i - 1);
					MatrixCursor.RowBuilder row = c.newRow();
					for (String col : cols) {
						// Maps each requested column by name: "_id" becomes the index, "_data" the
						// path, "_size" the length as a string, "_display_name" the file name, and
						// any other column falls back to the last-modified time.
						row.add(col.equals("_id") ? i : col.equals("_data") ? f.getPath() : col.equals("_size")
								? String.valueOf(f.length()) : col.equals("_display_name") ? f.getName() : f.lastModified());
					}
				}
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ignores the values and names the file after the count before adding it. With
			// album.png already present, the new file is camera_1.png and its URI ends in /2. Only
			// a File object is added; the test writes the bytes into it later.
			return add(new File(getContext().getCacheDir(), "camera_" + files.size() + ".png"));
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Fills a w-by-h bitmap with one colour, encodes it as PNG through a temp file and returns the
	 * bytes. The same bytes serve as file content and as the value expected after upload.
	 */
	static byte[] png(int w, int h) throws Exception {
		File f = File.createTempFile("pic", ".png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return Files.readAllBytes(f.toPath());
	}

	/** Opens the one-to-one chat with a contact, as the address book does. */
	static MessageDetailViewActivity chatWith(String userId) throws Exception {
		// Carries the extras the address book passes when it opens a one-to-one chat; record_DB_ID
		// needs the contact's local row, which only exists after the login sync.
		Intent i = new Intent().putExtra("sessionType", "p2p").putExtra("messtype", "2")
				.putExtra("record_DB_ID", ContactDao.getContactById(userId).PK_ID).putExtra("recordID", userId);
		return Robolectric.buildActivity(MessageDetailViewActivity.class, i).setup().get();
	}

	/** Logs another seeded user in, as after logging out. */
	static void logInAs(String user, String password) {
		// Clears the current user id so the following login starts with no one signed in, as after
		// a logout.
		DE.setUserId("");
		LoginTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
	}

	static List<Message> rows(MessageDetailViewActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		android.widget.Adapter a = list.getAdapter();
		// A ListView with header or footer views wraps its adapter, so the wrapper is unwrapped to
		// reach the MessageViewAdapter and its message list.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return ((MessageViewAdapter) a).getList();
	}

	static Message last(MessageDetailViewActivity chat) {
		List<Message> r = rows(chat);
		// Returns null for an empty chat, which sent and pullHistory treat as "not there yet".
		return r.isEmpty() ? null : r.get(r.size() - 1);
	}

	static boolean sent(MessageDetailViewActivity chat, String mediaType) {
		Message m = last(chat);
		// Compares the strings with "true" first, so a row with no isSucceed value counts as not
		// yet sent.
		return m != null && mediaType.equals(m.mediaType) && "true".equals(m.getValue("isSucceed"));
	}

	/** Pulls the list down until the server's history has been loaded. */
	static void pullHistory(MessageDetailViewActivity chat, String mediaType) {
		PullToRefreshView pull = (PullToRefreshView) chat.findViewById(R.id.message_center_pull_push_layout);
		// On each poll it stops once the last row has the wanted media type; otherwise it drags
		// the list down by 390 px (y 10 to 400) and releases, which triggers another refresh
		// before the next poll.
		waitFor(() -> {
			if (last(chat) != null && mediaType.equals(last(chat).mediaType)) {
				return true;
			}
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
			return false;
		});
	}

	@Test
	public void aPictureFromTheAlbumAndTheCameraReachesTheOtherUserAndOpensLarge() throws Exception {
		LoginTest.logIn();
		// The 640×480 album picture is the first file, so it gets id 1 in Album.
		byte[] picture = png(640, 480);
		File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		Files.write(album.toPath(), picture);
		Album.add(album);
		MessageDetailViewActivity chat = chatWith("10002");
		chat.findViewById(R.id.message_pict_send).performClick();
		chat.findViewById(R.id.layout_more_photos).performClick();
		// The intent is kept here because its result must later be delivered back to the chat
		// against this same request.
		Intent request = shadowOf(chat).peekNextStartedActivity();
		DevicePhotoActivity photos = follow(chat);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		// The grid fills from the Album query in the background, so the test waits until it lists
		// the single file.
		waitFor(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		AppHarness.latestDialog().findViewById(R.id.btn_clean).performClick();
		assertTrue(photos.isFinishing());
		// Hands the picker's result back to the chat, as the framework would after the picker
		// finishes.
		shadowOf(chat).receiveResult(request, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		waitFor(() -> sent(chat, "picture"));
		// The sent message records the picture's size as JSON, here the album picture's 640 by
		// 480.
		assertEquals("{\"imgWidth\":640,\"imgHeight\":480}", last(chat).getValue("detail").toString());

		// The camera permission is granted before the tap, so the shoot button can start a capture
		// rather than wait on a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		chat.findViewById(R.id.layout_more_shoot).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] photo = png(300, 500);
		// The output URI comes from Album.insert, so its file is the last entry of Album.files.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo bytes are written both to that file and, on the next line, to the resolver
		// stream for the URI, so the app can read the capture either by path or through the
		// content URI.
		Files.write(Album.files.get(Album.files.size() - 1).toPath(), photo);
		shadowOf(chat.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(photo));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		// Waits for a second sent picture, the camera photo, to join the album picture.
		waitFor(() -> sent(chat, "picture") && rows(chat).size() == 2);
		List<byte[]> uploaded = new ArrayList<>();
		for (Message m : rows(chat)) {
			uploaded.add(new DownloadFile().download(CloudEngine.getfileHostURL() + m.text));
		}
		// Accepts the camera photo at either row, so the check does not depend on which upload is
		// listed first.
		assertTrue(java.util.Arrays.equals(photo, uploaded.get(0)) || java.util.Arrays.equals(photo, uploaded.get(1)));

		logInAs("10002", "222222");
		MessageDetailViewActivity other = chatWith("10001");
		// The recipient's chat starts with no messages loaded from the server, so the history is
		// pulled until a picture is the last row.
		pullHistory(other, "picture");
		List<Message> got = rows(other);
		assertEquals(2, got.size());
		ListView list = (ListView) other.findViewById(R.id.load_listView);
		// Row 1 is checked as the camera photo: the large view below must show a picture 300 px
		// wide.
		View row = list.getAdapter().getView(1, null, list);
		ImageView image = (ImageView) row.findViewById(R.id.message_imageview_left);
		// Received pictures use the left-hand layout.
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_image_left_layout).getVisibility());
		image.performClick();
		ImageShowerActivity large = follow(other);
		assertEquals(CloudEngine.getfileHostURL() + got.get(1).text, large.getIntent().getStringExtra("image"));
		ImageView shown = (ImageView) large.findViewById(R.id.image_shower);
		// The large view loads the image asynchronously, so the test waits for a bitmap of the
		// camera photo's 300 px width.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 300);
	}


	/** Holds the talk button for the given time of the app's clock, the microphone feeding it meanwhile. */
	static void hold(View talk, int millis) throws Exception {
		// Presses the button, then advances the main looper 100 ms per step, giving millis/100
		// steps rounded up (500 ms gives 5). The 20 ms real sleep in each step lets the recording
		// thread read samples before the release and the final idle.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int t = 0; t < millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void holdingTheTalkButtonSendsMp3VoiceAndTheOtherUserPlaysIt() throws Exception {
		// The microphone: a 440 Hz tone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample counter persists across reads, so the tone continues smoothly from one
			// buffer to the next.
			int t;

			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) {
					// Each sample is a sine of amplitude 8000 that advances 440 cycles per 8000
					// samples. Sample t=0 is 0, and sample t=5 is about 8000·sin(1.73), roughly
					// 7900.
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 8000));
				}
				try {
					// Each read takes at least 5 ms, which paces the recorder instead of filling
					// buffers as fast as they are requested.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
		LoginTest.logIn();
		MessageDetailViewActivity chat = chatWith("10002");
		chat.findViewById(R.id.voice_message_type).performClick();
		View talk = chat.findViewById(R.id.message_say);
		assertEquals(View.VISIBLE, talk.getVisibility());
		// Half a second on the app clock is too short, so a toast is expected and nothing should
		// be sent.
		hold(talk, 500);
		assertEquals("录音必须超过一秒", LoginTest.toastText());
		assertTrue(rows(chat).stream().noneMatch(m -> "audio".equals(m.mediaType))); // beside the history that opening fetched
		// A two-second hold is long enough, and the clip should then be uploaded and marked sent.
		hold(talk, 2000);
		waitFor(() -> sent(chat, "audio"));
		byte[] mp3 = new DownloadFile().download(CloudEngine.getfileHostURL() + last(chat).text);
		assertTrue(last(chat).text.endsWith(".mp3"));
		// These two checks require the first eleven bits of the file to be set, which is the MPEG
		// audio frame sync, so the upload is MP3 data and not raw samples.
		assertEquals((byte) 0xFF, mp3[0]);
		assertEquals(0xE0, mp3[1] & 0xE0);

		logInAs("10002", "222222");
		MessageDetailViewActivity other = chatWith("10001");
		pullHistory(other, "audio");
		// The two-second hold arrives at the recipient as the length "2".
		assertEquals("2", last(other).length);
		List<String> played = new ArrayList<>();
		// Every data source the player opens is recorded, and each is reported as 2000 ms long so
		// playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds.toString());
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		ListView list = (ListView) other.findViewById(R.id.load_listView);
		// The newest row is the voice message that pullHistory waited for.
		int at = rows(other).size() - 1;
		list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
		waitFor(() -> !played.isEmpty());
		// After the first play, the downloaded file stored at Message.getMediaFile holds exactly
		// the uploaded MP3 bytes.
		assertArrayEquals(mp3, Files.readAllBytes(Message.getMediaFile(last(other).text).toPath()));
		// Played again, the voice comes from the phone at once, with no second download.
		played.clear();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
		// Checked right after the click with no wait, so the replay must start before the click
		// returns.
		assertEquals(1, played.size());
	}
}
