package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

@SuppressLint("WrongCall")
public class PuzzleBossActivity extends Activity implements PuzzleInterface {
	private Handler handler;
	private SoundLite sound;
	private PuzzleSurfaceView surfaceView;

	private PuzzleItem puzzleItem;
	private boolean receiveLoop;
	private PuzzleBossPlayerData[] playerData = new PuzzleBossPlayerData[4];
    private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[1];
    private TranslateAnimation[] translateStartPlayer = new TranslateAnimation[4];
    private TranslateAnimation[] translateStartEnemy = new TranslateAnimation[4];
    private TranslateAnimation[] translateEndEnemy = new TranslateAnimation[4];
    private AnimationSet[] animationFendPlayer;
    private DatagramSocket socket;
    private String statusUrl;
    private int timeCounter;
    private int timeCounterMax;
    private boolean cpu;
    private boolean host;
    private boolean finish;
    private boolean start;
    private boolean ready;
    private boolean itemLock;
    private boolean showDialogMvp;
    private boolean loadImageBg;
    private boolean loadImageEnemy;
    private int playerIndex;
    private int gameSetting;

	private int[] idLayoutEnemy;
	private int[] idLayoutPlayer;
    private int[] idEffectPlayer;
    private int[] idIndex;

    /**
	 * 使用アイテムの種類によって処理を分岐する
	 * @param index
	 */
	private void useItem(int index, int target, int itemId) {
		// Even item ids count 10 toward this player's useItem total and odd ids count 1; the same
		// even/odd split also selects the "2" icon variant and the whole-party item image below.
		int useItem = (itemId % 2 == 0) ? 10 : 1;
		playerData[index].useItem += useItem;
        int createEffectRes = 0;
        // Buff and debuff effects end 40 000 ms after use, through the delayed 302 message sent
        // further down.
        int delayTime = 40 * 1000; // 40秒後
        int seRes = 0;
        int effectImage = R.id.imageViewEffectItemPlayer;

        switch (itemId) {
			case 1: // かいふくのくすり
			case 2: // やくそう
				createEffectRes = R.xml.effect_heal;
				seRes = R.raw.se54;
				break;

			case 3: // どくけし
			case 4: // にがよもぎ
                createEffectRes = R.xml.effect_cure;
				seRes = R.raw.se54;
				// Curing also clears the darkness state and, if the board has poisoned drops,
				// converts them back before redrawing.
				darknessPlayerBreak();
                if(surfaceView.getPoison() > 0) {
                    surfaceView.changeDropsPoisonBreak();
                    surfaceView.drawCanvas();
                }
				break;

			case 5: // ひとのはね
				// The revive mark is only set on a living target; a dead target is handled by the
				// host in useItemHost, which rolls the revive chance.
				if(!playerData[target].dead) {
					playerData[target].reraise = 1;
					setUseItemVisible(target, itemId, true);
				}
                createEffectRes = R.xml.effect_resurrect1;
                seRes = R.raw.se47;
				break;
			case 6: // てんよくのはね
				// Party-wide revive skips unconnected slots, players who already hold a revive
				// mark and dead players, so an existing mark of 1 is never overwritten by 2.
				for(int i = 0; i < 4; i ++) {
					if(playerData[i].connect != 0
							&& playerData[i].reraise == 0
							&& !playerData[i].dead) {
						playerData[i].reraise = 2;
						setUseItemVisible(i, itemId, true);
					}
				}
                createEffectRes = R.xml.effect_resurrect2;
                seRes = R.raw.se47;
				break;

			case 7: // たいりょくのかけら
				playerData[target].damageUp = 1;
				createEffectRes = R.xml.effect_damage_plus;
				seRes = R.raw.se29;
				break;
            case 9: // しれんのかけら
            case 10: // おうぎのかけら
                playerData[target].comboPlus = (itemId == 9) ? 1 : 3;
                // Only slot 0 owns the local board, so the combo bonus is pushed to the surface
                // view just for that slot.
                if(target == 0) { // プレイヤーのみ
                    surfaceView.setComboPlus(playerData[target].comboPlus);
                }
                createEffectRes = R.xml.effect_combo_plus;
                seRes = R.raw.se29;
                break;
			case 8: // いのりのおはらい
				for(int i = 0; i < 4; i ++) {
					// An existing damageUp, including 1 from item 7, is left as it is; only
					// players without one get the party value 2.
					if(!playerData[i].dead
							&& playerData[i].damageUp == 0) {
						playerData[i].damageUp = 2;
						setUseItemVisible(i, itemId, true);
					}
				}
                createEffectRes = R.xml.effect_damage_plus;
                seRes = R.raw.se29;
				break;

            case 11:
            case 12:
                // ドロップ全体を変化させる
                if(index == 0) {
                    surfaceView.changeDropsAll();
                    surfaceView.drawCanvas();
                }
                effectImage = R.id.imageViewEffectItemPlayerCenter;
                createEffectRes = R.xml.effect_change;
                seRes = R.raw.se31;
                target = index;
                break;

			case 19: // ライトニング
			case 20: // サンダーウェーブ
			    float point = (itemId == 19) ? 0.15f : 0.40f; // HPに対する固定ダメージ
				// Damage is a fixed share of the enemy's max HP, e.g. hpMax 10000 gives 1500 for
				// id 19 and 4000 for id 20.
				playerData[index].attack = (int)(enemyData[0].hpMax * point);
                // Only the host applies the damage to the enemy; every client still shows the
                // damage number.
                if(host) {
				    enemyDamage(index);
                }
				showEnemyDamage(index);
                effectImage = R.id.imageViewEffectItemEnemy;
                if(itemId == 19) {
                    createEffectRes = R.xml.effect_thunder1;
                } else {
                    createEffectRes = R.xml.effect_thunder2;
                }
                seRes = R.raw.se109;
				break;

            case 13: // どくのほたる
            case 14: // どくのほたるHONKI
                enemyData[0].poison = (itemId == 13) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_poison;
                seRes = R.raw.se25;
                break;

            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
                enemyData[0].darkness = (itemId == 15) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_sleep;
                seRes = R.raw.se25;
                break;

            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                enemyData[0].damageDown = (itemId == 17) ? 1 : 2;
                effectImage = R.id.imageViewEffectItemEnemy;
                createEffectRes = R.xml.effect_slow;
                seRes = R.raw.se25;
                break;

            default:
                break;
		}

		switch (itemId) {
            case 9: // しれんのかけら
            case 10: // おうぎのかけら
			case 7: // たいりょくのかけら
			case 13: // どくのほたる
            case 14: // どくのほたるHONKI
            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                // Enemy status items (13 and up) always refer to enemyData[0], so target is forced
                // to 0 for them.
                target = (itemId < 13) ? target : 0;
				setUseItemVisible(target, itemId, true);

                // 効果終了のメッセージ送信
                if(itemId == 14 || itemId % 2 != 0) {
				    sendMessageDelayed(302, target, itemId, delayTime);
                }
				break;
            default:
                break;
		}

        showAnimationEffect(effectImage, createEffectRes);
        if(itemId % 2 == 0) {
			showAnimationItem();
        }

        // 効果音再生・メッセージ表示
        sound.startSe(seRes, 1.0f);
        showItemMessage(index, itemId);

		// Healing and revive rolls run only on the host, so each outcome is decided once;
		// useItemHost receives the possibly rewritten target.
		if(host) {
			useItemHost(target, itemId);
		}
	}

    /**
     * HP回復 サブ
     * @param index_
     * @param m
     */
    private void playerHealItem(int index_, float m) {
        // The heal is a share of max HP, e.g. hpMax 800 with m 0.5f heals 400.
        int heal = (int)(playerData[index_].hpMax * m);
        showPlayerHeal(index_, heal);
    }

    /**
     * 使用アイテムの効果をホストが処理する
     * @param index
     * @param itemId
     */
    private void useItemHost(int index, int itemId) {
        switch (itemId) {
            case 1: // かいふくのくすり
                playerHealItem(index, 0.5f);
                break;
            case 2: // やくそう
                for(int index2 = 0; index2 < 4; index2 ++) {
                    playerHealItem(index2, 1.0f);
                }
                break;
            case 3: // どくけし
            case 4: // にがよもぎ
                for(int index2 = 0; index2 < 4; index2 ++) {
                    playerHealItem(index2, 1.0f);
                }
                break;
            case 5: // ひとのはね
                if(playerData[index].dead) {
                    // 1/2の確率で蘇生する
                    int result = (int)(Math.random() * 2);

                    if(result == 0) {
                        reraiseFailure(index);
                    } else {
                        reraiseSuccess(index);
                        playerHealItem(index, 0.5f);
                    }
                    // The result is relayed after 100 ms as a "7=" command so other devices learn
                    // the outcome.
                    sendMessageDelayed(304, index, result, 100);
                }
                break;
            case 6: // てんよくのはね
                for (int index2 = 0; index2 < 4; index2++) {
                    if (playerData[index2].connect != 0
                            && playerData[index2].dead
                            ) {
                        // Party revive always succeeds for every connected dead player and
                        // restores full HP.
                        reraiseSuccess(index2);
                        playerHealItem(index2, 1.0f);
                        sendMessageDelayed(304, index2, 1, 100);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void useItemRaise(int index, int result) {
        // The incremented commandNo lets receivers tell this command from the previous one
        // carrying the same text.
        playerData[index].command = "7=" + result;
        playerData[index].commandNo ++;
    }

    /**
     * アイテムの効果終了
     * @param index
     * @param itemId
     */
    private void useItemBreak(int index, int itemId) {
        switch (itemId) {
            case 7: // たいりょくのかけら
            case 8: // いのりのおはらい
                playerData[index].damageUp = 0;
                break;

            case 9: // しれんのかけら
            case 10: // おうぎのかけら
                playerData[index].comboPlus = 0;
                if(index == 0) { // プレイヤーのみ
                    surfaceView.setComboPlus(0);
                }
                break;

            case 13: // どくのほたる
            case 14: // どくのほたるHONKI
                // Enemy debuffs are cleared on enemyData[index]; index arrives as 0 from useItem,
                // the only enemy slot.
                enemyData[index].poison = 0;
                break;

            case 15: // ねむくなるはな
            case 16: // ねむくなるはなHONKI
                enemyData[index].darkness = 0;
                break;

            case 17: // おそくなるぼうし
            case 18: // おそくなるぼうしHONKI
                enemyData[index].damageDown = 0;
                break;

            default:
                break;
        }
        setUseItemVisible(index, itemId, false);
    }

    /**
     * 状態を表すアイコンの表示・非表示
     * @param index
     * @param itemId
     * @param visible
     */
    private void setUseItemVisible(int index, int itemId, boolean visible) {
        String str1 = "";
        String str2 = "";
        int num = 0;

        // Ids up to 10 show their icon on the player row and higher ids on the enemy row.
        if(itemId <= 10) { // プレイヤー
            str1 = "imageViewStatePlayer";
        } else { // 敵
            str1 = "imageViewStateEnemy";
        }
        switch (itemId) {
            case 5:
            case 6:
                num = 0;
                str2 = "rev";
                break;
            case 9:
            case 10:
                num = 1;
                str2 = "up";
                break;
            case 7:
            case 8:
                num = 2;
                str2 = "kyuso";
                break;

            case 13: // 毒
            case 14: // 毒本気
                num = 0;
                str2 = "poison";
                break;
            case 15: // 睡眠
            case 16: // 睡眠本気
                num = 1;
                str2 = "dark";
                break;
            case 17: // 鈍足
            case 18: // 鈍足本気
                num = 2;
                str2 = "down";
                break;
            default:
                break;
        }
        // 画像表示・非表示
        int resImageState = getId(str1 + index + "_" + num, "id");
        int visibleFlg = (visible) ? View.VISIBLE : View.GONE;
        // The icon suffix is 2 for even ids and 1 for odd ones, e.g. id 10 gives "icon_up2".
        str2 += ((itemId % 2 == 0) ? 2 : 1);
        ImageView imageState = (ImageView) findViewById(resImageState);
        imageState.setImageResource(getId("icon_" + str2, "drawable"));
        imageState.setVisibility(visibleFlg);
    }

	// ---------------------------------------------------------

	/**
	 * シンプルなメッセージ送信
	 * @param msgType
	 */
	private void sendMessage(int msgType) {
		// All UI work is posted to the handler so callers on background threads never touch views
		// directly.
		handler.post(new RunnableProcess(handler.obtainMessage(msgType)));
	}

	/**
	 * ログを渡したい場合
	 * @param msgType
	 * @param obj
	 */
    private void sendMessage(int msgType, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, obj)));
    }

	/**
	 * 数値を渡したい場合
	 * @param msgType
	 * @param qty
	 */
	private void sendMessage(int msgType, int qty) {
		handler.post(new RunnableProcess(handler.obtainMessage(msgType, qty, 0)));
	}

	/**
	 * 数値を2つ渡したい場合
	 * @param msgType
	 * @param arg1
	 * @param arg2
	 */
    private void sendMessage(int msgType, int arg1, int arg2) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2)));
    }

    /**
     * 数値・ログを渡したい場合
     * @param msgType
     * @param qty
     * @param obj
     */
    private void sendMessage(int msgType, int qty, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, qty, 0, obj)));
    }

    /**
     * 数値2つ・ログを渡したい場合
     * @param msgType
     * @param arg1
     * @param arg2
     * @param obj
     */
    private void sendMessage(int msgType, int arg1, int arg2, Object obj) {
        handler.post(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2, obj)));
    }

	/**
	 * シンプルなメッセージ送信
	 * @param msgType
	 */
	private void sendMessageDelayed(int msgType, int delayMillis) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType)), delayMillis);
	}

	/**
	 * 数値を渡したい場合
	 * @param msgType
	 * @param qty
	 */
	private void sendMessageDelayed(int msgType, int qty, int delayMillis) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType, qty, 0)), delayMillis);
	}

	/**
	 * 数値を2つ渡したい場合
	 * @param msgType
	 * @param arg1
	 * @param arg2
	 */
    private void sendMessageDelayed(int msgType, int arg1, int arg2, int delayMillis) {
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(msgType, arg1, arg2)), delayMillis);
	}

	/**
	 * Runnableオブジェクトを取得し、その中でprocessを呼び出す
	 */
	private class RunnableProcess implements Runnable {
		private Message msg;

		RunnableProcess(Message _msg) {
			msg = _msg;
		}

		public void run() {
			process(msg);
		}
	}

	public void process(Message msg) {
		// Messages that arrive after sound has been released are dropped.
		if(sound == null) {
			return;
		}
		switch (msg.what) {
		// ゲーム開始・終了
		case 100:
			startTimer();
			break;
		case 101:
			gameStart();
			break;
		case 102: // 初期画面表示
			showGameStartReady();
			break;
		case 103: // ゲーム開始
			showGameStartGo();
			break;
		case 105: // ゲームオーバー
			showGameOver(2);
			break;

		case 108: // リザルト
			showDialogMvp();
			break;

		case 1: // UDPでデータを受信したときの処理
			// Raw UDP text from ReceiveLoop is parsed on the handler's thread.
			recvData(msg.obj.toString());
			break;

        // 敵関連
        case 37:
            showEnemyDamage(msg.arg1);
            break;

        // プレイヤー関連
		case 41:
		    recvPlayerPosition(msg.arg1, msg.arg2);
            break;

		case 6: // 画像をずらす
			findViewById(idLayoutPlayer[msg.arg1])
					.startAnimation(translateStartPlayer[msg.arg1]);
			break;

		case 20: // 画像をずらす
			findViewById(idLayoutEnemy[0])
					.startAnimation(translateEndEnemy[0]);
			break;

		case 19: // 画像をずらす
			findViewById(idLayoutEnemy[0])
					.startAnimation(translateStartEnemy[0]);
			break;

		case 2: // アドバイス表示
			changeAdvice(msg.arg1);
			break;

		case 13: // プレイヤーの死亡
			showPlayerDead(msg.arg1);
			break;

		// アニメーション関係
		case 25: // ドロップの透明度を変える
			drawCanvasAlpha(msg.arg1);
			break;
        case 26:
            ((ImageView) findViewById(idEffectPlayer[msg.arg1])).setImageResource(msg.arg2);
            break;
        case 27:
            hiddenAnimationEffect(msg.arg1);
            break;

        case 29: // CB消去
            hiddenAnimationComboBreak();
            break;
		case 33: // コンボブレイク表示
			showComboBreak();
			break;
		case 32: // コンボブレイク削除
			hiddenComboBreak();
			break;
        case 30:
            showAnimationComboChain(msg.obj.toString());
            break;
		case 31: // エフェクト表示
			showAnimationEffect(msg.arg1, msg.arg2);
			break;
        case 28: // CC消去
            hiddenAnimationComboChain();
            break;

		case 39: // 全体化アイテム画像表示
			showAnimationItem();
			break;
		case 40: // 全体化アイテム画像削除
			hiddenAnimationItem();
			break;

		case 34:
			showPlayerFend(msg.arg1, R.string.player_fend2);
			findViewById(idLayoutPlayer[msg.arg1])
					.startAnimation(animationFendPlayer[msg.arg1]);
			break;

		case 38: // 敵攻撃表示
			showTextEnemyAttack(msg.arg1);
			break;
		case 7:
			showAnimationDamageAll();
			break;

		// プレイヤーダメージ処理に必要な受信処理
		case 5:
			getPlayerDamageHost(msg.arg1, msg.arg2);
			break;
		case 11:
			getPlayerDamagePosition();
			break;
		case 21:
			getPlayerDamagePosition(msg.arg1, msg.arg2);
			break;
		case 9:
			playerDamageEnd();
			break;
		// UDP送信系
		case 300:
			sendDataItem(msg.arg1);
			break;

		// アイテム関係
		case 35:
			showTextViewChain((String) msg.obj);
			break;
		case 8:
		    useItem(msg.arg1, msg.arg2, puzzleItem.itemCodeToId(msg.obj.toString()));
		    break;
		case 304:
			useItemRaise(msg.arg1, msg.arg2);
			break;
		case 302:
			useItemBreak(msg.arg1, msg.arg2);
			break;
		case 303:
			itemLock = false;
			break;

		// 個別アイテム関係
        case 36:
            removeImage(idEffectPlayer[msg.arg1]);
            ((TextView) findViewById(idIndex[msg.arg1])).setTextColor(msg.arg2);
            break;

        case 3:
            darknessPlayerBreak();
            break;

		case 12:
			showBattleMessage(msg.arg1, msg.obj.toString());
			break;

		case 10:
			enemyDestroy();
			break;
        case 14:
            setComboIndex();
            break;

		default:
			break;
		}
	}

	private enum NetworkStatus {
		OFF, MOBILE, WIFI, WIMAX, LTE
	};

	/**
	 * UDPでデータを受信する
	 */
	private class ReceiveLoop extends Thread {
		public void run() {
			// Packets longer than 1024 bytes are truncated into this buffer.
			byte[] buf = new byte[1024];
			String tcpStr = "";
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			while (receiveLoop) {
				try {
					// The same packet and buffer are reused for every receive; the text is copied
					// into a String before the next call.
					socket.receive(packet);
					tcpStr = new String(buf, 0, packet.getLength());
					// Only payloads beginning with ":" are forwarded; anything else is ignored.
					if (tcpStr.startsWith(":")) {
						sendMessage(1, tcpStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * UDPでデータを送信する
	 */
	private class UDP extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... params) {
			return sendData(params);
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * ゲームループを行う。
	 */
	private static class TimerHandler extends Handler {
		/**
		 * A weak reference keeps the repeating timer from holding the activity alive after it is
		 * destroyed.
		 */
		private WeakReference<PuzzleBossActivity> reference;

		private TimerHandler(PuzzleBossActivity reference_) {
			reference = new WeakReference<PuzzleBossActivity>(reference_);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				PuzzleBossActivity context = reference.get();
				if (context != null) {
					context.timeCounter--;
					// The counter counts down and wraps to timeCounterMax at 0, so the modulo
					// checks below fire every 10, 20 or 30 ticks (0.5 s, 1 s, 1.5 s at 50 ms per
					// tick).
					if (context.timeCounter == 0) {
						context.timeCounter = context.timeCounterMax;
					}
					if (!context.finish) {
						// Enemy behaviour runs only on the host once the game has started.
						if (context.host && context.start) {
							// 敵ループ制御
							context.hostAction();
						}

						// Ready処理中画像切替
						if (context.ready && context.timeCounter % 10 == 0) {
							context.loopImage();
						}
						if (context.start && context.timeCounter % 20 == 0) {
							context.checkConnect();
						}

						// 状態異常処理
						if(context.enemyData[0].poison != 0) {
                            if(context.timeCounter % 30 == 0) {
                                context.showEnemyPoison();
                            }
                        }
					}
					// Nothing is sent in CPU games; otherwise the packet type depends on phase:
					// ready before start, finish data after the end, and host or guest data while
					// playing.
					if (!context.cpu) {
						// データ送信処理
						if (!context.start) {
							context.sendDataReady();
						} else if (context.finish) {
							context.sendDataUdp(context.getSendDataFinish());
						} else if (context.host) {
							context.sendDataUdp(context.getSendDataHost());
						} else {
							context.sendDataUdp(context.getSendDataGuest());
						}
					}

					// 50ミリ秒後に再度処理を行う
					sendMessageDelayed(obtainMessage(), 50L);
				}
			}
		}
	}

    class loadJsonAsync extends AsyncTask<String, Object, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            return playerData[playerIndex].loadJson(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of 0 means the player's data loaded; the slot then gets its image and
            // damage limit and the index moves to the next slot.
            if(result == 0) {
                setPlayerImage(playerIndex, playerData[playerIndex].charId);
                playerData[playerIndex].setDamageLimit(gameSetting);
                showStartLog();
                playerIndex ++;
            }
            // If the next slot is a CPU player, every remaining slot is skipped, so loading stops
            // at the first CPU slot.
            if(playerIndex < 4) {
                if(playerData[playerIndex].cpu) {
                    for(int i = playerIndex; i < 4; i ++) {
                        playerIndex ++;
                    }
                }
            }
            // After all four slots are handled, loading finishes; otherwise the next player's
            // status is fetched.
            if(playerIndex == 4) {
                loadJsonPost();
            } else {
                loadJson(statusUrl + playerData[playerIndex].id);
            }
        }
    }

    private class loadImageBgAsync extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return Util.getImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the download fails, loadImageBg stays false.
            if(result == null) {
                return;

            }
            // 背景の下73%を切り取る
            int width = result.getWidth();
            int height = result.getHeight();
            // For a height of 1000, the top 270 rows are skipped and 730 rows are kept.
            int h = (int)(height * 0.73f);
            int h2 = (int)(height * 0.27f);
            Bitmap bmpTemp = Bitmap.createBitmap(result, 0, h2, width, h, null, true);
            ((ImageView) findViewById(R.id.imageViewBg)).setImageBitmap(bmpTemp);
            loadImageBg = true;
            showStartLog();
        }
    }

    private class loadImageEnemyAsync extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return Util.getImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the enemy image fails to load, loadImageEnemy stays false.
            if(result == null) {
                return;
            }
            enemyData[0].setBitmaps(result);
            setEnemyImage(5);
            loadImageEnemy = true;
            showStartLog();
        }
    }
}
