package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.CustomProgressView;
import jp.peldavio.dorakenbrowser2.util.SoundLite;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {

    // 扱うデータ
    private SparseIntArray hashMapIndex;
    private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
    private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
    private PuzzleBossSystemData systemData = new PuzzleBossSystemData();
    private boolean host;
    private boolean cpu;
    private boolean tablet;
    private int hostId;
    private int target;
    private int battleHeight;
    private int playerWidth;
    private int playerHeight;
    private int startTop;
    private int enemyWidth;
    private boolean finish;
    private boolean receiveLoop;
    private int gold;
    private int exp;

    // ビュー関係
    private FrameLayout frameLayoutBattleMessage;
    private FrameLayout frameLayoutBattleItem;
    private LinearLayout linearLayoutEffect;
    private CustomProgressView progressViewCombo;
    private PuzzleSurfaceView surfaceView;
    private AnimationDrawable[] animationDrawable;
    private AnimationDrawable loading;
    private int[] idImageEnemy;
    private int[] idImagePlayer;
    private int[][] idTargetPlayer;
    private int[] idImageShield;
    private int[] idEffectPlayer;
    private int[] idHp;
    private int[] idName;
    private int[] idIndex;
    private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
    private CustomProgressView[] progressViewEnemy = new CustomProgressView[1];

    // オブジェクト
    private Context context;
    private SoundLite sound;
    private PuzzleBossResult puzzleResult;
    private BroadcastReceiver connectivityActionReceiver;
    private Handler handler;
    private TimerHandler timerHandler;
    private PuzzleItem puzzleItem;
    private Resources resources;
    private DatagramSocket socket;

    private boolean boot;
    private ArrayList<Integer> indexes;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once on the first focus gain, after layout, to hide the overlays and zero the combo
        // gauge.
        if (!this.boot) {
            this.boot = true;
            this.frameLayoutBattleMessage.setVisibility(View.GONE);
            this.frameLayoutBattleItem.setVisibility(View.GONE);
            this.progressViewCombo.setProgressVertical(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed during battle, while other keys keep their default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Leaving the screen ends the battle activity, so the battle cannot be resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sound.stopBgm();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sound.startBgm(18, 0.6f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiveLoop is cleared first so the receive loop can stop before the socket closes
        // below.
        receiveLoop = false;
        stopTimer();
        sound.stopBgm();
        sound.finish();
        unregisterReceiver(connectivityActionReceiver);
        handler = null;
        timerHandler = null;
        // Clearing drawables and nulling views lets bitmap memory be reclaimed. A view id missing
        // from the layout would make removeImage throw here.
        removeImage(idImageEnemy[0]);
        removeImage(idImagePlayer[0]);
        removeImage(idImagePlayer[1]);
        removeImage(idImagePlayer[2]);
        removeImage(idImagePlayer[3]);
        removeImage(idTargetPlayer[0][0]);
        removeImage(idTargetPlayer[0][1]);
        removeImage(idTargetPlayer[1][0]);
        removeImage(idTargetPlayer[1][1]);
        removeImage(idTargetPlayer[2][0]);
        removeImage(idTargetPlayer[2][1]);
        removeImage(idTargetPlayer[3][0]);
        removeImage(idTargetPlayer[3][1]);
        removeImage(idImageShield[0]);
        removeImage(idImageShield[1]);
        removeImage(idImageShield[2]);
        removeImage(idImageShield[3]);
        removeImage(idEffectPlayer[0]);
        removeImage(idEffectPlayer[1]);
        removeImage(idEffectPlayer[2]);
        removeImage(idEffectPlayer[3]);
        removeImage(R.id.imageViewItem1);
        removeImage(R.id.imageViewItem2);
        removeImage(R.id.imageViewItem3);
        removeImage(R.id.imageViewItem4);
        removeImage(R.id.imageViewItem5);
        removeImage(R.id.imageViewBg);
        removeImage(R.id.imageViewEffectAttack);
        removeImage(R.id.imageViewEffectItemEnemy);
        removeImage(R.id.imageViewEffectItemPlayer);
        removeImage(R.id.imageViewEffectItemPlayerCenter);
        removeImage(R.id.imageViewEffectDamageAll);
        removeImage(R.id.imageViewEffectBg);
        removeImage(R.id.imageViewEffectFront);
        removeImage(R.id.imageViewEffectItemBg);
        removeImage(R.id.imageViewStateEnemy0_0);
        removeImage(R.id.imageViewStateEnemy0_1);
        removeImage(R.id.imageViewStateEnemy0_2);
        removeImage(R.id.imageViewStateEnemy0_3);
        removeImage(R.id.imageViewStatePlayer0_0);
        removeImage(R.id.imageViewStatePlayer0_1);
        removeImage(R.id.imageViewStatePlayer0_2);
        removeImage(R.id.imageViewStatePlayer1_0);
        removeImage(R.id.imageViewStatePlayer1_1);
        removeImage(R.id.imageViewStatePlayer1_2);
        removeImage(R.id.imageViewStatePlayer2_0);
        removeImage(R.id.imageViewStatePlayer2_1);
        removeImage(R.id.imageViewStatePlayer2_2);
        removeImage(R.id.imageViewStatePlayer3_0);
        removeImage(R.id.imageViewStatePlayer3_1);
        removeImage(R.id.imageViewStatePlayer3_2);
        enemyData[0].removeBitmaps();
        surfaceView.removeBitmaps();
        puzzleItem.remove();
        linearLayoutEffect = null;
        progressViewPlayer[0] = null;
        progressViewPlayer[1] = null;
        progressViewPlayer[2] = null;
        progressViewPlayer[3] = null;
        progressViewEnemy[0] = null;
        animationDrawable[0] = null;
        animationDrawable[1] = null;
        animationDrawable[2] = null;
        animationDrawable[3] = null;
        frameLayoutBattleItem = null;
        frameLayoutBattleMessage = null;
        surfaceView = null;
        puzzleItem = null;
        sound = null;
        loading = null;
        context = null;
        resources = null;
        if (socket != null) {
            socket.close();
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public void startSe(int resId, float volume) {
        this.sound.startSe(resId, volume);
    }

    @Override
    public void startSe(int resId, float volume, float speed) {
        this.sound.startSe(resId, volume, speed);
    }

    // ###### public関数 ######
    public PuzzleBossPlayerData[] getPlayerData() {
        return playerData;
    }

    public SparseIntArray getHashMapIndex() {
        return hashMapIndex;
    }

    /**
     * Order is port, gameId, own player id, enemy id.
     */
    public int[] getResultData() {
        return new int[]{playerData[0].port, playerData[0].gameId,
                playerData[0].id, enemyData[0].id};
    }

    public void setGoldExp(int gold, int exp) {
        this.gold = gold;
        this.exp = exp;
    }

    public void sendResult(int result, int winPoint) {
        puzzleResult.sendResult(result, winPoint);
    }

    public void setMvpId(String tdId, String spId, String uiId) {
        systemData.tdId = tdId;
        systemData.spId = spId;
        systemData.uiId = uiId;
    }

    /**
     * fiId comes first, and setMvpId never sets it.
     */
    public String[] getMvpId() {
        return new String[]{systemData.fiId, systemData.tdId,
                systemData.spId, systemData.uiId};
    }

    /**
     * Ids 2 to 4 get their own drop, and any other id, including 1 and 0, gets drop1.
     */
    public int getImageResource(int id) {
        int drop = R.drawable.pzb_drop1;
        switch (id) {
            case 2:
                drop = R.drawable.pzb_drop2;
                break;
            case 3:
                drop = R.drawable.pzb_drop3;
                break;
            case 4:
                drop = R.drawable.pzb_drop4;
                break;
        }

        return drop;
    }

    /**
     * Picks the lowest nonzero id among connected human players as hostId, and makes this device
     * host when its own player 0 id is not above it. Slots that are CPU or have connect 0 count
     * toward flag and leave a zero in host_array.
     */
    public void setHostId() {
        int[] host_array = new int[4];
        int flag = 0;
        for (int k = 0; k < 4; k++) {
            if (!playerData[k].cpu && playerData[k].connect != 0) {
                host_array[k] = playerData[k].id;
            } else {
                flag++;
            }
        }
        // flag equal to 3 means only one slot is a connected human, so this device runs the CPU
        // players and acts as host. Any other count sorts the ids; zeros sort first and are
        // skipped, so for ids {0, 17, 0, 9} hostId becomes 9.
        if (flag != 3) {
            Arrays.sort(host_array);
            for (int ids : host_array) {
                if (ids != 0) {
                    hostId = ids;
                    break;
                }
            }

            // With several humans, only the one holding the smallest id is host. Equal ids also
            // make this side host.
            host = playerData[0].id <= hostId;
        } else {
            cpu = true;
            host = true;
        }
    }

    /**
     * Hands out combo order slots 0 to count-1 at random, each used at most once, to living
     * players. The result is queued as a "1=" command so the other side can copy it.
     */
    public void setComboIndex() {
        if (!finish) {
            int count = indexes.size();
            ArrayList<Integer> number = new ArrayList<Integer>();
            number.add(0);
            number.add(1);
            // The slot pool grows with indexes.size(): 0 and 1 are always offered, 2 from three
            // entries, 3 only at exactly four. With more living players than slots, number.get
            // would fail on an empty list.
            if (count >= 3) {
                number.add(2);
            }
            if (count == 4) {
                number.add(3);
            }
            for (int k = 0; k < 4; k++) {
                if (!playerData[k].dead) {
                    // rand is in [0, number.size()), and removing that entry afterwards keeps two
                    // players from getting the same slot.
                    int rand = (int) (Math.random() * (double) number.size());
                    playerData[k].comboIndex = number.get(rand);
                    TextView index = (TextView) findViewById(idIndex[k]);
                    // The label shows the slot counted from 1, so slot 0 reads "1".
                    index.setText(String.valueOf(playerData[k].comboIndex + 1));
                    if (playerData[k].comboIndex == 0) {
                        sendMessage(26, k, R.drawable.effect_cc_char1_4);
                    }
                    number.remove(rand);
                } else {
                    // Dead players get 10, a value outside the 0 to 3 slot range.
                    playerData[k].comboIndex = 10;
                }
            }
            // Format is "1=id0,id1,id2,id3=combo0,combo1,combo2,combo3". For example
            // "1=5,8,0,0=1,0,10,10". Bumping commandNo after setting command marks it as new.
            StringBuilder stringBuilder = new StringBuilder(64);
            stringBuilder.append("1=");
            stringBuilder.append(playerData[0].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[1].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[2].id);
            stringBuilder.append(",");
            stringBuilder.append(playerData[3].id);
            stringBuilder.append("=");
            stringBuilder.append(playerData[0].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[1].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[2].comboIndex);
            stringBuilder.append(",");
            stringBuilder.append(playerData[3].comboIndex);
            systemData.command = stringBuilder.toString();
            systemData.commandNo++;
        }
    }

    /**
     * setBackground exists only from JELLY_BEAN on. Older devices use the deprecated
     * setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    public void removeImage(int id) {
        ImageView imageView = (ImageView) findViewById(id);
        imageView.setImageDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(null);
        } else {
            imageView.setBackgroundDrawable(null);
        }
    }

    // ###### ボタン等の関数 ######
    public void changePosition(View view) {
        if (!playerData[0].dead) {
            sound.startSe(R.raw.se71, 1.0f);
            boolean check = false;
            switch (view.getId()) {
                case R.id.imageViewPositionRight:
                    if (playerData[0].position == 1) {
                        check = true;
                    }
                    playerData[0].position = 1;
                    break;
                case R.id.imageViewPositionLeft:
                    if (playerData[0].position == 0) {
                        check = true;
                    }
                    playerData[0].position = 0;
                    break;
            }

            if (check) {
                // The highlight is reset by tinting the marker with 0xffffff under SRC_IN. That
                // colour has zero alpha, so the marker is blanked, not whitened.
                if (target != 0) {
                    int position = playerData[target].position;
                    ImageView targetImageView = (ImageView) findViewById(idTargetPlayer[target][position]);
                    targetImageView.setColorFilter(0xffffff,
                            PorterDuff.Mode.SRC_IN);
                    target = 0;
                }
            } else {
                playerData[0].command = "4=" + playerData[0].position;
                playerData[0].commandNo++;
                setLayoutParamsPlayer(0, battleHeight, playerWidth,
                        playerHeight, startTop, enemyWidth);
            }
        }
    }

    public void resetTargetAll() {
        for (int k = 1; k < 4; k++) {
            for (int m = 0; m < 2; m++) {
                ImageView imageView = (ImageView) findViewById(idTargetPlayer[k][m]);
                imageView.setColorFilter(0xffffff, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A tap while the item panel is open only closes the panel. Tapping the current target again
     * clears it, leaving target 0, this player. Row ids that match no case fall back to 0.
     */
    public void changeTarget(View view) {
        if (frameLayoutBattleItem.getVisibility() == View.VISIBLE) {
            showItemView(false);
        } else {
            int id = 0;
            switch (view.getId()) {
                case R.id.tableRowPlayer0:
                    id = 0;
                    break;
                case R.id.tableRowPlayer1:
                    id = 1;
                    break;
                case R.id.tableRowPlayer2:
                    id = 2;
                    break;
                case R.id.tableRowPlayer3:
                    id = 3;
                    break;
            }

            if (!playerData[0].dead) {
                sound.startSe(R.raw.se71, 1.0f);
                // check must be computed before resetTargetAll, which clears every highlight but
                // does not change target.
                boolean check = target != id;
                resetTargetAll();
                if (check) {
                    int position = playerData[id].position;
                    // The marker follows the target's side, so it must be drawn again if that
                    // player later moves.
                    ImageView targetImageView = (ImageView) findViewById(idTargetPlayer[id][position]);
                    targetImageView.setColorFilter(0xdd00ff99,
                            PorterDuff.Mode.SRC_IN);
                    target = id;
                } else {
                    target = 0;
                }
            }
        }
    }

    /**
     * Builds the drawable name from charId with dashes made underscores, so "12-2" gives
     * "c12_2_0". A name with no matching resource makes getId's result the input to
     * decodeResource.
     */
    public void setPlayerImage(int id, String charId) {
        String resourceString = new StringBuilder(16).append("c")
                .append(charId.replaceAll("-", "_")).append("_0").toString();
        int resourceId = getId(resourceString, "drawable");
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        ImageView iamgeView = (ImageView) findViewById(idImagePlayer[id]);
        iamgeView.setImageBitmap(bitmap);
        TextView textViewName = (TextView) findViewById(idName[id]);
        textViewName.setText(playerData[id].name);
        TextView textViewHp = (TextView) findViewById(idHp[id]);
        textViewHp.setText(String.valueOf(playerData[id].hp));
        if (tablet) {
            TextView textViewIndex = (TextView) findViewById(idIndex[id]);
            textViewHp.setTextSize(12.0f);
            textViewName.setTextSize(12.0f);
            textViewIndex.setTextSize(28.0f);
        }
    }

    public void setCpuImage(int id) {
        // random1 is 1 to 23 and random2 is 1 or 2, so the CPU charId is one of 46 ids like "7-1".
        int random1 = (int) (Math.random() * 23.0d) + 1;
        int random2 = (int) (Math.random() * 2.0d) + 1;
        playerData[id].charId = random1 + "-" + random2;
        setPlayerImage(id, playerData[id].charId);
    }

    /**
     * Anchors the bar at the parent's bottom right, with margin as the right inset.
     */
    public void setLayoutParamsProgress(int id, int width, int height, int margin) {
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height);
        relativeParams.setMargins(0, 0, margin, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressViewPlayer[id].setLayoutParams(relativeParams);
    }

}
