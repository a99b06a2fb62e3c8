/*
 * Runs one two-player grid battle on the device. It parses a JSON field description and downloads
 * map and character images, caching them as local files. It also finds the opponent through HTTP
 * and UDP calls to a matchmaking host, then runs a fixed-period game loop. The side with mIsServer
 * set owns a Server object: every third tick it turns that object's state into sync text, sends
 * the text to the peer over UDP and applies it to itself through onGetSyncData. The client only
 * sends its pending command, or a keep-alive, and applies the sync text it receives. The expected
 * order is constructor, setFieldView/setStatusView, init, then startConnection and loadResource on
 * background threads; boot runs once the resources are loaded. When there is no opponent ID or the
 * link fails, CPUPlayerProcess issues commands for player 1.
 */
package jp.peldavio.rtb_battle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.peldavio.dorakenbrowser2.ExApplication;

public class GameMain implements UDPSocketThread.UDPRecvReciver, Runnable {

	/**
	 * Application phases stepped by process(): CREATING waits for resources and connection,
	 * INIT_DONE starts the server, WAIT_SYNC waits for the first sync, GAME_NORMAL plays,
	 * GAME_RESULT lasts 2000 ms, then GAME_END. CLOSED is set only by onDestroy and blocks touch
	 * handling.
	 */
	public static final int APPSTATE_NONE = 0;
	public static final int APPSTATE_CREATING = 1;
	public static final int APPSTATE_OPEN = 2;
	public static final int APPSTATE_WAIT_ENEMY_OPEN = 3;
	public static final int APPSTATE_INIT_DONE = 4;
	public static final int APPSTATE_WAIT_SYNC = 5;
	public static final int APPSTATE_GAME_NORMAL = 6;
	public static final int APPSTATE_GAME_RESULT = 7;
	public static final int APPSTATE_GAME_END = 8;
	public static final int APPSTATE_CLOSED = 99;

	public static final int GAMESTATE_NONE = 0;
	public static final int GAMESTATE_SELECTING = 1;

	/**
	 * Set by the constructor, so it always refers to the most recently constructed instance.
	 */
	public static GameMain instance;

	public static final String SYNC_DATA_VER = "01";

	private volatile boolean mClosed;

	/**
	 * Polled by every loop in this class: the game loop, the HTTP read loops, the enemy-address
	 * polling and the UDP handshake. Set by onDestroy, or by run() when the activity is gone.
	 */
	private volatile boolean mExitSwitch;
	/**
	 * Written both by the game-loop thread and by the UDP callbacks (result and disconnect), hence
	 * volatile.
	 */
	private volatile int mAppStatus;
	private volatile int mGameStatus;

	/**
	 * Nine cell-sized images loaded in init; getFiledObjectImage maps an object's type and status
	 * to an index here.
	 */
	private Bitmap[] mFieldObjectImageList;
	private Bitmap mBulletImage;
	private Bitmap mExplosionImage;
	private Bitmap[] mSkillShotImageList;
	/**
	 * Indexed by SkillShot.Status: entry 0 draws at alpha 128 (half transparent) and entry 1 draws
	 * opaque.
	 */
	private Paint[] mSkillShotPaintList;
	private Paint mAttackCellPaint;

	private FieldView mFieldView;
	private StatusView mStatusView;

	private boolean mIsServer;

	private String mResultMessage;
	private Paint mResultMessagePaint;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructed this
	 * object. Network threads use it only to forward debug text to the activity.
	 */
	private Handler mHandler;
	/**
	 * Created in init. It carries the resource-loaded callback, the boot call and the periodic
	 * onSync notification back to the init thread's looper.
	 */
	private Handler mHander;

	/**
	 * Ticks since boot. Its value modulo 3 schedules work: phase 1 runs Server.process and phase 2
	 * runs sync, so with a 30 ms tick a sync goes out about every 90 ms.
	 */
	private int mProcessCount;
	/**
	 * Target tick length in milliseconds used by run() to pace the loop.
	 */
	private int mProcessSpan = 30;
	private long mProcessMS;

	private String mTimeSetURI;
	/**
	 * Created only once the enemy address is known; until then sendData silently drops everything.
	 */
	private UDPSocketThread mUDPResvThread;
	/**
	 * True only while onUDPRecv is handling a datagram.
	 */
	public volatile boolean resvingFlag;

	private Localhost mLocalHost;

	private Server mServer;

	/**
	 * Slot 0 is always the local player and slot 1 the opponent; an opponent ID of -1 means the
	 * CPU plays it.
	 */
	private Player[] mPlayerList;
	/**
	 * UDP ports from the address lookup, -1 until known: slot 0 is the port this device binds,
	 * slot 1 the peer's. The delete requests fall back to Player.Port while a slot is still -1.
	 */
	private int[] mPortNumList;
	/**
	 * The server keeps every object from the JSON. A client starts with only types above 3 and
	 * appends the randomly placed ones (type 3 and below) on the first sync it processes.
	 */
	private FieldObject[] mFieldObjectList;

	/**
	 * Row-major walkability grid of cols*rows entries, where 1 means a player may step onto the
	 * cell. Cell (x, y) is at index cols*y + x; with 8 columns, cell (3,2) is index 19.
	 */
	private int[] mMoveMap;
	/**
	 * Same row-major layout as mMoveMap, holding the object type in each cell (0 none, 6 cannon).
	 */
	private int[] mFieldObjectMap;

	/**
	 * Set when the constructor gets -1 as the enemy ID or when the address lookup or UDP handshake
	 * fails. In this mode sync sends no UDP data and CPUPlayerProcess drives player 1.
	 */
	private boolean mVSCPU;

	private int mFieldCellCols;
	private int mFieldCellRows;

	/**
	 * Computed in init as content width / columns; the cell height is set to the same value, so
	 * cells are square.
	 */
	private int mFieldCellWidth;
	private int mFieldCellHeight;

	private String mMapBGFileName;
	private Bitmap mMapBG;

	/**
	 * Cell size times cell count, so it can be a few pixels narrower than the content width after
	 * integer division.
	 */
	private int mFieldWidth;
	private int mFieldHeight;

	/**
	 * Translucent fill for the walkable neighbour cells drawn around the local player.
	 */
	private Paint mMoveCellPaint;
	/**
	 * The two target-cell paints differ only in alpha (140 and 80); drawGame alternates between
	 * them to make the cannon targets blink.
	 */
	private Paint mShootCellPaint;
	private Paint mShootCellDPaint;

	/**
	 * Counts address-lookup responses with a body, whether or not they started with "ok".
	 */
	private int mGetIPDataCount = 0;

	private Thread mLocalResourceLoaderThread;

	/**
	 * Set on the init thread after the images are in place; together with mConnectDone it lets
	 * CREATING advance.
	 */
	private volatile boolean mResourceLoaded;
	private int mWinnerID;

	private volatile boolean mDisconnect;
	/**
	 * Elapsed game time in ms, taken from field 1 of the sync header. At or above mGameTimeMS it
	 * turns the result text into a time-up variant.
	 */
	private int mGameMS;

	private ArrayList<MessageItem> mMessageList;

	/**
	 * False until the first sync has been applied. While it is false, a client appends the
	 * server's randomly placed objects; afterwards it only updates objects it already knows.
	 */
	private volatile boolean mRandamObjectSync;
	private ArrayList<Bullet> mBulletList;
	private ArrayList<SkillShot> mSkillShotList;

	/**
	 * IDs of bullets whose explosion sound has already played. This keeps a bullet that stays
	 * exploded across several syncs to one sound.
	 */
	private ArrayList<Integer> mSE_Bullet;

	private int mResvCount;
	private int mSendCount;

	private int mSyncCount;
	/**
	 * Counted by the server for each "tt" or "command" datagram from the client. In WAIT_SYNC, a
	 * networked server stays there until at least one has arrived.
	 */
	private volatile int mClientDataRecvCount;

	/**
	 * Match length, set in init to 2*60*1000 = 120000 ms.
	 */
	private int mGameTimeMS;

	/**
	 * elapsedRealtime stamp of entering GAME_RESULT. drawResult waits 500 ms after it and process
	 * switches to GAME_END 2000 ms after it.
	 */
	private long mGameResultMS;

	private int mContentsWidth;
	private int mContentsHeight;

	/**
	 * Static and recreated by every init, so the newest GameMain's cell size sets the
	 * damage-number font.
	 */
	private static Paint mDHPPlusPaint;
	private static Paint mDHPMinusPaint;

	/**
	 * IDs of skill shots whose sound has already played, so each shot sounds once even though it
	 * arrives in many syncs.
	 */
	private ArrayList<Integer> mSkillSEList;

	/**
	 * Time of the last datagram with a recognised prefix during play. A disconnect is only
	 * declared after it has been set and is more than 2000 ms old.
	 */
	private long mUDPSuccessMS;

	/**
	 * Set by onUDPRecv when the peer's "open:" and "connect:" messages arrive; the handshake
	 * thread polls both.
	 */
	private volatile boolean mEnemyOpenResved;
	private volatile boolean mEnemyConnectResved;

	/**
	 * Downloaded character images keyed by the same names as mServerResourcePath ("chr_img_<n>",
	 * "chr_img_<n>_<k>"). The map background is kept separately in mMapBG.
	 */
	HashMap<String, Bitmap> mServerResourceBitmap;
	HashMap<String, String> mServerResourcePath;

	/**
	 * Keep-alive payload a client sends on a sync tick with no pending command. The server counts
	 * datagrams starting with "tt" in onUDPRecv.
	 */
	private final String SEND_STR = "tt";

	private final int MESSAGE_ITEM_NUM = 6;

	/**
	 * Debug strings read through getDebugInfo; slot 5 holds the last datagram received.
	 */
	private String[] mDebugInfoList = new String[8];

	/**
	 * Checked with mResourceLoaded in the CREATING phase. Every connection outcome sets it, and
	 * boot also forces it true.
	 */
	private volatile boolean mConnectDone;
	/**
	 * Public switch: while it is true, a client's sync sends nothing.
	 */
	public volatile boolean connectingFlag;

	private Thread mConnetionThread;

	private MainActivity mActivity;

	/**
	 * Command a client queued from a touch or button, sent on the next sync tick and then cleared.
	 * A second touch before that tick replaces the first.
	 */
	private volatile String mClientSendData;

	/**
	 * When true, the next address lookup asks for the local player's own record and stores it in
	 * slot 0, then clears the flag.
	 */
	private volatile boolean myDataFlag;
	/**
	 * Consecutive failed UDP results during play; any datagram with a recognised prefix resets it
	 * to 0.
	 */
	private int mConnectFailCounter;

	/**
	 * Finds the opponent's address on a background thread. It registers this match over HTTP,
	 * sends "<id>,<local ip>," to the matchmaking host over UDP, then polls GetIPData until the
	 * opponent's global address appears. Success continues in onGetEnemyIPDone, which starts the
	 * UDP handshake; failure switches to a CPU opponent. If the first HTTP request cannot be made,
	 * or its body stream cannot be opened, the thread ends without calling either outcome.
	 */
	public void startConnection() {

		Runnable connetionRunner = new Runnable() {

			public void run() {

				// The query carries the local player's ID as c_id and the opponent's ID as e_id.
				mTimeSetURI = SET_TIME_URI + "?c_id=" + String.valueOf(mPlayerList[0].ID)
						+ "&e_id=" + String.valueOf(mPlayerList[1].ID);

				HttpURLConnection http = null;
				InputStream is = null;
				try {
					URL url = new URL(mTimeSetURI);
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					// A 1000 ms read timeout bounds each read of the response.
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {
					return;
				}

				try {
					is = http.getInputStream();
				} catch (Exception e) {
				}

				// The body is only drained until end of stream or a read error; its bytes are
				// never parsed.
				if (is != null) {

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int bytesRead = -1;
					byte[] buffer = new byte[512];

					while (true) {

						if (mExitSwitch) {
							break;
						}
						bytesRead = -1;
						try {
							bytesRead = is.read(buffer);
						} catch (Exception e) {
						}
						if (!(bytesRead > 0)) {
							break;
						}

						try {
							bos.write(buffer, 0, bytesRead);
						} catch (Exception e) {
						}
					}

					// Closing the streams here lets a shutdown during the request end the thread
					// without touching the network again.
					if (mExitSwitch) {
						try {
							bos.close();
							is.close();
						} catch (Exception e) {
						}
						return;
					}

					// The local address goes into both the UDP registration and the local player's
					// record.
					mLocalHost = new Localhost();
					try {
						mPlayerList[0].LocalIP = mLocalHost.getIPAddress();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					String sendData = String.valueOf(mPlayerList[0].ID)
							+ "," + mPlayerList[0].LocalIP + ",";
					// The destination host comes from ExApplication.serverIp with a fallback
					// literal, and the port is fixed at 55555. Each failing step leaves its value
					// null, and the send is skipped.
					String sendIP = ExApplication.serverIp("203.0.113.17");
					int sendPort = 55555;
					DatagramSocket socket = null;
					try {
						socket = new DatagramSocket();
					} catch (Exception e) {
					}
					if (socket != null) {
						InetAddress inetAddress = null;
						byte[] sendBuf = null;
						try {
							inetAddress = InetAddress.getByName(sendIP);
						} catch (Exception e) {
						}
						try {
							sendBuf = sendData.getBytes("UTF-8");
						} catch (Exception e) {
						}
						DatagramPacket packet = null;
						try {
							packet = new DatagramPacket(sendBuf,
									sendBuf.length, inetAddress, sendPort);
						} catch (Exception e) {
						}
						if (packet != null) {
							try {
								socket.send(packet);
							} catch (Exception e) {
							}
						}
					}
					socket.close();

					// Each round sleeps 10 x 60 ms = 600 ms and then calls GetIPData. The counter
					// stops the loop at 20, so there are at most 19 lookups, about 11.4 s plus
					// request time. Clearing GlobalIP first means only a fresh lookup can count as
					// success.
					int nn = 0;
					mPlayerList[1].GlobalIP = null;

					// poll the server until the enemy's address is known
					while (true) {
						if (mExitSwitch) {
							break;
						}
						nn++;
						if (nn >= 20) {
							break;
						}
						if (mPlayerList[1].GlobalIP != null && !(mPlayerList[1].GlobalIP.equals(""))) {
							break;
						}

						int tt;
						for (tt = 0; tt < 10; tt++) {
							try {
								Thread.sleep(60L);
							} catch (Exception e) {
							}
						}

						GetIPData();
					}

					if (mExitSwitch) {
						return;
					}

					// Success needs a non-empty opponent global address; the debug line shows it
					// with the opponent's port.
					if (mPlayerList[1].GlobalIP != null && !(mPlayerList[1].GlobalIP.equals(""))) {
						mHandler.post(new Runnable() {
							public void run() {
								mActivity.addDebugInfo(mPlayerList[1].GlobalIP + "/" + mPlayerList[1].Port);
							}
						});

						onGetEnemyIPDone();
						return;
					}

					onGetEnemyIPFail();

					mHandler.post(new Runnable() {
						public void run() {
							mActivity.addDebugInfo("EnemyIP fail");
						}
					});
				}
			}
		};

		mConnetionThread = new Thread(connetionRunner);
		mConnetionThread.start();
	}

	/**
	 * Ends the connection attempt with a CPU opponent. Setting player 1's ID to -1 is what enables
	 * CPUPlayerProcess, and mConnectDone lets CREATING advance.
	 */
	private void onGetEnemyIPFail() {
		mConnectDone = true;
		mPlayerList[1].ID = -1;
		mVSCPU = true;
		MainActivity.instance.onUDPConnectFail();
	}

	/**
	 * Opens the UDP link and runs the two-phase handshake on a new thread.
	 */
	private void onGetEnemyIPDone() {

		String sendIP = null;
		// When both players report the same global address, the peer's local address is used
		// instead. Example: equal global strings make sendIP the value taken from the opponent's
		// local-IP field of the lookup.
		if (mPlayerList[1].GlobalIP.equals(mPlayerList[0].GlobalIP)) {
			sendIP = mPlayerList[1].LocalIP;
		} else {
			sendIP = mPlayerList[1].GlobalIP;
		}

		// Arguments are the peer host, the peer's port and this device's own port from the lookup;
		// datagrams come back through onUDPRecv and onConnectResult.
		mUDPResvThread = new UDPSocketThread(this, sendIP, mPlayerList[1].Port, mPortNumList[0]);
		mUDPResvThread.start();

		// Phase 1 sends "connect:<id>" 20 times. Each send waits in up to five 30 ms slices, cut
		// short once a connect message has arrived, so the phase lasts at most about 3 s. The
		// outer loop always runs all 20 sends.
		Runnable r = new Runnable() {
			public void run() {
				int i;

				for (i = 0; i < 20; i++) {
					if (mExitSwitch) {
						return;
					}
					mUDPResvThread.send("connect:" + mPlayerList[0].ID);
					int j;
					for (j = 0; j < 5; j++) {
						try {
							Thread.sleep(30L);
						} catch (Exception e) {
						}
						if (mEnemyConnectResved) {
							break;
						}
					}

				}

				// Phase 1 passes if either a connect or an open message from the peer has already
				// been received.
				if (!(mEnemyConnectResved || mEnemyOpenResved)) {
					onConnectionFail();
					return;
				}

				// Phase 2 sends "open:<id>/<platform>/<appver>/<sesmode>" 20 times, waiting up to
				// 3 x 100 ms after each. The peer's onUDPRecv stores the platform and app version
				// in its opponent record.
				for (i = 0; i < 20; i++) {
					if (mExitSwitch) {
						return;
					}

					// The same platform (1) and app version (101) that the constructor gives the
					// local player.
					int platform = 1;
					int appver = 101;
					int sesmode = 0;
					mUDPResvThread.send("open:" + mPlayerList[0].ID + "/" + platform + "/" + appver + "/" + sesmode);

					int j;

					for (j = 0; j < 3; j++) {
						try {
							Thread.sleep(100L);
						} catch (Exception e) {
						}
						if (mEnemyOpenResved) {
							break;
						}
					}
				}

				if (!mEnemyOpenResved) {
					onConnectionFail();
					return;
				}

				// Reached only if an open message arrived within phase 2.
				onConnectionDone();
			}
		};

		new Thread(r).start();
	}

	private void onConnectionDone() {
		mConnectDone = true;
		MainActivity.instance.onUDPConnectDone();
	}

	private void onConnectionFail() {
		mConnectDone = true;
		mPlayerList[1].ID = -1;
		mVSCPU = true;
		MainActivity.instance.onUDPConnectFail();
	}

	public int getFieldWidth() {
		return mFieldWidth;
	}

	public int getFieldHeight() {
		return mFieldHeight;
	}

	public int getFieldCellCols() {
		return mFieldCellCols;
	}

	public int getFieldCellRows() {
		return mFieldCellRows;
	}

	public int getFieldCellWidth() {
		return mFieldCellWidth;
	}

	public int getFieldCellHeight() {
		return mFieldCellHeight;
	}

	/**
	 * Downloads and prepares images on a background thread. It loads the map background, then each
	 * player's sprite sheet and its three extra images, then cuts the sheets into cell-sized
	 * frames. When done, it posts onResourceLoaded to the init thread. It needs the paths and cell
	 * sizes that init and setGameJson set up.
	 */
	public void loadResource() {

		mLocalResourceLoaderThread = new Thread(new Runnable() {
			public void run() {
				int i;
				// The saved file's date is passed so loadImage can reuse the cached background
				// when the server copy is older.
				long map_bg_date = MainActivity.instance.getFileDate(mMapBGFileName);
				loadImage(mMapBGFileName, mServerResourcePath.get(mMapBGFileName), map_bg_date);

				String rcKey;
				for (i = 0; i < mPlayerList.length; i++) {
					rcKey = "chr_img_" + i;
					// Character images are passed date 0, which always skips the cache check, so
					// they are downloaded every time.
					loadImage(rcKey, mServerResourcePath.get(rcKey), 0);
					for (int j = 0; j < 3; j++) {
						rcKey = "chr_img_" + i + "_" + (j + 2);
						loadImage(rcKey, mServerResourcePath.get(rcKey), 0);
					}
				}

				// Only players whose JSON supplied an image name get frames; the other slots keep
				// a null ImageList.
				for (i = 0; i < mPlayerList.length; i++) {
					if (mPlayerList[i].ImageName != null) {
						String key = "chr_img_" + i;
						Bitmap img = mServerResourceBitmap.get(key);
						// Slots 0-15 hold sprite-sheet frames, 16-18 the three extra images at 1.5
						// x cell size, and 19-21 the same three created with a negated width. A
						// missing download leaves its slots null.
						mPlayerList[i].ImageList = new Bitmap[22];
						if (img != null) {
							// The sheet is treated as a grid 3 frames wide and 6 tall, and the
							// first 16 frames are taken row by row. Frame j is at column j%3 and
							// row j/3; for j=7 that is column 1, row 2, i.e. srcX = srcWidth and
							// srcY = 2*srcHeight.
							int srcWidth = img.getWidth() / 3;
							int srcHeight = img.getHeight() / 6;
							for (int j = 0; j < 16; j++) {
								int srcX = (j % 3) * srcWidth;
								int srcY = (j / 3) * srcHeight;
								Bitmap cellImage = Bitmap.createBitmap(img, srcX, srcY, srcWidth, srcHeight);
								mPlayerList[i].ImageList[j] = Bitmap.createScaledBitmap(cellImage, mFieldCellWidth, mFieldCellHeight, false);
							}
						}
						int j;
						// The extras are 1.5 times a cell on each side; with a 64 px cell they
						// become 96 x 96 px.
						for (j = 0; j < 3; j++) {
							key = "chr_img_" + i + "_" + (j + 2);
							Bitmap img1 = mServerResourceBitmap.get(key);
							if (img1 != null) {
								mPlayerList[i].ImageList[16 + j] = Bitmap.createScaledBitmap(img1, (int) (mFieldCellWidth * 1.5), (int) (mFieldCellHeight * 1.5), false);
							}
						}
						for (j = 0; j < 3; j++) {
							key = "chr_img_" + i + "_" + (j + 2);
							Bitmap img1 = mServerResourceBitmap.get(key);
							if (img1 != null) {
								mPlayerList[i].ImageList[19 + j] = Bitmap.createScaledBitmap(img1, -(int) (mFieldCellWidth * 1.5), (int) (mFieldCellHeight * 1.5),
										false);
							}
						}
					}
				}

				// Posted so that the view and flag updates in onResourceLoaded run on the init
				// thread.
				mHander.post(new Runnable() {
					public void run() {
						onResourceLoaded();
					}
				});
			}
		});

		mLocalResourceLoaderThread.start();
	}

	/**
	 * Gives the field view its background, marks resources as loaded, and posts boot. Because boot
	 * is posted, the game loop starts only after this message has finished.
	 */
	private void onResourceLoaded() {
		MainActivity.instance.onServerResourceLoaded();
		mFieldView.setBG(mMapBG);
		mFieldView.update();
		mResourceLoaded = true;
		mHander.post(new Runnable() {
			public void run() {
				boot();
			}
		});
	}

	/**
	 * Loads one image by name and returns false when the URL fails, the download fails or the
	 * bytes do not decode. The map background, matched by mMapBGFileName, is scaled to the field
	 * size and stored in mMapBG; every other name is stored unscaled in mServerResourceBitmap.
	 */
	private boolean loadImage(String name, String uri, long local_date) {

		URL img_url;
		HttpURLConnection img_connection;
		long img_date_server;
		try {
			img_url = new URL(uri);
			img_connection = (HttpURLConnection) img_url.openConnection();
		} catch (Exception e1) {
			return false;
		}

		if (img_connection == null) {
			return false;
		}

		img_date_server = img_connection.getLastModified();

		// The cache is used only when both dates are known and nonzero and the server date is
		// older. Example: server 1000, local 2000 reads the saved file; if either date is 0, or
		// loadFile gives null, the image is downloaded.
		byte[] data = null;

		// use the cached file when it is newer than the server copy
		if(img_date_server != 0 && local_date != 0 && img_date_server < local_date){
			data = MainActivity.instance.loadFile(name);
		}

		if (data == null) {

			InputStream img_is = null;
			try {
				// Both timeouts are 3000 ms; any failure to open the stream makes the method
				// return false.
				img_connection.setReadTimeout(3000);
				img_connection.setConnectTimeout(3000);
				img_connection.connect();
				img_is = img_connection.getInputStream();
			} catch (Exception e) {
			}

			if (img_is == null) {
				return false;
			}

			int len = -1;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			while (true) {
				len = -1;
				try {
					len = img_is.read(buffer);
				} catch (Exception e) {
				}
				if (len < 0) {
					break;
				}
				bout.write(buffer, 0, len);
			}

			img_connection.disconnect();

			data = bout.toByteArray();
			try {
				bout.close();
			} catch (Exception e) {
			}
			// A fresh download always replaces the saved file under the resource name, ready for
			// the next date comparison.
			MainActivity.instance.writeFile(name, data);
		}

		Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (img == null) {
			return false;
		}

		if (name.equals(mMapBGFileName)) {
			// The scaled copy is created with filtering enabled, and the decoded original is
			// recycled right after.
			mMapBG = Bitmap.createScaledBitmap(img, mFieldWidth, mFieldHeight, true);
			img.recycle();
		} else {
			mServerResourceBitmap.put(name, img);
		}

		return true;
	}

	/**
	 * Registers this instance as GameMain.instance and creates the debug handler. It builds the
	 * two players: the local one with platform 1 and app version 101, the opponent with 0 for both
	 * until its "open:" message arrives. An enemy ID of -1 selects CPU mode from the start. The
	 * content size given here later sets the cell size in init.
	 */
	public GameMain(MainActivity activity, int playerID, int enemyPlayerID, int contentsWidth, int contentsHeight) {

		instance = this;

		mActivity = activity;
		mClosed = false;

		mUDPSuccessMS = 0;

		mEnemyOpenResved = false;
		mEnemyConnectResved = false;

		mHandler = new Handler();

		mPortNumList = new int[2];
		mPortNumList[0] = -1;
		mPortNumList[1] = -1;

		mPlayerList = new Player[2];
		mPlayerList[0] = new Player(this);
		mPlayerList[0].ID = playerID;
		mPlayerList[0].Platform = 1;
		mPlayerList[0].AppVer = 101;
		mPlayerList[1] = new Player(this);
		mPlayerList[1].ID = enemyPlayerID;
		mPlayerList[1].Platform = 0;
		mPlayerList[1].AppVer = 0;

		if (enemyPlayerID == -1) {
			mVSCPU = true;
		}

		mSyncCount = 0;

		mClientDataRecvCount = 0;

		mContentsWidth = contentsWidth;
		mContentsHeight = contentsHeight;
	}

	static final String SET_TIME_URI = "http://game-server.example/test_battle/set_time.php";
	static final String IP_DATA_URI = "http://game-server.example/test_battle/get_ip.php";
	static final String DELETE_URI = "http://game-server.example/test_battle/delete_data.php";

	/**
	 * Prepares one match and must follow construction. Its internal order matters: the
	 * resource-path map must exist before setGameJson fills it, and on the server mServer must
	 * exist before setGameJson passes it the object list. The cell size is then derived from the
	 * column count the JSON supplied. Example: content width 720 with 9 columns gives an 80 px
	 * cell, a result font of 48 px and a damage font of 40 px.
	 */
	public void init(boolean isServer, String gameJson) {

		mGameTimeMS = 2 * 60 * 1000;

		mIsServer = isServer;

		mDisconnect = false;

		mServerResourcePath  = new HashMap<String, String>();
		mServerResourceBitmap  = new HashMap<String, Bitmap>();

		if (mIsServer) {
			mServer = new Server(this);
		}

		mHander = new Handler();

		mBulletList = new ArrayList<Bullet>();
		mSkillShotList = new ArrayList<SkillShot>();
		mSE_Bullet = new ArrayList<Integer>();

		// Two paints indexed by skill-shot status: status 0 draws at half transparency and status
		// 1 draws opaque.
		mSkillShotPaintList = new Paint[2];
		mSkillShotPaintList[0] = new Paint();
		mSkillShotPaintList[0].setAlpha(128);
		mSkillShotPaintList[1] = new Paint();

		setGameJson(gameJson);

		mFieldCellWidth = mContentsWidth / mFieldCellCols;
		mFieldCellHeight = mFieldCellWidth;

		mMoveCellPaint = new Paint();
		mMoveCellPaint.setStyle(Paint.Style.FILL);
		mMoveCellPaint.setARGB(160, 64, 80, 160);

		mShootCellPaint = new Paint();
		mShootCellPaint.setStyle(Paint.Style.FILL);
		mShootCellPaint.setARGB(140, 212, 96, 64);

		mShootCellDPaint = new Paint();
		mShootCellDPaint.setStyle(Paint.Style.FILL);
		mShootCellDPaint.setARGB(80, 212, 96, 64);

		mResultMessagePaint = new Paint();
		mResultMessagePaint.setStyle(Paint.Style.FILL);
		mResultMessagePaint.setARGB(0xC0, 0xe0, 0xff, 0xc0);
		mResultMessagePaint.setTextSize((int) (mFieldCellWidth * 0.6));
		mResultMessagePaint.setTextAlign(Paint.Align.CENTER);

		mDHPPlusPaint = new Paint();
		int dhp_font_size = mFieldCellWidth / 2;
		mDHPPlusPaint.setTextSize(dhp_font_size);
		mDHPPlusPaint.setStyle(Paint.Style.FILL);
		mDHPPlusPaint.setARGB(0xff, 0x40, 0xe0, 0xc0);

		mDHPMinusPaint = new Paint();
		mDHPMinusPaint.setTextSize(dhp_font_size);
		mDHPMinusPaint.setStyle(Paint.Style.FILL);
		mDHPMinusPaint.setARGB(0xff, 0xc0, 0x40, 0x20);

		// Called after the cell size is known.
		Player.init(this);

		// The order here sets the indices that getFiledObjectImage returns: bomb 0-1, box 2-3,
		// cannon 4-5, circle 6-7, pitfall 8.
		mFieldObjectImageList = new Bitmap[9];

		mFieldObjectImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_icon", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("bomb_2", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[2] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth, mFieldCellHeight);
		mFieldObjectImageList[3] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("box_open", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[4] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_0", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[5] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("cannon_1", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[6] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[7] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("circle_a", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);
		mFieldObjectImageList[8] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("pitfall", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);

		mBulletImage = createScaledResourceBitmap(MainActivity.instance.getResources().getIdentifier("bullet", "drawable", MainActivity.instance.getPackageName()),
				mFieldCellWidth, mFieldCellHeight);
		mExplosionImage = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("explosion", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth,
				mFieldCellHeight);

		mSkillShotImageList = new Bitmap[2];

		mSkillShotImageList[0] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot1", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth, mFieldCellHeight);
		mSkillShotImageList[1] = createScaledResourceBitmap(
				MainActivity.instance.getResources().getIdentifier("shot2", "drawable", MainActivity.instance.getPackageName()), mFieldCellWidth, mFieldCellHeight);

		// Example: width 720 with 7 columns gives 102 px cells and a 714 px wide field.
		mFieldWidth = mFieldCellWidth * mFieldCellCols;
		mFieldHeight = mFieldCellHeight * mFieldCellRows;

		mMessageList = new ArrayList<MessageItem>();

		mSkillSEList = new ArrayList<Integer>();
	}

	public void setStatusView(StatusView view) {
		mStatusView = view;
	}

	/**
	 * Maps an object's type and status to its image. Bomb status 1 gives index 0 and status 3
	 * gives index 1, while status 2 returns the explosion image directly. Pitfall shows only at
	 * status 1. Circle, box and cannon use statuses 0 and 1; for example, type 6 with status 1
	 * gives index 5. Any other pair returns null.
	 */
	public Bitmap getFiledObjectImage(int type, int status) {

		int i = -1;

		switch (type) {
		case 2: // bomb
			switch (status) {
			case 1:
				i = 0;
				break;
			case 2:
				return mExplosionImage;
			case 3:
				i = 1;
				break;
			}
			break;
		case 3: // pitfall
			switch (status) {
			case 1:
				i = 8;
				break;
			}
			break;
		case 4: // circle
			switch (status) {
			case 0:
				i = 6;
				break;
			case 1:
				i = 7;
				break;
			}
			break;
		case 5: // box
			switch (status) {
			case 0:
				i = 2;
				break;
			case 1:
				i = 3;
				break;
			}
			break;
		case 6: // cannon
			switch (status) {
			case 0:
				i = 4;
				break;
			case 1:
				i = 5;
				break;
			}
			break;
		}

		if (i < 0) {
			return null;
		}

		return mFieldObjectImageList[i];
	}

	/**
	 * Decodes a drawable and scales it to exactly width x height with filtering, then recycles the
	 * unscaled decode. It returns null if decoding fails.
	 */
	public Bitmap createScaledResourceBitmap(int id, int width, int height) {
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), id);
		if (bmp == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createScaledBitmap(bmp, width, height, true);

		bmp.recycle();
		return bitmap;
	}

	public int[] getFieldObjectMap() {
		return mFieldObjectMap;
	}

	public int getAppStatus() {
		return mAppStatus;
	}

	public int getProcessCount() {
		return mProcessCount;
	}

	/**
	 * Matches on position only, never on Type: it returns the first object in the list at (x, y),
	 * or null.
	 */
	public FieldObject getCannon(int x, int y) {
		for (int i = 0; i < mFieldObjectList.length; i++) {
			if (mFieldObjectList[i].X == x && mFieldObjectList[i].Y == y) {
				return mFieldObjectList[i];
			}
		}
		return null;
	}

	/**
	 * Reads the cell's type from mFieldObjectMap at index cols*y + x; 6 is the cannon type.
	 */
	public boolean isCannon(int x, int y) {
		if (mFieldObjectMap[mFieldCellCols * y + x] == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the field size, map image, walkability grid, both players' stats and image paths,
	 * field objects and jump points. It returns false on unparsable JSON, a missing or zero column
	 * count, or a missing map image; those early returns leave later fields unset. Individual
	 * missing keys fall back to defaults instead of failing.
	 */
	private boolean setGameJson(String json) {

		mAppStatus = APPSTATE_CREATING;

		JSONObject jsonParser;
		try {
			jsonParser = new JSONObject(json);
			if (json == null) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// Starting from 0 means that a missing "cols" or "rows" key makes the column test below
		// fail.
		mFieldCellCols = 0;
		try {
			mFieldCellCols = jsonParser.getInt("cols");
			mFieldCellRows = jsonParser.getInt("rows");
		} catch (Exception e) {
			mFieldCellCols = 0;
		}

		if (mFieldCellCols < 1) {
			return false;
		}

		String mapimg_path = null;
		try {
			mapimg_path = jsonParser.getString("map_image");
		} catch (Exception e) {
		}

		if (mapimg_path == null) {
			return false;
		}
		mMapBGFileName = mapimg_path;

		// The background is keyed by its own file name, which is also how loadImage recognises it.
		mServerResourcePath.put(mapimg_path, "http://game-server.example/resources/img/map/" + mapimg_path);

		// Cells missing from a short "move" array stay 0, i.e. not walkable; extra entries beyond
		// cols*rows are ignored.
		mMoveMap = new int[mFieldCellCols * mFieldCellRows];
		JSONArray moveMapList = null;
		try {
			moveMapList = jsonParser.getJSONArray("move");
		} catch (Exception e) {
		}
		if (moveMapList != null) {
			for (int i = 0; i < (mFieldCellCols * mFieldCellRows); i++) {
				if (i < moveMapList.length()) {
					try {
						mMoveMap[i] = moveMapList.getInt(i);
					} catch (Exception e) {
					}
				}
			}
		}

		// Each entry is matched to a slot by comparing its "id" with the IDs from the constructor;
		// other IDs are ignored. Missing numeric stats default to -1, and a missing game_id or
		// level defaults to 0.
		JSONArray playerList = null;
		try {
			playerList = jsonParser.getJSONArray("player");
		} catch (Exception e) {
		}
		if (playerList != null) {
			for (int i = 0; i < playerList.length(); i++) {
				JSONObject player = null;
				try {
					player = (JSONObject) playerList.get(i);
				} catch (Exception e) {
				}
				if (player != null) {
					int id = -1;
					int game_id = 0;
					String name = null;
					String label = null;
					int level = 0;
					int hp = -1;
					int hp_max = -1;
					int attack = -1;
					int deffence = -1;
					int dex = -1;
					int x = -1;
					int y = -1;
					int direction = -1;
					String imageName = null;
					try {
						id = player.getInt("id");
					} catch (Exception e) {
					}
					try {
						game_id = player.getInt("game_id");
					} catch (Exception e) {
					}
					try {
						level = player.getInt("level");
					} catch (Exception e) {
					}
					try {
						name = player.getString("name");
					} catch (Exception e) {
					}
					try {
						label = player.getString("label");
						// Any '/' in the label becomes '_'.
						label = label.replace('/', '_');
					} catch (Exception e) {
					}
					try {
						hp = player.getInt("hp");
					} catch (Exception e) {
					}
					try {
						hp_max = player.getInt("hp_max");
					} catch (Exception e) {
					}
					try {
						attack = player.getInt("attack");
					} catch (Exception e) {
					}
					try {
						deffence = player.getInt("def");
					} catch (Exception e) {
					}
					try {
						dex = player.getInt("dex");
					} catch (Exception e) {
					}
					try {
						x = player.getInt("x");
					} catch (Exception e) {
					}
					try {
						y = player.getInt("y");
					} catch (Exception e) {
					}
					try {
						direction = player.getInt("direction");
					} catch (Exception e) {
					}
					try {
						imageName = player.getString("image");
					} catch (Exception e) {
					}

					int playerIndex = -1;
					if (id == mPlayerList[0].ID) {
						playerIndex = 0;
					}
					if (id == mPlayerList[1].ID) {
						playerIndex = 1;
					}
					if (playerIndex >= 0) {

						mPlayerList[playerIndex].GameID = game_id;
						try {
							mPlayerList[playerIndex].Name = new String(name);
						} catch (Exception e) {
						}
						mPlayerList[playerIndex].Label = new String(label);
						mPlayerList[playerIndex].Level = level;
						mPlayerList[playerIndex].HP = hp;
						mPlayerList[playerIndex].HPMax = hp_max;
						mPlayerList[playerIndex].Attack = attack;
						mPlayerList[playerIndex].Deffence = deffence;
						mPlayerList[playerIndex].Dex = dex;
						mPlayerList[playerIndex].X = x;
						mPlayerList[playerIndex].Y = y;
						mPlayerList[playerIndex].Direction = direction;
						mPlayerList[playerIndex].ImageName = new String(imageName);

						// Registers the sheet as "chr_img_<slot>" and the extras as
						// "chr_img_<slot>_2" to "_4". These keys must match what loadResource
						// builds.
						mServerResourcePath.put("chr_img_" + playerIndex, "http://game-server.example/resources/img/chr/" + imageName + ".png");
						for (int gg = 0; gg < 3; gg++) {
							mServerResourcePath.put("chr_img_" + playerIndex + "_" + (gg + 2), "http://game-server.example/resources/img/chr/" + imageName + "_" + (gg + 2) + ".png");
						}
					}
				}
			}
		}

		mRandamObjectSync = false;

		JSONArray objList = null;
		try {
			objList = jsonParser.getJSONArray("object");
		} catch (Exception e) {
		}

		mFieldObjectMap = new int[mFieldCellCols * mFieldCellRows];

		if (objList != null) {
			ArrayList<FieldObject> foList = new ArrayList<FieldObject>();
			for (int i = 0; i < objList.length(); i++) {
				JSONObject obj = null;
				try {
					obj = (JSONObject) objList.get(i);
				} catch (Exception e) {
				}
				if (obj != null) {
					int type = -1;
					int id = 0;
					int x = -1;
					int y = -1;
					int direction = 0;
					try {
						type = obj.getInt("type");
					} catch (Exception e) {
					}

					// Entries without a positive type are skipped entirely.
					if (type <= 0){
						continue;
					}

					try {
						id = obj.getInt("id");
					} catch (Exception e) {
					}
					try {
						x = obj.getInt("x");
					} catch (Exception e) {
					}
					try {
						y = obj.getInt("y");
					} catch (Exception e) {
					}
					try {
						direction = obj.getInt("direction");
					} catch (Exception e) {
					}
					// clients receive the randomly placed objects (type 3 and below) through sync
					if (mIsServer || type > 3) {
						// For a client, types 3 and below are not added and their map cells stay 0
						// until the first sync adds them.
						FieldObject fo = new FieldObject(this);
						fo.ID = id;
						fo.Type = type;
						fo.X = x;
						fo.Y = y;
						fo.Direction = direction;

						foList.add(fo);
						// Coordinates are used as given, as a row-major index cols*y + x.
						mFieldObjectMap[mFieldCellCols * y + x] = type;
					}
				}
			}
			FieldObject[] fos = new FieldObject[foList.size()];
			for (int i = 0; i < fos.length; i++) {
				fos[i] = foList.get(i);
			}
			mFieldObjectList = fos;

			// Only the server's Server object receives the object list; it then produces object
			// state for sync.
			if (mIsServer) {
				mServer.setFieldObjectList(mFieldObjectList);
			}

			// Jump points are read only when the JSON also has an "object" array. Entries with a
			// negative coordinate are dropped, and only the server uses the result.
			JSONArray jumpList = null;
			try {
				jumpList = jsonParser.getJSONArray("jump");
			} catch (Exception e) {
			}
			if (jumpList != null) {
				ArrayList<Point> jumpPointist = new ArrayList<Point>();
				for (int i = 0; i < jumpList.length(); i++) {
					JSONObject obj = null;
					try {
						obj = (JSONObject) jumpList.get(i);
					} catch (Exception e) {
					}
					if (obj != null) {
						int x = -1;
						int y = -1;
						try {
							x = obj.getInt("x");
						} catch (Exception e) {
						}
						try {
							y = obj.getInt("y");
						} catch (Exception e) {
						}
						if (x < 0 || y < 0) {
							continue;
						}
						jumpPointist.add(new Point(x, y));
					}
				}

				if (jumpPointist.size() > 0) {
					if (mIsServer) {
						Point[] list = new Point[jumpPointist.size()];
						jumpPointist.toArray(list);
						mServer.setJumpList(list);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Starts the game-loop thread. mConnectDone is forced true here, so CREATING can advance as
	 * soon as resources are loaded, even if a handshake is still running.
	 */
	public void boot() {
		mGameMainThread = new Thread(this);
		mExitSwitch = false;
		mGameMainThread.start();
		resvingFlag = false;
		mConnectDone = true;
	}

	private Thread mGameMainThread;

	/**
	 * Fixed-rate loop: each pass calls process() and then sleeps span - (now - prevMS), clamped to
	 * 5..span. Example with span 30: a previous tick that started 10 ms earlier gives a 20 ms
	 * wait, and one that started 40 ms earlier gives -10, raised to 5. The first pass has prevMS 0
	 * and does not sleep.
	 */
	public void run() {
		long prevMS = 0;
		while (!mExitSwitch) {
			long now = SystemClock.elapsedRealtime();
			mProcessMS = now;
			process();
			if (mExitSwitch == false && prevMS > 0) {
				int wait = mProcessSpan - (int) (now - prevMS);
				if (wait < 5) {
					wait = 5;
				}
				if (wait > mProcessSpan) {
					wait = mProcessSpan;
				}
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
			}
			prevMS = now;
			// The loop also ends on its own when the activity instance is gone or has set Exit.
			if (MainActivity.instance == null || MainActivity.instance.Exit) {
				mExitSwitch = true;
			}
		}
	}

	public int getGameTimeMS() {
		return mGameTimeMS;
	}

	public Player getPlayer(int n) {
		return mPlayerList[n];
	}

	public String getDebugInfo(int n) {
		return mDebugInfoList[n];
	}

	/**
	 * One tick of the state machine, called only from run(). After the switch it refreshes the
	 * field view and increments mProcessCount, unless shutdown has started.
	 */
	private void process() {

		switch (mAppStatus) {
		case APPSTATE_CREATING:
			if (mResourceLoaded && mConnectDone) {
				mAppStatus = APPSTATE_INIT_DONE;
			}
			break;
		case APPSTATE_OPEN:
			if (!mVSCPU) {
				mAppStatus = APPSTATE_INIT_DONE;
			}
			break;
		// Runs once: it starts the server and clears both players' X to -1 until a sync supplies
		// real positions.
		case APPSTATE_INIT_DONE:
			if (mIsServer) {
				mServer.start();
			}
			mSyncCount = 0;
			mPlayerList[0].X = -1;
			mPlayerList[1].X = -1;
			mAppStatus = APPSTATE_WAIT_SYNC;
			break;
		// Syncs on phase 2 ticks while waiting. CPU mode and clients advance after one sync has
		// been applied; a networked server also needs at least one datagram from the client.
		case APPSTATE_WAIT_SYNC:
			if ((mProcessCount % 3) == 2) {
				sync();
			}
			if (mVSCPU) {
				if (mSyncCount > 0) {
					mAppStatus = APPSTATE_GAME_NORMAL;
				}
			} else {
				if (mIsServer) {
					if (mClientDataRecvCount > 0) {
						if (mSyncCount > 0) {
							mAppStatus = APPSTATE_GAME_NORMAL;
						}
					}
				} else {
					if (mSyncCount > 0) {
						mAppStatus = APPSTATE_GAME_NORMAL;
					}
				}
			}
			break;
		case APPSTATE_GAME_NORMAL:
			gameProcess();
			break;
		// The game keeps running during the result phase and switches to GAME_END once 2000 ms
		// have passed since the result.
		case APPSTATE_GAME_RESULT:
			gameProcess();
			long t = SystemClock.elapsedRealtime();
			if (t - mGameResultMS > 2000) {
				mAppStatus = APPSTATE_GAME_END;
			}
			break;

		}

		if (mExitSwitch == false) {
			mFieldView.update();
			mProcessCount++;
		}
	}

	/**
	 * Server.process runs on phase 1 and sync on phase 2, so the state is computed one tick before
	 * it is serialised. Example: count 4 processes and count 5 syncs. Player animation runs every
	 * tick.
	 */
	private void gameProcess() {

		if (mIsServer == true && (mProcessCount % 3) == 1) {
			mServer.process();
		}

		if ((mProcessCount % 3) == 2) {
			sync();
		}

		for (int i = 0; i < mPlayerList.length; i++) {
			mPlayerList[i].process();
		}

		if (mVSCPU) {
			CPUPlayerProcess();
		}
	}

	/**
	 * Paints one frame on the given canvas. First come the local player's walkable neighbours and,
	 * on a cannon, its target cells; then, once play has begun, objects, players, bullets, skill
	 * shots and damage numbers. The bullet-through-skill-shot section holds this object's lock,
	 * the same monitor as sync and onGetSyncData, so those lists are not cleared mid-frame.
	 */
	public void drawGame(Canvas cv) {

		if (mExitSwitch) {
			return;
		}

		if (cv == null) {
			return;
		}

		int i;

		// Highlights are shown only while the local player can act. Each neighbour is
		// bounds-checked before its walkability is read.
		if (mPlayerList[0].canAction()) {

			if ((mPlayerList[0].X > 0) && mMoveMap[mPlayerList[0].X - 1 + (mPlayerList[0].Y * mFieldCellCols)] == 1) {
				cv.drawRect((mPlayerList[0].X - 1) * mFieldCellWidth, (mPlayerList[0].Y) * mFieldCellHeight, (mPlayerList[0].X - 1) * mFieldCellWidth + mFieldCellWidth,
						(mPlayerList[0].Y) * mFieldCellHeight + mFieldCellHeight, mMoveCellPaint);
			}
			if ((mPlayerList[0].X < (mFieldCellCols - 1)) && mMoveMap[mPlayerList[0].X + 1 + (mPlayerList[0].Y * mFieldCellCols)] == 1) {
				cv.drawRect((mPlayerList[0].X + 1) * mFieldCellWidth, mPlayerList[0].Y * mFieldCellHeight, (mPlayerList[0].X + 1) * mFieldCellWidth + mFieldCellWidth,
						mPlayerList[0].Y * mFieldCellHeight + mFieldCellHeight, mMoveCellPaint);
			}
			if ((mPlayerList[0].Y > 0) && mMoveMap[mPlayerList[0].X + ((mPlayerList[0].Y - 1) * mFieldCellCols)] == 1) {
				cv.drawRect(mPlayerList[0].X * mFieldCellWidth, (mPlayerList[0].Y - 1) * mFieldCellHeight, mPlayerList[0].X * mFieldCellWidth + mFieldCellWidth,
						(mPlayerList[0].Y - 1) * mFieldCellHeight + mFieldCellHeight, mMoveCellPaint);
			}
			if ((mPlayerList[0].Y < (mFieldCellRows - 1)) && mMoveMap[mPlayerList[0].X + ((mPlayerList[0].Y + 1) * mFieldCellCols)] == 1) {
				cv.drawRect(mPlayerList[0].X * mFieldCellWidth, (mPlayerList[0].Y + 1) * mFieldCellHeight, mPlayerList[0].X * mFieldCellWidth + mFieldCellWidth,
						(mPlayerList[0].Y + 1) * mFieldCellHeight + mFieldCellHeight, mMoveCellPaint);
			}

			// standing on a cannon: show its target cells
			if (mFieldObjectMap[mPlayerList[0].X + mPlayerList[0].Y * mFieldCellCols] == 6) {

				// Cells whose EffectMap value is 2 are the cannon's targets; fieldTouch uses the
				// same value to allow a fire command.
				int[] cmap = null;
				FieldObject cannon = getCannon(mPlayerList[0].X, mPlayerList[0].Y);
				if (cannon != null) {
					cmap = cannon.EffectMap;
				}

				if (cmap != null) {
					for (int a = 0; a < (mFieldCellRows); a++) {
						for (int b = 0; b < (mFieldCellCols); b++) {
							if (cmap[b + a * mFieldCellCols] == 2) {

								// mProcessCount/14 flips parity every 14 ticks, about 420 ms at a
								// 30 ms tick, alternating the two target paints so the cells
								// blink.
								if ((mProcessCount / 14) % 2 == 0) {
									cv.drawRect(mFieldCellWidth * b, mFieldCellHeight * a, mFieldCellWidth * b + mFieldCellWidth, mFieldCellHeight * a +
											mFieldCellHeight, mShootCellPaint);
								} else {
									cv.drawRect(mFieldCellWidth * b, mFieldCellHeight * a, mFieldCellWidth * b + mFieldCellWidth, mFieldCellHeight * a +
											mFieldCellHeight, mShootCellDPaint);
								}
							}
						}
					}
				}

			}
		}

		if (mAppStatus >= APPSTATE_GAME_NORMAL) {

			for (i = 0; i < mFieldObjectList.length; i++) {
				mFieldObjectList[i].draw(cv);
			}

			for (i = 0; i < mPlayerList.length; i++) {
				mPlayerList[i].draw(cv);
			}

			synchronized (this) {
			for (i = 0; i < mBulletList.size(); i++) {
				Bullet b = mBulletList.get(i);
				switch (b.Status) {
				case 0:
					// Bullet X and Y are fractional cell coordinates interpolated in
					// onGetSyncData, so a bullet is drawn between cells while in flight.
					cv.drawBitmap(mBulletImage, (b.X * mFieldCellWidth), (b.Y * mFieldCellHeight), null);
					break;
				case 1:
					cv.drawBitmap(mExplosionImage, (b.X * mFieldCellWidth), (b.Y * mFieldCellHeight), null);
					break;
				}
			}

			for (i = 0; i < mFieldObjectList.length; i++) {
				mFieldObjectList[i].drawExtra(cv);
			}

			// Only statuses 0 and 1 are drawn, using the matching paint from mSkillShotPaintList.
			// The beam covers every cell from the start to the end, inclusive, along the one axis
			// that differs.
			for (i = 0; i < mSkillShotList.size(); i++) {
				SkillShot s = mSkillShotList.get(i);

				Log.d(null, "skill:" + i + "/" + s.Status);

				switch (s.Status) {
				case 0:
				case 1:
					if (s.FromX < s.ToX) {
						for (int j = s.FromX; j <= s.ToX; j++) {
							{
								// The rotation is applied about the cell centre before the
								// translation to the cell: 0 for rightward, -180 for leftward,
								// -270 for downward and -90 for upward beams.
								Matrix m = new Matrix();
								m.postTranslate(mFieldCellWidth * j, s.FromY * mFieldCellHeight);
								m.preRotate(0, getFieldCellWidth() / 2, getFieldCellHeight() / 2);
								cv.setMatrix(m);
							}
							cv.drawBitmap(mSkillShotImageList[0], 0, 0, mSkillShotPaintList[s.Status]);
							// The matrix is reset after each cell so later drawing is not
							// transformed.
							cv.setMatrix(null);
						}
					}
					if (s.FromX > s.ToX) {
						for (int j = s.ToX; j <= s.FromX; j++) {
							{
								Matrix m = new Matrix();
								m.postTranslate(mFieldCellWidth * j, s.FromY * mFieldCellHeight);
								m.preRotate(-180, getFieldCellWidth() / 2, getFieldCellHeight() / 2);
								cv.setMatrix(m);
							}
							cv.drawBitmap(mSkillShotImageList[0], 0, 0, mSkillShotPaintList[s.Status]);
							cv.setMatrix(null);
						}
					}
					if (s.FromY < s.ToY) {
						for (int j = s.FromY; j <= s.ToY; j++) {
							{
								Matrix m = new Matrix();
								m.postTranslate(s.FromX * mFieldCellWidth, mFieldCellHeight * j);
								m.preRotate(-270, getFieldCellWidth() / 2, getFieldCellHeight() / 2);
								cv.setMatrix(m);
							}
							cv.drawBitmap(mSkillShotImageList[0], 0, 0, mSkillShotPaintList[s.Status]);
							cv.setMatrix(null);
						}
					}
					if (s.FromY > s.ToY) {
						for (int j = s.ToY; j <= s.FromY; j++) {
							{
								Matrix m = new Matrix();
								m.postTranslate(s.FromX * mFieldCellWidth, mFieldCellHeight * j);
								m.preRotate(-90, getFieldCellWidth() / 2, getFieldCellHeight() / 2);
								cv.setMatrix(m);
							}
							cv.drawBitmap(mSkillShotImageList[0], 0, 0, mSkillShotPaintList[s.Status]);
							cv.setMatrix(null);
						}
					}
					break;
				}
			}

			}

			// The damage or heal number is drawn near the player cell's top-left corner. A
			// negative DHP is printed as its absolute value in the minus paint; for example, -12
			// shows "12".
			for (i = 0; i < mPlayerList.length; i++) {
				if (mPlayerList[i].DHP < 0) {
					cv.drawText(String.valueOf(-mPlayerList[i].DHP), (int) (mPlayerList[i].X * mFieldCellWidth - mFieldCellWidth * 0.05),
							(int) (mPlayerList[i].Y * mFieldCellHeight + mFieldCellWidth * 0.02), mDHPMinusPaint);
				}
				if (mPlayerList[i].DHP > 0) {
					cv.drawText(String.valueOf(mPlayerList[i].DHP), (int) (mPlayerList[i].X * mFieldCellWidth - mFieldCellWidth * 0.05),
							(int) (mPlayerList[i].Y * mFieldCellHeight + mFieldCellWidth * 0.02), mDHPPlusPaint);
				}
			}

			mStatusView.update();
		}
	}

	/**
	 * Once the result phase is 500 ms old, it dims the screen and draws the result text centred.
	 * The text colour cycles through 16 steps of 100 ms each. Example: col 5 gives alpha 130, R
	 * 60, G 235, B 168, and col 15 gives alpha 250 at most.
	 */
	public void drawResult(Canvas cv) {
		if ((mAppStatus == APPSTATE_GAME_RESULT || mAppStatus == APPSTATE_GAME_END) && SystemClock.elapsedRealtime() - mGameResultMS >= 500) {
			cv.drawARGB(144, 0, 0, 0);
			if (mResultMessage != null) {
				int col = (int) (SystemClock.elapsedRealtime() / 100) % 0x10;
				int clA = 0x46 + col * 12;
				int clR = col * 12;
				int clG = 0xff - col * 4;
				int clB = 0x80 + col * 8;
				mResultMessagePaint.setARGB(clA, clR, clG, clB);
				cv.drawText(mResultMessage, mContentsWidth / 2, mContentsHeight / 2, mResultMessagePaint);
			}
		}
	}

	/**
	 * In GAME_END any touch asks the activity to quit; the touch is still passed on to fieldTouch
	 * if the local player can act.
	 */
	public void onCellTouch(int x, int y) {

		if (mAppStatus == APPSTATE_CLOSED) {
			return;
		}

		if (mAppStatus == APPSTATE_GAME_END) {
			MainActivity.instance.quitGame();
		}

		if (mPlayerList[0].canAction()) {
			fieldTouch(x, y);
		}
	}

	/**
	 * Turns a tapped cell into one command for the local player, with later checks overriding
	 * earlier ones. Fire applies when the player stands on an object whose EffectMap marks the
	 * tapped cell with 2. Attack applies when the tapped cell holds the adjacent opponent.
	 * Otherwise the player moves one step toward the tap along the dominant axis. The server
	 * passes the command to its Server at once; a client queues it for the next sync.
	 */
	private void fieldTouch(int x, int y) {

		if (mAppStatus == APPSTATE_CLOSED) {
			return;
		}

		String command = null;

		if ((getCannon(mPlayerList[0].X, mPlayerList[0].Y) != null) && (getCannon(mPlayerList[0].X, mPlayerList[0].Y).EffectMap[mFieldCellCols * y + x]) == 2) {
			command = "command\n" + "fire:" + mPlayerList[0].ID + ":" + mPlayerList[0].X + ":" + mPlayerList[0].Y + ":" + x + ":" + y;
		}

		if (x == mPlayerList[1].X && y == mPlayerList[1].Y) {
			if (Math.abs(mPlayerList[0].X - mPlayerList[1].X) + Math.abs(mPlayerList[0].Y - mPlayerList[1].Y) == 1) {
				command = "command\n" + "attack:" + mPlayerList[0].ID + ":" + x + ":" + y;
			}
		}

		if (command == null) {

			// Horizontal wins ties (>=) and vertical needs a strict lead (>). Example: player
			// (3,3), tap (5,4): dx 2, dy 1 gives a move to (4,3) facing 0, if that cell is
			// walkable.
			int dx = x - mPlayerList[0].X;
			int dy = y - mPlayerList[0].Y;

			int mx = -1;
			int my = -1;
			int dir = -1;

			if (dx > 0 && mPlayerList[0].X < (mFieldCellCols - 1)) {
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (mMoveMap[(mPlayerList[0].X + 1) + (mPlayerList[0].Y * mFieldCellCols)] == 1) {
						mx = mPlayerList[0].X + 1;
						my = mPlayerList[0].Y;
						dir = 0;
					}
				}
			}
			if (dx < 0 && mPlayerList[0].X > 0) {
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (mMoveMap[(mPlayerList[0].X - 1) + (mPlayerList[0].Y * mFieldCellCols)] == 1) {
						mx = mPlayerList[0].X - 1;
						my = mPlayerList[0].Y;
						dir = 180;
					}
				}
			}
			if (dy > 0 && mPlayerList[0].Y < (mFieldCellRows - 1)) {
				if (Math.abs(dy) > Math.abs(dx)) {
					if (mMoveMap[(mPlayerList[0].X) + ((mPlayerList[0].Y + 1) * mFieldCellCols)] == 1) {
						mx = mPlayerList[0].X;
						my = mPlayerList[0].Y + 1;
						dir = 90;
					}
				}
			}
			if (dy < 0 && mPlayerList[0].Y > 0) {
				if (Math.abs(dy) > Math.abs(dx)) {
					if (mMoveMap[(mPlayerList[0].X) + ((mPlayerList[0].Y - 1) * mFieldCellCols)] == 1) {
						mx = mPlayerList[0].X;
						my = mPlayerList[0].Y - 1;
						dir = 270;
					}
				}
			}
			// Direction codes: 0 right, 90 down, 180 left, 270 up; a blocked or edge step sends
			// nothing.
			if (dir != -1) {

				command = "command\n" + "move:" + mPlayerList[0].ID + ":" + mx + ":" + my + ":" + dir;
			}
		}

		if (command != null) {
			if (mIsServer) {
				mServer.sendCommand(command);
			} else {
				mClientSendData = command;
			}
		}
	}

	/**
	 * Sends a skill command built from the player's cell and facing, and ends it with a trailing
	 * colon. It is dispatched like a touch command.
	 */
	public void onSkillButtonClick() {

		if (mGameStatus == APPSTATE_GAME_RESULT || mGameStatus == APPSTATE_GAME_END) {
			return;
		}

		if (mPlayerList[0].canAction()) {
			String command = "command\n" + "skill:" + mPlayerList[0].ID + ":" + mPlayerList[0].X + ":" + mPlayerList[0].Y + ":" + mPlayerList[0].Direction + ":";
			if (mIsServer) {
				mServer.sendCommand(command);
			} else {
				mClientSendData = command;
			}
		}
	}

	/**
	 * Sends "item:<id>:0"; the item index is always 0 here.
	 */
	public void onPotionButtonClick() {

		if (mGameStatus == APPSTATE_GAME_RESULT || mGameStatus == APPSTATE_GAME_END) {
			return;
		}

		if (mPlayerList[0].canAction()) {
			String command = "command\n" + "item:" + mPlayerList[0].ID + ":" + 0;
			if (mIsServer) {
				mServer.sendCommand(command);
			} else {
				mClientSendData = command;
			}
		}
	}

	/**
	 * Chooses one command per tick for the CPU opponent. It acts only when player 1's ID is -1 and
	 * that player can act. It sends through mServer with -1 as the player ID, then zeroes player
	 * 1's action points locally so it does not act again until a sync restores them.
	 */
	private void CPUPlayerProcess() {

		if (mPlayerList[1].ID != -1 || !mPlayerList[1].canAction()) {
			return;
		}

		String command = null;

		int dx = mPlayerList[0].X - mPlayerList[1].X;
		int dy = mPlayerList[0].Y - mPlayerList[1].Y;

		// Skill applies when the two players share a row or column at distance 2 or 3 and player 1
		// already faces the player. Example: CPU at (5,2), player at (2,2) gives dx -3, dy 0, so
		// it uses the skill if Direction is 180.
		if (dx * dy == 0 && Math.abs(dx) + Math.abs(dy) > 1 && Math.abs(dx) + Math.abs(dy) < 4 && mPlayerList[1].canSkill()) {
			if (dx < 0) {
				if (mPlayerList[1].Direction == 180) {
					command = "command\n" + "skill:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y) + ":" +
							String.valueOf(mPlayerList[1].Direction) + ":";
				}
			}
			if (dx > 0) {
				if (mPlayerList[1].Direction == 0) {
					command = "command\n" + "skill:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y) + ":" +
							String.valueOf(mPlayerList[1].Direction) + ":";
				}
			}
			if (dy < 0) {
				if (mPlayerList[1].Direction == 270) {
					command = "command\n" + "skill:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y) + ":" +
							String.valueOf(mPlayerList[1].Direction) + ":";
				}
			}
			if (dy > 0) {
				if (mPlayerList[1].Direction == 90) {
					command = "command\n" + "skill:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y) + ":" +
							String.valueOf(mPlayerList[1].Direction) + ":";
				}
			}
		}

		// A potion is used when HP is below half; for example, HP 40 of 100 gives 80 < 100.
		if (command == null && mPlayerList[1].HP * 2 < mPlayerList[1].HPMax) {
			if (mPlayerList[1].Potion > 0) {
				command = "command\n" + "item:" + -1 + ":" + 0;
			}
		}

		// Adjacent means Manhattan distance 1; the target cell is the neighbour in the player's
		// direction.
		if (command == null && Math.abs(dx) + Math.abs(dy) == 1) {
			if (dx < 0) {
				command = "command\n" + "attack:" + -1 + ":" + String.valueOf(mPlayerList[1].X - 1) + ":" + String.valueOf(mPlayerList[1].Y);
			}
			if (dx > 0) {
				command = "command\n" + "attack:" + -1 + ":" + String.valueOf(mPlayerList[1].X + 1) + ":" + String.valueOf(mPlayerList[1].Y);
			}
			if (dy < 0) {
				command = "command\n" + "attack:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf((mPlayerList[1].Y - 1));
			}
			if (dy > 0) {
				command = "command\n" + "attack:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf((mPlayerList[1].Y + 1));
			}
		}

		if (command == null) {

			// head for an unopened box nearby
			for (int i = 0; i < mFieldObjectList.length; i++) {
				// Goes for the first unopened box (type 5, status 0) within Manhattan distance 2.
				// Later checks override earlier ones, so a box at pdx -1, pdy 1 gives a downward
				// move.
				FieldObject obj = mFieldObjectList[i];
				if (obj.Type == 5) {
					if (obj.Status == 0) {
						int pdx = obj.X - mPlayerList[1].X;
						int pdy = obj.Y - mPlayerList[1].Y;
						if (Math.abs(pdx) + Math.abs(pdy) < 3) {
							if (pdx < 0) {
								command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X - 1) + ":" + String.valueOf(mPlayerList[1].Y) + ":180";
							}
							if (pdx > 0) {
								command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X + 1) + ":" + String.valueOf(mPlayerList[1].Y) + ":0";
							}
							if (pdy < 0) {
								command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y - 1) + ":270";
							}
							if (pdy > 0) {
								command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y + 1) + ":90";
							}
							break;
						}
					}
				}
			}
		}

		// Otherwise it steps toward the player along the longer axis; ties go vertical. A step is
		// not checked against mMoveMap here.
		if (command == null) {
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0) {
					command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X - 1) + ":" + String.valueOf(mPlayerList[1].Y) + ":180";
				}
				if (dx > 0) {
					command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X + 1) + ":" + String.valueOf(mPlayerList[1].Y) + ":0";
				}
			} else {
				if (dy < 0) {
					command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y - 1) + ":270";
				}
				if (dy > 0) {
					command = "command\n" + "move:" + -1 + ":" + String.valueOf(mPlayerList[1].X) + ":" + String.valueOf(mPlayerList[1].Y + 1) + ":90";
				}
			}
		}

		if (command != null) {
			mServer.sendCommand(command);
			mPlayerList[1].ActionPoint = 0;
		}
	}

	public ArrayList<MessageItem> getMessageList() {
		return mMessageList;
	}

	public boolean isServer() {
		return mIsServer;
	}

	/**
	 * Runs on phase 2 ticks. The server serialises Server state, sends it to the client unless in
	 * CPU mode, and applies the same text locally, so both sides apply identical data. A client
	 * suspended by connectingFlag sends nothing. Otherwise it sends its queued command, clearing
	 * it, or the keep-alive.
	 */
	private synchronized void sync() {

		if (mExitSwitch) {
			return;
		}

		if (!mIsServer && connectingFlag) {
			return;
		}

		if (mIsServer) {
			String syncData = mServer.sync();

			if (!mVSCPU) {
				sendData(syncData);
			}

			onGetSyncData(syncData);
		} else {
			if (mClientSendData == null) {
				sendData(SEND_STR);
			} else {
				sendData(new String(mClientSendData));
				mClientSendData = null;
			}
		}
	}

	public synchronized void onGetSyncData(String data) {
		if (mGameStatus == APPSTATE_GAME_END) {
			return;
		}

		if (data == null) {
			return;
		}

		String[] lines = data.split("\n");
		if (lines.length < 4) {
			return;
		}

		int ms = -1;
		int gameStatus = 0;
		int winnerID = 0;

		if (lines[1] != null) {
			String[] params = lines[1].split("/");
			if (params.length < 4) {
				return;
			}

			try {
				ms = Integer.parseInt(params[1]);
			} catch (Exception e) {
			}
			try {
				gameStatus = Integer.parseInt(params[2]);
			} catch (Exception e) {
			}
			try {
				winnerID = Integer.parseInt(params[3]);
			} catch (Exception e) {
			}
		}

		if (ms >= 0) {
			mGameMS = ms;
		}

		// A result is taken only from GAME_NORMAL with game status 1. Winner 0 is a draw and
		// otherwise matches one player's ID. onResult gets 1 win, 2 loss, 3 draw; when mGameMS has
		// reached 120000 the time-up wording is chosen.
		if (mAppStatus == APPSTATE_GAME_NORMAL) {
			if (gameStatus == 1) {
				mAppStatus = APPSTATE_GAME_RESULT;
				mGameResultMS = SystemClock.elapsedRealtime();
				mWinnerID = winnerID;

				if (winnerID == 0) {
					if (mGameMS >= mGameTimeMS) {
						mResultMessage = mActivity.getString(R.string.result_message_timeup_draw);
					} else {
						mResultMessage = mActivity.getString(R.string.result_message_draw);
					}
					MainActivity.instance.onResult(3);
				}
				if (winnerID == mPlayerList[0].ID) {
					if (mGameMS >= mGameTimeMS) {
						mResultMessage = mActivity.getString(R.string.result_message_timeout_win);
					} else {
						mResultMessage = mActivity.getString(R.string.result_message_win);
					}
					mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
					MainActivity.instance.onResult(1);
				}
				if (winnerID == mPlayerList[1].ID) {
					if (mGameMS >= mGameTimeMS) {
						mResultMessage = mActivity.getString(R.string.result_message_timeout_lose);
					} else {
						mResultMessage = mActivity.getString(R.string.result_message_lose);
					}
					mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
					MainActivity.instance.onResult(2);
				}
			}
		}

		int i;
		int j;
		// Player fields by index: 0 id, 1 hp, 2 hpMax, 6 x, 7 y, 8 direction, 9 action points, 10
		// skill points, 11 status, 12 dhp, 13 potions, 14 attackMS, 15 attackedMS. Fields 3-5 are
		// not read, and missing ones default to -1 or 0.
		String[] playerData = lines[2].split("\t");
		for (i = 0; i < playerData.length; i++) {
			if (playerData[i] != null) {
				String[] params = playerData[i].split("/");
				int id = -1;
				try {
					id = Integer.parseInt(params[0]);
				} catch (Exception e) {
				}
				for (j = 0; j < mPlayerList.length; j++) {
					if (mPlayerList[j].ID == id) {
						int hp = -1;
						try {
							hp = Integer.parseInt(params[1]);
						} catch (Exception e) {
						}

						int hpMax = -1;
						try {
							hpMax = Integer.parseInt(params[2]);
						} catch (Exception e) {
						}

						int x = -1;
						try {
							x = Integer.parseInt(params[6]);
						} catch (Exception e) {
						}
						int y = -1;
						try {
							y = Integer.parseInt(params[7]);
						} catch (Exception e) {
						}
						int direction = -1;
						try {
							direction = Integer.parseInt(params[8]);
						} catch (Exception e) {
						}
						int ap = -1;
						try {
							ap = Integer.parseInt(params[9]);
						} catch (Exception e) {
						}
						int sp = -1;
						try {
							sp = Integer.parseInt(params[10]);
						} catch (Exception e) {
						}
						int status = -1;
						try {
							status = Integer.parseInt(params[11]);
						} catch (Exception e) {
						}
						int dhp = 0;
						try {
							dhp = Integer.parseInt(params[12]);
						} catch (Exception e) {
						}
						int potion = 0;
						try {
							potion = Integer.parseInt(params[13]);
						} catch (Exception e) {
						}

						int attackMS = 0;
						try {
							attackMS = Integer.parseInt(params[14]);
						} catch (Exception e) {
						}
						int attackedMS = 0;
						try {
							attackedMS = Integer.parseInt(params[15]);
						} catch (Exception e) {
						}

						// Move sounds wait until more than two syncs have been applied, so the
						// jump from the -1 placeholder to the start cell is silent. Sound 1 is for
						// the local player and 2 for the opponent.
						if (mSyncCount > 2) {
							if (mPlayerList[j].X != x || mPlayerList[j].Y != y) {
								if (j == 0)
									MainActivity.instance.playSE(1);
								if (j == 1)
									MainActivity.instance.playSE(2);
							}
						}

						mPlayerList[j].HP = hp;
						mPlayerList[j].HPMax = hpMax;
						mPlayerList[j].X = x;
						mPlayerList[j].Y = y;
						mPlayerList[j].Direction = direction;
						mPlayerList[j].ActionPoint = ap;
						mPlayerList[j].SkillPoint = sp;
						mPlayerList[j].Status = status;
						// The hit sound plays only when DHP goes from 0 to negative, not on every
						// sync that repeats the same damage.
						if (mPlayerList[j].DHP == 0 && dhp < 0) {
							MainActivity.instance.playSE(3);
						}
						mPlayerList[j].DHP = dhp;
						mPlayerList[j].Potion = potion;

						mPlayerList[j].AttackMS = attackMS;
						mPlayerList[j].AttackedMS = attackedMS;

					}
				}
			}
		}

		FieldObject fo = null;
		FieldObject[] fieldObjectList;

		// Object fields: id, type, x, y, direction, status. Known IDs are updated in place; a
		// status change plays a sound for each transition: bomb 1 to 2, cannon 0 to 1, circle 0 to
		// 1, pitfall 0 to 1.
		String[] objectData = (lines[3].trim()).split("\t");
		for (i = 0; i < objectData.length; i++) {
			String[] params = objectData[i].split("/");
			int id = -1;
			try {
				id = Integer.parseInt(params[0]);
			} catch (Exception e) {
			}
			int type = -1;
			try {
				type = Integer.parseInt(params[1]);
			} catch (Exception e) {
			}
			int x = 0;
			try {
				x = Integer.parseInt(params[2]);
			} catch (Exception e) {
			}
			int y = 0;
			try {
				y = Integer.parseInt(params[3]);
			} catch (Exception e) {
			}
			int direction = 0;
			try {
				direction = Integer.parseInt(params[4]);
			} catch (Exception e) {
			}
			int status = 0;
			try {
				status = Integer.parseInt(params[5]);
			} catch (Exception e) {
			}

			// on the first sync the client adds the server's randomly placed objects
			if (!mIsServer) {
				// Only an in-bounds object of type 3 or below with a valid ID is added, and only
				// during the first processed sync. The array grows by one per added object, and
				// the map cell gets its type.
				if (!mRandamObjectSync && id >= 0 && type <= 3
						&& x >= 0 && x < mFieldCellCols && y >= 0 && y < mFieldCellRows) {
					fo = new FieldObject(this);
					fo.ID = id;
					fo.Type = type;
					fo.X = x;
					fo.Y = y;
					fo.Direction = direction;

					fieldObjectList = new FieldObject[mFieldObjectList.length + 1];
					for (j = 0; j < mFieldObjectList.length; j++) {
						fieldObjectList[j] = mFieldObjectList[j];
					}
					fieldObjectList[fieldObjectList.length - 1] = fo;
					mFieldObjectList = fieldObjectList;
					mFieldObjectMap[mFieldCellCols * y + x] = type;
				}
			}

			for (j = 0; j < mFieldObjectList.length; j++) {
				if (mFieldObjectList[j].ID == id) {
					mFieldObjectList[j].X = x;
					mFieldObjectList[j].Y = y;
					mFieldObjectList[j].Direction = direction;
					if (mFieldObjectList[j].Type == 2 && mFieldObjectList[j].Status == 1 && status == 2) {
						mActivity.playSE(4);
					}
					if (mFieldObjectList[j].Type == 6 && mFieldObjectList[j].Status == 0 && status == 1) {
						mActivity.playSE(6);
					}
					if (mFieldObjectList[j].Type == 4 && mFieldObjectList[j].Status == 0 && status == 1) {
						mActivity.playSE(8);
					}
					if (mFieldObjectList[j].Type == 3 && mFieldObjectList[j].Status == 0 && status == 1) {
						mActivity.playSE(7);
					}
					mFieldObjectList[j].Status = status;
				}
			}
		}

		if (mRandamObjectSync == false) {
			mRandamObjectSync = true;
		}

		// Bullets are rebuilt on every sync from start x/y, end x/y, percent travelled and status,
		// with an optional id. Records of 4 characters or fewer, or with fewer than 6 fields, are
		// skipped.
		mBulletList.clear();
		if (lines.length > 4 && lines[4] != null) {
			if (lines[4].length() > 4) {
				String[] bulletDataList = lines[4].trim().split("\t");
				for (i = 0; i < bulletDataList.length; i++) {
					if (bulletDataList[i] == null) {
						continue;
					}
					if (bulletDataList[i].length() <= 4) {
						continue;
					}

					String[] bulletData = bulletDataList[i].split("/");
					if (bulletData.length < 6) {
						continue;
					}

					Bullet b = new Bullet();

					int sx = Integer.parseInt(bulletData[0]);
					int sy = Integer.parseInt(bulletData[1]);
					int ex = Integer.parseInt(bulletData[2]);
					int ey = Integer.parseInt(bulletData[3]);
					int r = Integer.parseInt(bulletData[4]);
					// r is the travelled percentage from start to end
					if (r < 100) {
						// Example: start (2,3), end (6,3), r 25 gives X = 2 + 4*0.25 = 3.0 and Y =
						// 3; r of 100 or more places the bullet on its end cell.
						float dx = (float) ((ex - sx) * (r / 100.0));
						float dy = (float) ((ey - sy) * (r / 100.0));
						b.X = sx + dx;
						b.Y = sy + dy;
					} else {
						b.X = ex;
						b.Y = ey;
					}
					int status = Integer.parseInt(bulletData[5]);
					// The explosion sound for a bullet plays only once per bullet ID: the ID is
					// remembered in mSE_Bullet, which keeps growing for the whole match.
					if (status > 0 && bulletData.length > 6) {
						boolean play = false;
						for (j = 0; j < mSE_Bullet.size(); j++) {
							if (mSE_Bullet.get(j).equals(Integer.parseInt(bulletData[6]))) {
								play = true;
							}
						}
						if(!play){
							mActivity.playSE(4);
							mSE_Bullet.add(new Integer(Integer.parseInt(bulletData[6])));
						}
					}
					b.Status = status;
					mBulletList.add(b);
				}
			}
		}

		// Skill shots are rebuilt each sync from id, from x/y, to x/y and status; a new id plays
		// sound 5 once and is remembered in mSkillSEList.
		mSkillShotList.clear();
		if (lines.length > 5 && lines[5] != null) {
			if (lines[5].length() > 4) {
				String[] skillDataList = lines[5].trim().split("\t");
				for (i = 0; i < skillDataList.length; i++) {
					if (skillDataList[i] == null) {
						continue;
					}
					String[] skillData = skillDataList[i].split("/");
					if (skillData == null) {
						continue;
					}
					if (skillData.length < 6) {
						continue;
					}
					int id = Integer.parseInt(skillData[0]);
					int fromX = Integer.parseInt(skillData[1]);
					int fromY = Integer.parseInt(skillData[2]);
					int toX = Integer.parseInt(skillData[3]);
					int toY = Integer.parseInt(skillData[4]);
					int status = Integer.parseInt(skillData[5]);

					boolean sePlay = true;
					for (j = 0; j < mSkillSEList.size(); j++) {
						if (mSkillSEList.get(j) == id) {
							sePlay = false;
						}
					}
					if (sePlay) {
						mSkillSEList.add(new Integer(id));
						MainActivity.instance.playSE(5);
					}

					SkillShot s = new SkillShot(id);
					s.FromX = fromX;
					s.FromY = fromY;
					s.ToX = toX;
					s.ToY = toY;
					s.Status = status;
					mSkillShotList.add(s);
				}
			}
		}

		// Messages are rebuilt each sync from type and player ID. Each text line starts with a
		// digit, "0" for the player's label and "1" for the event text. Types 1-4 are bomb,
		// circle, pitfall and potion; any other type is added with no text.
		mMessageList.clear();

		if (lines.length > 6 && lines[6] != null) {
			if (lines[6].length() > 3) {
				String[] messageDataList = lines[6].trim().split("\t");
				for (i = 0; i < messageDataList.length; i++) {
					if (messageDataList[i] == null) {
						continue;
					}
					if (messageDataList[i].length() <= 3) {
						continue;
					}
					String[] messageData = messageDataList[i].split("/");
					if (messageData.length < 2) {
						continue;
					}

					int type = Integer.parseInt(messageData[0]);
					int playerID = Integer.parseInt(messageData[1]);

					MessageItem m = new MessageItem();

					m.Type = type;
					m.PlayerID = playerID;

					String PlayerLabel = null;
					for (j = 0; j < mPlayerList.length; j++) {
						if (mPlayerList[j].ID == playerID) {
							PlayerLabel = mPlayerList[j].Label;
						}
					}

					switch (m.Type) {
					case 1:
						m.Message = new String[2];
						m.Message[0] = "0" + PlayerLabel;
						m.Message[1] = "1" + mActivity.getString(R.string.message_bomb_text);
						break;
					case 2:
						m.Message = new String[2];
						m.Message[0] = "0" + PlayerLabel;
						m.Message[1] = "1" + mActivity.getString(R.string.message_circle_text);
						break;
					case 3:
						m.Message = new String[2];
						m.Message[0] = "0" + PlayerLabel;
						m.Message[1] = "1" + mActivity.getString(R.string.message_pitfall_text);
						break;
					case 4:
						m.Message = new String[2];
						m.Message[0] = "0" + PlayerLabel;
						m.Message[1] = "1" + mActivity.getString(R.string.message_get_potion_text);
						break;
					}

					mMessageList.add(m);
				}
			}
		}

		// Effect maps are recomputed after positions and statuses change, so drawGame and
		// fieldTouch read current cannon targets.
		for (i = 0; i < mFieldObjectList.length; i++) {
			mFieldObjectList[i].setEffectMap();
		}

		mSyncCount++;
		if (mExitSwitch == false && (mSyncCount % 2) == 0) {
			mHander.post(new Runnable() {
				public void run() {
					MainActivity.instance.onSync();
				}
			});
		}
	}

	/**
	 * Does nothing until the UDP thread exists, which in CPU mode is never.
	 */
	public synchronized void sendData(String data) {

		if (mUDPResvThread != null) {
			mUDPResvThread.send(data);
		}
	}

	/**
	 * Requests the opponent's address record, or the local player's own record when myDataFlag is
	 * set, with a 200 ms read timeout. A reply starting with "ok" fills that player's global
	 * address and port, the local player's port, and the opponent's local address. A sixth field,
	 * if present, sets the local player's global address.
	 */
	private void GetIPData() {
		int i = 1;

		if (myDataFlag) {
			i = 0;
		}

		String uri = IP_DATA_URI + "?eid=" + String.valueOf(mPlayerList[i].ID)
				+ "&cid=" + String.valueOf(mPlayerList[0].ID);

		HttpURLConnection http = null;
		InputStream is = null;

		try {
			URL url = new URL(uri);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setReadTimeout(200);
			http.connect();
		} catch (Exception e) {
			return;
		}

		try {
			is = http.getInputStream();
		} catch (Exception e) {
		}

		if (is != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] body;
			int bytesRead;
			byte[] buffer = new byte[512];
			while (true) {
				bytesRead = -1;
				try {
					bytesRead = is.read(buffer);
				} catch (Exception e) {
				}
				if (!(bytesRead > 0)) {
					break;
				}

				try {
					bos.write(buffer, 0, bytesRead);
				} catch (Exception e) {
				}
			}

			if (bos.size() >= 1) {
				body = bos.toByteArray();
				// response: ok:<.../global ip>:<enemy port>:<own port>:<local ip ...>[:<.../own global ip>]
				String[] params = new String(body).split(":");

				// The global address is the part after the first "/" of field 1. The opponent's
				// local address is the first space-separated token of field 4.
				if (params[0].equals("ok")) {

					i = 1;

					if (myDataFlag) {
						i = 0;
						myDataFlag = false;
					}

					String[] temp = params[1].split("/");
					if (temp != null && temp.length >= 2) {
						mPlayerList[i].GlobalIP = temp[1];
						mPlayerList[i].Port = Integer.parseInt(params[2]);
						mPortNumList[i] = mPlayerList[i].Port;
						mPlayerList[0].Port = Integer.parseInt(params[3]);
						mPortNumList[0] = mPlayerList[0].Port;
						temp = params[4].split(" ");
						mPlayerList[1].LocalIP = temp[0];
						if (params.length >= 6) {
							temp = params[5].split("/");
							mPlayerList[0].GlobalIP = temp[1];
						}
					}
				}
				mGetIPDataCount++;
			}
		}
	}

	public int getGameMS() {
		return mGameMS;
	}

	public void setFieldView(FieldView view) {
		mFieldView = view;
	}

	/**
	 * Stops the match. Setting mExitSwitch ends every loop, and the CLOSED state blocks touches.
	 * It stops the UDP thread and waits at most 100 ms each for the game and connection threads.
	 * Then it recycles the downloaded character images; later uses of mServerResourceBitmap find
	 * it null.
	 */
	public void onDestroy() {

		mExitSwitch = true;
		mAppStatus = APPSTATE_CLOSED;

		if (mUDPResvThread != null) {
			mUDPResvThread.quit();
		}

		try {
			mGameMainThread.join(100);
		} catch (Exception e) {
		}

		if (mConnetionThread != null) {
			try {
				mConnetionThread.join(100);
			} catch (Exception e) {
			}
		}

		try {
			for (String key : mServerResourceBitmap.keySet()) {
				mServerResourceBitmap.get(key).recycle();
				mServerResourceBitmap.put(key, null);
			}
		} catch (Exception e) {
		}
		mServerResourceBitmap = null;
	}

	/**
	 * Asks the matchmaking host, on a new thread, to drop the local player's record, identified by
	 * ID and port. The port comes from the lookup, or from Player.Port while the slot is still -1.
	 * Only one chunk of the reply is read.
	 */
	public void ConnectDeletePlayer() {

		int port = mPortNumList[0];
		if (port < 0) {
			port = mPlayerList[0].Port;
		}

		String uri = DELETE_URI + "?cid=" + String.valueOf(mPlayerList[0].ID)
				+ "&port_num=" + String.valueOf(port);

		mPlayerList[0].DeleteURI = uri;

		Thread thread = new Thread(new Runnable() {
			public void run() {

				HttpURLConnection http = null;
				InputStream is = null;

				try {
					URL url = new URL(mPlayerList[0].DeleteURI);
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {
					return;
				}

				try {
					is = http.getInputStream();
				} catch (Exception e) {
				}

				if (is != null) {

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int bytesRead = -1;
					byte[] buffer = new byte[512];

					try {
						bytesRead = is.read(buffer);
					} catch (Exception e) {
					}
					try {
						bos.write(buffer, 0, bytesRead);
					} catch (Exception e) {
					}

					if (bos.size() < 1) {
						return;
					}

					try {
						bos.close();
					} catch (Exception e) {
					}
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		});

		thread.start();
	}

	/**
	 * Same request for the opponent's record; it is called when the local player wins by
	 * disconnect.
	 */
	private void ConnectDeleteEnemy() {

		int port = mPortNumList[1];
		if (port < 0) {
			port = mPlayerList[1].Port;
		}

		String uri = DELETE_URI + "?cid=" + String.valueOf(mPlayerList[1].ID)
				+ "&port_num=" + String.valueOf(port);

		mPlayerList[1].DeleteURI = uri;

		Thread thread = new Thread(new Runnable() {
			public void run() {

				HttpURLConnection http = null;
				InputStream is = null;

				try {
					URL url = new URL(mPlayerList[1].DeleteURI);
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(1000);
					http.connect();
				} catch (Exception e) {
					return;
				}

				try {
					is = http.getInputStream();
				} catch (Exception e) {
				}

				if (is != null) {

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int bytesRead = -1;
					byte[] buffer = new byte[512];

					try {
						bytesRead = is.read(buffer);
					} catch (Exception e) {
					}
					try {
						bos.write(buffer, 0, bytesRead);
					} catch (Exception e) {
					}
					try {
						bos.close();
					} catch (Exception e) {
					}
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		});

		thread.start();
	}

	/**
	 * Handles each datagram by prefix. "connect:" sets the connect flag. "open:" sets the open
	 * flag and stores the opponent's platform and app version when its ID matches. A first line
	 * starting "sync" is applied through onGetSyncData. On the server, "tt" and "command"
	 * datagrams count as client activity, and commands go straight to the local Server.
	 */
	@Override
	public void onUDPRecv(String data) {
		if (data == null) {
			return;
		}
		if (mExitSwitch) {
			return;
		}
		boolean goFlag = mActivity.Exit;
		resvingFlag = true;
		mResvCount++;
		mDebugInfoList[5] = data;
		if (data.startsWith("connect:")) {
			mEnemyConnectResved = true;
			mHandler.post(new Runnable() {
				public void run() {
					mActivity.addDebugInfo("connect!");
				}
			});
			String[] args = data.split(":");
			if (args != null && args.length >= 2) {
				String eid = args[1];
			}
		}
		if (data.startsWith("open:")) {
			String[] args = data.split(":");
			if (args != null && args.length >= 2 && args[1] != null) {
				String[] vals = args[1].split("/");
				if (vals != null && vals.length >= 3 && vals[0] != null && vals[1] != null && vals[2] != null) {
					// The open flag is set for any well-formed open message, but platform and app
					// version are stored only when the ID matches player 1.
					if(Integer.parseInt(vals[0]) == mPlayerList[1].ID){
						try{
						mPlayerList[1].Platform = Integer.parseInt(vals[1]);
						}catch(Exception e){
							mPlayerList[1].Platform = 0;
						}
						try{
						mPlayerList[1].AppVer = Integer.parseInt(vals[2]);
						}catch(Exception e){
							mPlayerList[1].AppVer = 0;
						}
					}
					mEnemyOpenResved = true;
				}
			}
		}
		String[] lines = data.split("\n");
		if (lines[0].startsWith("sync")) {
			onGetSyncData(data);
		}
		if (mIsServer == true) {
			if (data.startsWith("tt")) {
				mClientDataRecvCount++;
			}
		}
		if (lines[0].startsWith("command")) {
			if (mIsServer) {
				mServer.sendCommand(data);
				mClientDataRecvCount++;
			}
		}
		resvingFlag = false;
	}

	/**
	 * Watches link health during play only. A -1 result counts a failure; any datagram starting
	 * with "tt", "command" or "sync" resets the count and stamps the time. On the 8th consecutive
	 * failure, if the last good datagram is over 2000 ms old, it ends the match by disconnect.
	 * Example: 8 failures with the last success 2500 ms earlier ends the match. With no success
	 * recorded it never ends the match.
	 */
	@Override
	public void onConnectResult(int result, String data) {

		if (result == -1) {
			if (mAppStatus == APPSTATE_GAME_NORMAL) {
				mConnectFailCounter++;
				if (mConnectFailCounter > 7) {
					if (mUDPSuccessMS > 0) {
						long time = SystemClock.elapsedRealtime() - mUDPSuccessMS;
						if (time > 2000) {
							mDisconnect = true;
							mAppStatus = APPSTATE_GAME_RESULT;
							mGameResultMS = SystemClock.elapsedRealtime();
							// The activity's isConnecting answer decides whether the disconnect
							// counts as a win, which also deletes the opponent's record, or as a
							// loss.
							if (mActivity.isConnecting() == true) {
								mResultMessage = mActivity.getString(R.string.result_message_disconnect_win);
								mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
								ConnectDeleteEnemy();
								MainActivity.instance.onResult(1);
							} else {
								mResultMessage = mActivity.getString(R.string.result_message_disconnect_lose);
								mResultMessage = mResultMessage.replace("[:player_name:]", mPlayerList[0].Label);
								MainActivity.instance.onResult(2);
							}
						}
					}
				}
			}
		} else {
			if (mAppStatus == APPSTATE_GAME_NORMAL) {
				if (data != null) {
					if (data.indexOf("tt") == 0
							|| data.indexOf("command") == 0
							|| data.indexOf("sync") == 0) {
						mConnectFailCounter = 0;
						mUDPSuccessMS = SystemClock.elapsedRealtime();
					}
				}
			}
		}
	}

}
