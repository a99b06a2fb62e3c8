/*
 * Second step of character creation: shows the job, gender and navigator chosen on the previous
 * screen, takes a nickname and a birthday, and after a confirmation dialog posts the registration
 * on a background task. onCreate reads the choices and the registration parameters from the
 * launching Intent and from its url query string. From there gameStartCheck validates input,
 * gameStart1 builds sendChar, sendRequest starts sendRequestAsync, whose worker calls
 * sendServerRequest, and the reply goes to sendRequestPost. That method either shows an error
 * alert or moves on to gameStart2. backCharSelect hands every entered value back to
 * CharCreate1Activity so nothing is lost on the round trip.
 */
package jp.peldavio.dorakenbrowser2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

/**
 * キャラ作成2画面クラスです。
 */
public class CharCreate2Activity extends Activity {
	Resources resources;
	
	/**
	 * Navigator choice, 1 to 4; sent to the server as sendNavChar and stored as navCharId in
	 * gameStart2.
	 */
	int navChar = 1;
	int configLang;
	/**
	 * Job choice, 1 to 4; together with charS it forms char_num, which selects the portrait.
	 */
	private int charNo = 1;
	/**
	 * Gender flag: 1 shows the male label and any other value shows the female one.
	 */
	private int charS = 0;
	
	TextView textViewChar2Info;
	TextView textViewChar2Message;

	EditText editViewChar2Name;
	EditText editViewChar2Bearth;
	
	SoundLite sound;
	ImageView imageViewChar2Char;
	LinearLayout linearLayoutCharImageIn;
	AnimationDrawable loading;
	
	String uid;
	String fid;
	String afid;
	String first_reg;
	String url;
	String name;
	String bearth;
	String lang;
	
	String opUrl;
	
	int i = 0;
	int bootFlag = 0;
	
	int displayWidth = 0;
	
	/**
	 * Initial date for the picker; it is updated after each pick so the dialog reopens on the last
	 * chosen day. calMonth is zero-based, as DatePicker delivers it.
	 */
	int calYear = 1980;
	int calMonth = 0;
	int calDay = 1;
	
	Context context;
	
	/**
	 * Set by showAlert; when 1, pressing the dialog's button finishes the activity. Because the
	 * field is shared, the most recent showAlert call decides.
	 */
	int closeFlag = 0;
	
	String checkMessage;
	
	String char_num = "";
	/**
	 * Birthday as yyyyMMdd digits, independent of the displayed format; it stays empty until a
	 * date is picked or passed back in.
	 */
	String sendBearth = "";
	String sendChar = "";
	String sendNavChar = "";
	/**
	 * "1" or "2", matching the startup activity className points to; sent as the ui parameter.
	 */
	String sendUI = "";
	
	String voiceDir = "/voice2/";
    
    Class<?> className = null;
    
    DatePickerDialog mDatePickerDialog = null;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	context = getApplicationContext();
    	
    	resources = getResources();

		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		bearth = intent.getStringExtra("bearth");
		// Overwrite only when the extra is present, so the field keeps its empty default instead
		// of null, since it is sent in the request.
		if (intent.getStringExtra("sendBearth") != null) {
			sendBearth = intent.getStringExtra("sendBearth");
		}
		fid = intent.getStringExtra("fid");
		url = intent.getStringExtra("url");
		charNo = intent.getIntExtra("charNo", 1);
		charS = intent.getIntExtra("charS", 1);
		navChar = intent.getIntExtra("navChar", 1);
		
		configLang = intent.getIntExtra("configLang", 0);
		// The language code returned here is the lang value sent with the registration.
		lang = Util.setLocale(context, configLang);

		SharedPreferences pref = getSharedPreferences("frame", MODE_PRIVATE);
		// Read from the frame preferences, 0 if never stored; displayWidth is only passed back to
		// CharCreate1Activity.
		displayWidth = pref.getInt("displayWidth", 0);
		int loadingHeight = pref.getInt("loadingHeight", 0);

    	//レイアウトの設定
        setContentView(R.layout.activity_char_create2);
        imageViewChar2Char = (ImageView)findViewById(R.id.imageViewChar2Char);
        textViewChar2Info = (TextView)findViewById(R.id.textViewChar2Info);
        editViewChar2Name = (EditText)findViewById(R.id.editViewChar2Name);
        editViewChar2Bearth = (EditText)findViewById(R.id.editViewChar2Bearth);
        
        ImageView imageViewLoading = (ImageView)findViewById(R.id.imageViewLoading);
		// Square loading indicator sized from the stored height.
		LinearLayout.LayoutParams paramsLoading = new LinearLayout.LayoutParams(loadingHeight, loadingHeight);
		imageViewLoading.setLayoutParams(paramsLoading);
        loading = (AnimationDrawable)imageViewLoading.getBackground();
        
        // The overlay stays hidden until sendRequest shows it.
        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//サウンドの設定
		boolean configVoice;
  		// Voice is enabled only for configLang 0, while BGM and SE are always on for this screen.
  		if (configLang == 0) {
			configVoice = true;
		} else {
			configVoice = false;
		}
		sound = new SoundLite(context, true, true, configVoice);
		sound.loadSe(R.raw.se11);
		
		startVoice(1002);
		
		//起動先UIの設定
		pref = getSharedPreferences("config", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		// Resets deleted to false in the config preferences when character creation starts.
		editor.putBoolean("deleted", false);
		editor.apply();
		
		// classicCheck defaults to true, so with no stored choice the new user goes to
		// UI1MainActivity with ui "1".
		if (pref.getBoolean("classicCheck", true)) {
			className = UI1MainActivity.class;
			sendUI = "1";
		} else {
			className = StartActivity.class;
			sendUI = "2";
		}
		
		// uid, afid and first_reg come only from the url's query string; fid is taken from it only
		// when the Intent had none.
		Uri uri = Uri.parse(url);
		uid = uri.getQueryParameter("uid");
		afid = uri.getQueryParameter("afid");
		first_reg = uri.getQueryParameter("first_reg");
		
		if (fid == null) {
			fid = uri.getQueryParameter("fid");
		}

		String charNoText = "";
		// Values outside 1 to 4 leave the label empty.
		if (charNo == 1) {
			charNoText = resources.getString(R.string.char_create_job_name1);
		} else if (charNo == 2) {
			charNoText = resources.getString(R.string.char_create_job_name2);
		} else if (charNo == 3) {
			charNoText = resources.getString(R.string.char_create_job_name3);
		} else if (charNo == 4) {
			charNoText = resources.getString(R.string.char_create_job_name4);
		}
		
		String charSText;
		if (charS == 1) {
			charSText = resources.getString(R.string.char_create_male);
		} else {
			charSText = resources.getString(R.string.char_create_female);
		}
		
		String navCharText = "";
		if (navChar == 1) {
			navCharText = resources.getString(R.string.char_create_nav_name1);
		} else if (navChar == 2) {
			navCharText = resources.getString(R.string.char_create_nav_name2);
		} else if (navChar == 3) {
			navCharText = resources.getString(R.string.char_create_nav_name3);
		} else if (navChar == 4) {
			navCharText = resources.getString(R.string.char_create_nav_name4);
		}
		
		// For example, charNo 3 and charS 2 give "3-2", which getCharRes maps to a portrait.
		char_num = charNo + "-" + charS;
		textViewChar2Info.setText("【" + charNoText + " : " + charSText + " / " + navCharText + "】");
		sendNavChar = String.valueOf(navChar);

		editViewChar2Name.setText(name);
        editViewChar2Bearth.setText(bearth);
        
        // Tapping the birthday field opens a date picker instead of taking typed input; the soft
        // keyboard is kept hidden at window level.
        editViewChar2Bearth.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		mDatePickerDialog = new DatePickerDialog(
        		        CharCreate2Activity.this,
        		        new DatePickerDialog.OnDateSetListener() {
        		            @SuppressLint("DefaultLocale")
							@Override
        		            public void onDateSet( DatePicker view, int year, 
        		                          int month, int day ) {
        		                // 年月日を書く形式に成形.
        		            	String y = String.valueOf(year);
        		            	// The month from DatePicker is zero-based, hence the +1. For year
        		            	// 1985, month 6, day 9 the field shows "1985/07/09" for configLang
        		            	// 0 and "07/09/1985" otherwise, and sendBearth becomes "19850709".
        		            	String m = String.format("%1$02d", month + 1);
        		            	String d = String.format("%1$02d", day);
        		                if (configLang == 0) {
		            				bearth = y + "/" + m + "/" + d;
		        				} else {
		        					bearth = m + "/" + d + "/" + y;
		        				}
        		                // テキストビューにセットし、ダイアログを消す.
        		                editViewChar2Bearth.setText(bearth);
        		                mDatePickerDialog.dismiss();
        		                calYear = year;
        		                calMonth = month;
        		                calDay = day;
        		                sendBearth = y + m + d;
        		            }
        		        }, calYear, calMonth, calDay );
        		    
        		    mDatePickerDialog.show();
        	}
		});
        
        // A long press clears only the displayed birthday; sendBearth keeps the last picked date,
        // but gameStartCheck rejects an empty field.
        editViewChar2Bearth.setOnLongClickListener(new View.OnLongClickListener(){
        	@Override
            public boolean onLongClick(View v) {
            	editViewChar2Bearth.setText("");
				return true;
            }
        });
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// bootFlag limits this to the first focus gain, so the portrait is set and the intro alert
		// is shown only once.
		if (bootFlag != 1) {
			bootFlag = 1;
			
			imageViewChar2Char.setImageResource(getCharRes(char_num));
			showStartAlert(resources.getString(R.string.char_create_alert3));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Voice stops while sound is still set; the fields are nulled afterwards, and the async
		// task tests loading for null to notice this.
		sound.stopVoice();
		
		imageViewChar2Char.setImageDrawable(null);
		
		imageViewChar2Char = null;
		textViewChar2Info = null;
		textViewChar2Message = null;
		editViewChar2Name = null;
		editViewChar2Bearth = null;
		linearLayoutCharImageIn = null;
		sound = null;
		context = null;
		loading = null;
	    resources = null;
	    
	    System.runFinalization();
	    System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
	    // The back key skips the default handling and returns false, leaving the on-screen buttons
	    // as the way out; other keys go to super.
	    boolean doFlag = false; // 戻るボタンを無効にするかどうか.
	    switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    	doFlag = true;
		        break;
		    default:
		        break;
	    }
	    if (doFlag) {
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	    return false;
	}
	
    /**
     * Maps char_num to a drawable; any unmatched string falls back to char_create_1_1.
     */
    public int getCharRes(String char_num) {
    	int id = R.drawable.char_create_1_1;
    	if (char_num.equals("1-1")) {
    		id = R.drawable.char_create_1_1;
    	} else if (char_num.equals("1-2")) {
    		id = R.drawable.char_create_1_2;
    	} else if (char_num.equals("2-1")) {
    		id = R.drawable.char_create_2_1;
    	} else if (char_num.equals("2-2")) {
    		id = R.drawable.char_create_2_2;
    	} else if (char_num.equals("3-1")) {
    		id = R.drawable.char_create_3_1;
    	} else if (char_num.equals("3-2")) {
    		id = R.drawable.char_create_3_2;
    	} else if (char_num.equals("4-1")) {
    		id = R.drawable.char_create_4_1;
    	} else if (char_num.equals("4-2")) {
    		id = R.drawable.char_create_4_2;
    	}
		return id;
	}

	public void startVoice(int i) {
		// Builds the clip path from voiceDir and the number, e.g. 1002 gives "/voice2/1002.m4a".
		String bgmUrl = voiceDir + i + ".m4a";
		sound.startVoice(bgmUrl);
	}
    
    /**
     * Called from the start button. It reads both fields fresh and rejects an empty nickname
     * first, then an empty birthday; only when both are set does the confirmation dialog offer
     * Yes, which runs gameStart1.
     */
    public void gameStartCheck(View view) {
    	sound.startSe(R.raw.se11, 0.3F);
    	
    	name = editViewChar2Name.getText().toString();
        bearth = editViewChar2Bearth.getText().toString();
        
    	if (name.equals("")) {
    		showAlert(resources.getString(R.string.char_create_alert4), 0);
    	} else if (bearth.equals("")) {
    		showAlert(resources.getString(R.string.char_create_alert5), 0);
    	} else {
    		checkMessage = resources.getString(R.string.char_create_nickname) + "：" + name + "\n";
    		checkMessage += resources.getString(R.string.char_create_birthday) + "：" + bearth + "\n\n";
    		checkMessage += resources.getString(R.string.char_create_check);
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(checkMessage)
            .setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	sound.startSe(R.raw.se11, 0.3F);
                	gameStart1();
                }
            })
            .setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	sound.startSe(R.raw.se11, 0.3F);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			alertDialog.show();
    	}
	}

	public void gameStart1() {
		
		// The trailing "-1" is fixed; e.g. job 2 with gender 1 sends "2-1-1".
		sendChar = charNo + "-" + charS + "-1";
		
		sendRequest();
	}
	
	public void sendRequest() {
		// Shows the loading overlay before the task starts; sendRequestPost hides it again.
		loading.start();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
    	
		//非同期処理を実行
        sendRequestAsync sendRequestAsync = new sendRequestAsync();
    	sendRequestAsync.execute();
	}

	/**
	 * Runs on the background thread. Device values come from the device preferences, as empty
	 * strings when absent, and are combined with the registration fields; adId is sent under
	 * googleadid, imei and sid. A null reply from Util.sendRequest becomes "0", so it is handled
	 * like the reply "0".
	 */
	public String sendServerRequest(String sendUrl) {
		//Device情報を取得
		SharedPreferences pref = getSharedPreferences("device", MODE_PRIVATE);
		String adId = pref.getString("adId", "");
		String androidId = pref.getString("androidId", "");
		String version = pref.getString("version", "");
		String emu = pref.getString("emu", "");
		
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("ui", sendUI);
        args.put("lang", lang);
        args.put("uid", uid);
        args.put("fid", fid);
        args.put("afid", afid);
        args.put("first_reg", first_reg);
        args.put("login_id", name);
        args.put("bearth", sendBearth);
        args.put("char", sendChar);
        args.put("nav_char", sendNavChar);
        args.put("emu", emu);
        args.put("googleadid", adId);
        args.put("andid", androidId);
        args.put("imei", adId);
        args.put("sid", adId);
        args.put("version", version);
		
		String responseString = Util.sendRequest(sendUrl, args);
		
		if (responseString == null) {
			responseString = "0";
		}
		
        return responseString;
	}

	public void sendRequestPost(String responseString) {
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		
        // Replies "0" to "3" are codes, each with its own message, and only "2" uses type 1 so OK
        // closes the screen. Any other reply is kept as opUrl and passed on.
        if (responseString.equals("0")) {
        	showAlert(resources.getString(R.string.char_create_error1), 0);
        } else if (responseString.equals("1")) {
        	showAlert(resources.getString(R.string.char_create_error2), 0);
        } else if (responseString.equals("2")) {
    		showAlert(resources.getString(R.string.char_create_error3), 1);
        } else if (responseString.equals("3")) {
        	showAlert(resources.getString(R.string.char_create_error4), 0);
        } else {
            opUrl = responseString;
            
            gameStart2();
        }
	}
	
	public void gameStart2() {
        // Saves the character as "job-gender" plus the navigator, then starts className with
        // action firstBoot and finishes so this screen is not returned to.
        SharedPreferences userData = getSharedPreferences("userData", MODE_PRIVATE);
        SharedPreferences.Editor editorUserData = userData.edit();
        editorUserData.putString("charId", charNo + "-" + charS);
        editorUserData.putString("navCharId", sendNavChar);
        editorUserData.apply();

		Intent intent = new Intent(context, className);
		intent.setAction("firstBoot");
		intent.putExtra("opUrl", opUrl);
		intent.putExtra("navCharId", sendNavChar);
		startActivity(intent);
		finish();
	}
	
	/**
	 * アラートダイアログを表示します。
	 * 
	 * @param message メッセージ.
	 */
	@SuppressLint("NewApi")
	public void showStartAlert(String message) {

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("MYGAME")
		.setMessage(message)
		.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sound.startSe(R.raw.se11, 0.3F);
			}
		}).show();
	}
	
	/**
	 * アラートダイアログを表示します。
	 * 
	 * @param message メッセージ.
	 * @param type 1の場合はOK押下で画面を閉じる.
	 */
	@SuppressLint("NewApi")
	public void showAlert(String message, int type) {
		if (type == 1) {
    		closeFlag = 1;
    	} else {
    		closeFlag = 0;
    	}

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("MYGAME")
		.setMessage(message)
		.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sound.startSe(R.raw.se11, 0.3F);
				if (closeFlag == 1) {
					finish();
				}
			}
		}).show();
	}

	/**
	 * Sends every entered and derived value back, including sendBearth so the picked date
	 * survives, with status 1; finish removes this screen.
	 */
	public void backCharSelect(View view) {
		sound.startSe(R.raw.se11, 0.3F);
		sound.stopVoice();

		name = editViewChar2Name.getText().toString();
		bearth = editViewChar2Bearth.getText().toString();
		
		Intent intent = new Intent(context, CharCreate1Activity.class);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("configLang", configLang);
		intent.putExtra("navChar", navChar);
		intent.putExtra("charS", charS);
		intent.putExtra("charNo", charNo);
		intent.putExtra("status", 1);
		intent.putExtra("name", name);
		intent.putExtra("bearth", bearth);
		intent.putExtra("sendBearth", sendBearth);
		intent.putExtra("fid", fid);
		intent.putExtra("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(intent);
		finish();
	}
	
	public void closeChar(View view) {
		finish();
	}
	
	/**
     * 非同期処理クラス
     *
     */
    private class sendRequestAsync extends AsyncTask<Object, Object, String> {

    	/**
    	 * {@see android.os.AsyncTask#doInBackground(Object[])}<br>
    	 * バックグラウンドでの処理を担います。
    	 */
        @Override
        protected String doInBackground(Object... params) {
        	//送信先URL
        	String sendUrl = "https://game-portal.example/mobile/reg_app_exec.php";
	        
    		// The request runs off the UI thread and its result is delivered to onPostExecute.
    		return sendServerRequest(sendUrl);
        }
        
        /**
         * {@see android.os.AsyncTask#onPostExecute(Object)}<br>
         * バックグランドでの処理が完了したのち、UIスレッドへのフィードバックを担います。
         */
        @Override
        protected void onPostExecute(String responseString) {
        	// loading is nulled in onDestroy, so a reply that arrives after the activity is
        	// destroyed is dropped.
        	if (loading == null) {
        		return;
        	}
        	if (responseString == null) {
        		sendRequest();
        	} else {
        		sendRequestPost(responseString);
        	}
        }
    }
}
