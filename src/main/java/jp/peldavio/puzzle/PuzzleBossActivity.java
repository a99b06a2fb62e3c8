package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.DatagramSocket;
import java.util.ArrayList;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;

/**
 * Suppresses lint's WrongCall check for the whole activity.
 */
@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	private BroadcastReceiver connectivityActionReceiver;
	private enum NetworkStatus {
		OFF, MOBILE, WIFI, WIMAX, LTE;
	}
	private NetworkStatus networkStatus;
	private Class<?> className;
	private FrameLayout frameLayoutBattleMessage;
	private FrameLayout frameLayoutBattleItem;
	private LinearLayout linearLayoutEffect;
	private TextView textViewHpEnemy0;
	private CustomProgressView progressViewCombo;
	private AnimationDrawable loading;

	private Resources resources;
	private Context context;
	private SoundLite sound;
	private Handler handler;
	private TimerHandler timerHandler;
	private AnimationSet animationChain;
	private AlphaAnimation alphaFlash;
	private AlphaAnimation alphaIn1;
	private AlphaAnimation alphaIn2;
	private AlphaAnimation alphaIn3;
	private AlphaAnimation alphaOut2;
	private AlphaAnimation alphaOut3;
	private AlphaAnimation alphaOut5;
	private AlphaAnimation alphaOut7;
	private AlphaAnimation alphaOut8;
	private TranslateAnimation translateMessageViewIn;
	private TranslateAnimation translateMessageViewOut;
	private TranslateAnimation translateItemViewIn;
	private TranslateAnimation translateItemViewOut;

	private PuzzleSurfaceView surfaceView;
	private PuzzleItem puzzleItem;
	private PuzzleBossResult puzzleResult;

	/**
	 * Four player slots; progressViewPlayer, idLayoutPlayer, idHp and the other per-player arrays
	 * are sized to match, so a player index runs 0 to 3.
	 */
	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
	/**
	 * One enemy slot, matched by progressViewEnemy, idLayoutEnemy and idImageEnemy.
	 */
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
	private PuzzleBossSystemData systemData = new PuzzleBossSystemData();

	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
	private CustomProgressView[] progressViewEnemy = new CustomProgressView[1];
	private TranslateAnimation[] translateStartPlayer = new TranslateAnimation[4];
	/**
	 * Sized for four entries although enemyData holds a single enemy, so these arrays do not share
	 * the enemy index range.
	 */
	private TranslateAnimation[] translateStartEnemy = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndPlayer = new TranslateAnimation[4];
	private TranslateAnimation[] translateEndEnemy = new TranslateAnimation[4];
	private AlphaAnimation[] alphaOutDamagePlayer = new AlphaAnimation[4];
	/**
	 * Five entries, one more than the per-player damage arrays and four more than the enemy count.
	 */
	private AlphaAnimation[] alphaOutDamageEnemy = new AlphaAnimation[5];
	private AlphaAnimation[] alphaOutMessagePlayer = new AlphaAnimation[4];
	/**
	 * Two animations per player, paired index for index with idTargetPlayer.
	 */
	private AlphaAnimation[][] animationTarget = new AlphaAnimation[4][2];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	private AnimationSet[] animationQuakeEnemy = new AnimationSet[4];
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];
	/**
	 * Five drawables, the same count as itemIds and itemCodes.
	 */
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[5];

	private SparseIntArray hashMapIndex;
	private ArrayList<Integer> indexes;
	private StringBuilder sb;
	private StringBuilder sbc;
	private String statusUrl;

	private DatagramSocket socket;
	private boolean receiveLoop;

	private int comboBreak = 0;
	/**
	 * Upper bound for comboBreak, which starts at 0.
	 */
	private int comboBreakMax = 7000;
	/**
	 * Starts equal to timeCounterMax, so the counter begins full at 10000.
	 */
	private int timeCounter = 10000;
	private int timeCounterMax = 10000;

	private int plusJob = 0;
	private int minusJob = 0;

	private boolean boot = false;
	private boolean tablet = false;
	private boolean cpu = false;
	private boolean host = false;
	private boolean finish = false;
	private boolean start = false;
	private boolean ready = false;
	private boolean mvp = false;
	private boolean advice = false;
	private boolean itemLock = false;
	/**
	 * The only flag in this group that starts true.
	 */
	private boolean combination = true;

	private boolean receiveStart = false;
	private boolean receiveFinish = false;
	private boolean receiveConnect = false;
	private boolean showDialogMvp = false;
	private boolean showGameView = false;
	private boolean loadImageBg = false;
	private boolean loadImageEnemy = false;

	private int[] itemIds = new int[5];
	private String[] itemCodes = new String[5];
	private int[] idLayoutEnemy = new int[1];
	private int[] idImageEnemy = new int[1];
	private int[] idLayoutPlayer = new int[4];
	private int[] idImagePlayer = new int[4];
	private int[] idImageShield = new int[4];
	private int[] idEffectPlayer = new int[4];
	private int[] idTextMessage = new int[4];
	private int[] idHp = new int[4];
	private int[] idName = new int[4];
	private int[] idIndex = new int[4];
	/**
	 * Three combo-chain slots, with image and text ids paired by index.
	 */
	private int[] idImageComboChain = new int[3];
	private int[] idTextComboChain = new int[3];
	private int[][] idTargetPlayer = new int[4][2];
	private int enemyFend = 0;
	private int playerFend = 0;
	private int target = 0;
	private int hostId = 0;
	private int playerIndex = 0;
	private int itemIndex = 0;
	private int gameSetting = 0;
	private int winPoint = 0;
	/**
	 * Starts at 1 while winPoint starts at 0.
	 */
	private int winPointEnable = 1;
	private int battleHeight = 0;
	private int playerWidth = 0;
	private int playerHeight = 0;
	private int startTop = 0;
	private int enemyWidth = 0;
	private int gold = 0;
	private int exp = 0;
	private int disconnect = 0;
	private double paramDamage = 0;
}
