/*
 * Hosts a two-party chat screen: reads this device's and the peer's ids, addresses and ports from
 * the launching intent, lays out a MainView above a message field and send button, and passes
 * typed text and picked images to MainView. Image sending runs through a storage-permission check
 * on API 23+, a chooser offering the gallery or the camera, and onActivityResult, which resolves a
 * file path, downsamples the image and hands the bitmap to MainView. Sound switches come from the
 * "config" preferences before loadSound runs, and exitGame, called from onDestroy, stops the UDP
 * link, frees audio and flags MainView for release. createDialog and makeToast post to a UI-thread
 * handler, so callers on other threads can use them.
 */
package jp.peldavio.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.peldavio.dorakenbrowser2.R;

@SuppressLint({"SimpleDateFormat", "NewApi"}) public class MainActivity extends Activity{
	// Longest edge, in pixels, that uploaded images are reduced towards; onActivityResult divides
	// the larger side by it to pick the decode sample size.
	private static final float MAX_IMG_SIZE =500.0f;		// 画像のアップロードサイズ
	// Number of sound-effect slots; it sizes mSeId and is the SoundPool's maximum stream count.
	private static final int MAX_SE =1;	
	// Language code from the launching intent; "ja" selects Japanese dialog text, and any other
	// value, null included, selects English.
	String lang;
	private MainView		mMainView;
	private EditText mEditText;				// GC回収対策で変数にしておく
	private SoundPool mSoundPool;
	private MediaPlayer	 mBgm;
	private AlertDialog.Builder mDlgBuilder;
	private Handler mHandler;
	
	private boolean configBgm;  //true to play BGM
	private boolean configSe;  //true to play SE
	// Sound ids returned by SoundPool.load, indexed by constants such as SE_BTN; playSE and
	// playBigSE look their argument up here.
	private int mSeId[] =new int[MAX_SE];
	static final int SE_BTN =0;
	
	// Parallel arrays with index 0 for this device and 1 for the peer; MainView.initData copies
	// both entries into its DataUnit pair.
	int userId[];
	String globalIp[];
	String localIp[];
	int portNum[];
	
	// Set by callGallery before the chooser opens, used as the result when the picker returns no
	// data, and deleted if the pick is cancelled.
	private Uri mPictureUri; 				// 画像の保存パス
	private static final int INTENT_RESULT_IMG =0;			// インテントの結果番号

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The launcher must supply lang plus the userId, globalIp, localIp and port arrays with at
		// least two entries each, since the loop below and MainView.initData read indices 0 and 1.
		Intent intent = getIntent();
		lang =intent.getStringExtra("lang");
		
		userId =intent.getIntArrayExtra("userId");
		globalIp =intent.getStringArrayExtra("globalIp");
		localIp =intent.getStringArrayExtra("localIp");
		portNum =intent.getIntArrayExtra("port");
		
		for(int i=0; i<2; i++){
			Log.v("テスト", "Id ="+userId[i]);
			Log.v("テスト", "globalIp ="+globalIp[i]);
			Log.v("テスト", "localIp ="+localIp[i]);
			Log.v("テスト", "port ="+portNum[i]);
		}
		
		// ユーザーの設定に従う
		SharedPreferences configPref =getSharedPreferences("config", MODE_PRIVATE);
		// Both switches default to true when the key is absent, and they must be read before
		// loadSound, which only creates the SoundPool when configSe is on.
		configBgm  =configPref.getBoolean("bgmCheck", true);
		configSe  =configPref.getBoolean("seCheck", true);
		loadSound();

		// 画面設定
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Created on the UI thread, so work posted by createDialog and makeToast runs there.
		mHandler =new Handler();

		// 表示するものを生成
		mMainView =new MainView(this);
		
		// 画面表示を横並びでする
		LinearLayout screenLayout =new LinearLayout(this);
		screenLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// 描画部分と入力欄を縦に並べる
		LinearLayout drawLayout =new LinearLayout(this);
		drawLayout.setOrientation(LinearLayout.VERTICAL);
		
		// メッセージ入力部分を生成				
		LinearLayout editLayout =new LinearLayout(this, null);
		editLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// 最大までの描画する距離を決定
		Display display =getWindowManager().getDefaultDisplay();
		float viewWidth  = display.getWidth();
		float viewHeight = display.getHeight();
		float screenWidth =viewWidth;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Status bar height is estimated as 25dp rounded up; for example, density 2.0 removes 50px
		// from the usable height.
		float statusBarHeight =(float) Math.ceil(25 * metrics.density);
		viewHeight -=statusBarHeight;
		// 横幅が縦幅の何倍あるか確認
		float HIGH_RATE =(float)640 / (float)1000;
		float viewRate =(float)viewWidth / (float)viewHeight;
		if(viewRate > HIGH_RATE){
			// 横幅が長い時はビューの大きさを縦幅に合わせる
			viewWidth =viewHeight * HIGH_RATE;
			// 余白を左右に均等になるようにする
			float rightMargin =(float)(screenWidth - viewWidth)/2;
			float margin =(float)rightMargin;
			// 余白部分を追加
			LinearLayout.LayoutParams param =new LinearLayout.LayoutParams((int)margin, (int)viewHeight);
			View emptyView =new View(this);
			screenLayout.addView(emptyView, param);
		}
		
		// CanvasViewと編集欄を追加
		LinearLayout.LayoutParams param;
		mEditText =new EditText(this);
		// The field takes four fifths of the view width and the button the remaining fifth, so
		// both fit on one row.
		mEditText.setWidth(((int)((viewWidth/5)*4)));
		mEditText.setHint("メッセージを入力");
		// 最大文字列を制限
		InputFilter[] inputFilter =new InputFilter[1];
		// Caps typed messages at 48 characters.
		inputFilter[0] =new InputFilter.LengthFilter((int)48);
		mEditText.setFilters(inputFilter);
		// キーボード以外の場所を押すとキーボードが消える挙動
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					InputMethodManager inputMethodMgr =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		Button btn =new Button(this);
		btn.setText("送信");
		btn.setWidth(((int)(viewWidth/5)));
		
		// 送信ボタンを押した時の押下時の処理
		btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				// Scene 2 is MainView's connected chat state; in any other scene the text stays in
				// the field and a "not connected" dialog is shown instead.
				if(mMainView.scene ==2){
					String sendMsg =mEditText.getText().toString();
					// The field is cleared before sending so the next message starts empty;
					// MainView.sendMsg both shows the text locally and sends it over UDP.
					mEditText.setText("");
					// 送信
					mMainView.sendMsg(sendMsg);
					// キーは隠す
					InputMethodManager inputMethodMgr =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					String dlgTitleText;
					String dlgMainText;
					String dlgBtnText;
					if("ja".equals(lang)){
						dlgTitleText ="エラー";
						dlgMainText ="未接続です";
						dlgBtnText ="閉じる";
					}else{
						dlgTitleText ="Error";
						dlgMainText ="connect error";
						dlgBtnText ="Close";
					}
					createDialog(dlgTitleText, dlgMainText, dlgBtnText);
				}
			}
		});
		
		editLayout.addView(mEditText);
		editLayout.addView(btn);
			
		// Weight 1 lets the drawing view take all the height left over after the input row.
		LinearLayout.LayoutParams lparam =new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		lparam.weight =1.0f;
		drawLayout.addView(mMainView, lparam);
		drawLayout.addView(editLayout);
		// drawLayout gets the computed view size, so on wide screens it sits right after the
		// spacer.
		param =new LinearLayout.LayoutParams((int)viewWidth, (int)viewHeight);
		screenLayout.addView(drawLayout, param);
		setContentView(screenLayout);
	}
	
	@Override public void onResume(){
		super.onResume();
	}

	@Override protected void onPause(){
		super.onPause();
	}

	@Override protected void onDestroy(){
		super.onDestroy();
		// Teardown runs here so the UDP link and audio are released whenever the activity is
		// destroyed.
		exitGame();
	}
	
	// キーボードを閉じる
	public void closeKeyBoard(){
		InputMethodManager inputMethodMgr =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Every view in the window shares the same token, so the keyboard hides whichever child
		// has focus.
		inputMethodMgr.hideSoftInputFromWindow(mMainView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/*
	 *  ゲームを終了する
	 */
	public void exitGame(){
		// 通信の破棄
		if(mMainView.libUDP !=null){
			mMainView.libUDP.killUDP();
		}
		// 音楽の破棄
		if(mBgm !=null){
			if(mBgm.isPlaying()){
				mBgm.stop();
			}
			mBgm.release();
			mBgm =null;
		}
		// SEの破棄
		if(mSoundPool !=null){
			mSoundPool.release();
			mSoundPool =null;
		}
		// 描画部分を破棄
		mMainView.releaseFlag =true;
		// アプリ終了
		finish();
	}

	/****************
	 * 音楽系のメソッド
	 _***************/
	
	// Play BGM during game
	public void playBGM(){
		// Plays only when the BGM setting is on and a player exists.
		if(configBgm){
			if(mBgm !=null){
				mBgm.start();
			}
		}
	}

	// Set BGM volume
	public void setVolumeBGM(float left, float right){
		if(configBgm){
			if(mBgm !=null){
				mBgm.setVolume(left, right);
			}
		}
	}

	// Play Sound Effect
	public void playSE(int seName){
		// seName indexes mSeId, e.g. SE_BTN (0); it plays at 0.8 volume on both channels, priority
		// 0, no loop, normal rate.
		if(configSe){
			if(mSoundPool !=null){
				mSoundPool.play(mSeId[seName], (float)0.8, (float)0.8, 0, 0, (float)1.0);
			}
		}
	}
	// Same as playSE but at full volume 1.0 on both channels.
	public void playBigSE(int seName){
		if(configSe){
			if(mSoundPool !=null){
				mSoundPool.play(mSeId[seName], (float)1.0, (float)1.0, 0, 0, (float)1.0);
			}
		}
	}
	
	// 画像送信
	public void pushSendImg(){
		// バージョンに応じた処理をする
        if (Build.VERSION.SDK_INT >= 23) {
            //6.0以上。パーミッションを取得
            requestPermission();
        }else {
        	// 以前のバージョンでは、ギャラリーを呼び出す
            callGallery();
        }
	}
	
	// ギャラリーを呼び出し、写真を選択する
	private void callGallery(){
		// Builds a chooser whose main entry picks any openable image and whose extra entry is the
		// camera, which writes into a MediaStore row created here.
		Log.v("テスト","ギャラリー呼び出し");
		// ギャラリー用インテント
		Intent albumIntent =new Intent(Intent.ACTION_GET_CONTENT);
		albumIntent.setType("image/*");

		albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
		//ファイル名（仮）作成。画像を特定するものなので重複しないようにする
		String fileSaveName =System.currentTimeMillis() + ".jpg";
		//保存するファイルのContentValueを作成
		ContentValues values =new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileSaveName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		//このuriにインテントから得られる画像データを保存
		mPictureUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		//カメラ用インテント
		Intent cameraIntent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
		// createChooser wraps the gallery intent, and EXTRA_INITIAL_INTENTS lists the camera
		// intent beside it.
		Intent intent =Intent.createChooser(albumIntent, "Select Image");
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
		//startActivityForResultを呼び出す
		startActivityForResult(intent, INTENT_RESULT_IMG);
	}
	
	// ギャラリーとカメラの許可を取得するメソッド
    private void requestPermission(){
        // 既に許可している
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 必要なパーミッションを許可していたのでギャラリーを呼び出す
            callGallery();
        }
        // 許可していない場合、ダイアログを出して許可を得る
        else{
            // Request code 1 must match the case in onRequestPermissionsResult, which opens the
            // gallery once access is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }
	
    // 許可ダイアログで結果数受け取り
    @Override public void onRequestPermissionsResult(int requestCode,  @NonNull String permissions[],  @NonNull int[] grantResults) {
        // Only request code 1 is handled; an empty or denied result shows an explanatory dialog
        // whose button does nothing else.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可された時の処理
                    callGallery();
                } else {
                    // それでも引き続き拒否された時の処理
        			Resources res =getResources();
        			String msg;
        			if("ja".equals(lang)){
        				msg ="ギャラリーへのアクセスを許可して下さい";
        			}else{
        				msg ="Please allow access to the gallery";
        			}
        			new AlertDialog.Builder(this)
        					.setIcon(jp.peldavio.blackjack.R.drawable.ic_launcher)
        					.setTitle(res.getString(R.string.appName))
        					.setMessage(msg)
        					.setPositiveButton(res.getString(R.string.close), new DialogInterface.OnClickListener(){
        							@Override public void onClick(DialogInterface dialog, int which){
        							}
        					}).show();
                }
                break;
            }
        }
    }
	
	// Intentでログテキストを送信
	public void pushSaveLogText(){
		// Uses the generic SEND action so the user picks any app that accepts plain text; the body
		// is the chat log from UserMsg.makeLogText.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.setType("text/plain");
		//渡したい文字を出力して表示
		String logText =mMainView.userMsg.makeLogText();
		intent.putExtra("android.intent.extra.TEXT", logText);
		startActivity(intent);
		
	}
	
	// Intentから帰ってきたとき
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any failure during lookup or decoding is caught below and shown in a dialog carrying the
		// exception text.
		try{
			//requestCodeを確認
			if(requestCode ==INTENT_RESULT_IMG){
				//resultCodeを確認
				if(resultCode ==RESULT_OK){
					Uri resultUri;
					//dataの中身がnullかどうかで画像を取得したのかカメラで撮ったものかわかる
					if(data ==null){
						 resultUri =mPictureUri;
					}else{
		                resultUri =data.getData();
		            }
					// 初期化
					mPictureUri =null;
					//画像の位置を取得
		            String path =null;
		            ContentResolver cr = getContentResolver();
		            String[] columns = {MediaStore.MediaColumns.DATA};

					// content://形式の画像のアドレスを取得
		            Cursor c = cr.query(resultUri, columns, null, null, null);
		            c.moveToFirst();
		            path = c.getString(0);

		            // 4.4以下の場合はデータがあるが、４.４以降の場合、遅くなるが以下の処理をする
		            if(path == null && Build.VERSION.SDK_INT >= 19){
		                String strDocId = DocumentsContract.getDocumentId(data.getData());
		                String[] strSplittedDocId = strDocId.split(":");
		                String strId = strSplittedDocId[strSplittedDocId.length - 1];
		                Cursor crsCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA}, "_id=?", new String[]{strId}, null);
		                crsCursor.moveToFirst();
		                path = crsCursor.getString(0);
		            }
				    // Bitmap型の変数を生成
		            Bitmap bmp =null;
		            // 画像のアドレスからメモリは読み込まず、サイズを取得する
		            BitmapFactory.Options options =new BitmapFactory.Options();
		            // Bounds-only pass: decodeFile fills outWidth and outHeight without allocating
		            // pixels.
		            options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(path, options);
		            int imgWidth =options.outWidth;
		            int imgHeight =options.outHeight;

		            // Non-positive sizes mean the file could not be decoded, and nothing is sent.
		            if(0 < imgWidth && 0 < imgHeight){
		            	// 長辺から縮小率を計算
		            	int size;
		            	if(imgWidth > imgHeight){
		            		// Integer division of the longer side by 500: 4000×3000 gives 8 and
		            		// about 500×375; 6000 gives 12, which the decoder rounds down to the
		            		// power of two 8, giving 750.
		            		size =(int)((float)imgWidth / (float)MAX_IMG_SIZE);
		            	}else{
		            		size =(int)((float)imgHeight / (float)MAX_IMG_SIZE);
		            	}
	            		options.inSampleSize =size;
		                options.inJustDecodeBounds =false;
		                // Sizes 0 and 1, meaning a longer side under 1000 px, decode at full size.
		                if(size >1){
			                bmp =BitmapFactory.decodeFile(path, options);
			            }else{
			                bmp =BitmapFactory.decodeFile(path);
			            }

		                // 送信
		                mMainView.sendImg(bmp);
					}
				}else{
					//失敗したときtempファイルを削除
					if(mPictureUri !=null){
						getContentResolver().delete(mPictureUri, null, null);
						mPictureUri =null;
					}
				}
			}
	   }catch(Exception e){
		   Log.v("テスト", "ギャラリー画像の読み込み失敗"+e);
			String dlgTitleText;
			String dlgMainText;
			String dlgBtnText;
			// Uses MainView's copy of lang, which it took from this activity at construction.
			if("ja".equals(mMainView.lang)){
				dlgTitleText ="読み込みエラー";
				dlgMainText =""+e;
				dlgBtnText ="閉じる";
			}else{
				dlgTitleText ="img load error";
				dlgMainText =""+e;
				dlgBtnText ="close";
			}
			createDialog(dlgTitleText, dlgMainText, dlgBtnText);
	   }
	}
	
    //戻るボタンが押された時の処理
	@Override public boolean onKeyDown(int keyCode,KeyEvent event){
		// The Back key opens a non-cancellable confirm dialog and consumes the event; other keys
		// return false so default handling continues.
		String dlgMainText;
		String dlgBtnYesText;
		String dlgBtnNoText;
		if("ja".equals(lang)){
			dlgMainText ="アプリを終了しますか?";
			dlgBtnYesText ="はい";
			dlgBtnNoText ="いいえ";
		}else{
			dlgMainText ="Exit the app?";
			dlgBtnYesText ="Yes";
			dlgBtnNoText ="No";
		}
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
			.setMessage(dlgMainText)
			.setCancelable(false)
			.setPositiveButton(dlgBtnYesText, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id){
			    	// "Yes" finishes the activity, which leads to onDestroy and exitGame.
			    	MainActivity.this.finish();
			    }
			})
			.setNegativeButton(dlgBtnNoText, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id){
			    	dialog.cancel();
			    }
			})
			.show();
			return true;
		}
		return false;
	}
	
	/******************
	 * 他のメソッドから
	 * ダイアログ出す用のメソッド
	 *****************/
	public void createDialog(final String dlgTitleText, final String dlgMainText, final String dlgBtnText){
		// A non-null mDlgBuilder means a dialog is showing, and further calls are dropped until
		// its button clears it.
		if(mDlgBuilder ==null){
			final Activity ac =this;
			// The builder is created and shown inside the post, on the UI thread.
			mHandler.post(new Runnable() {
				@Override public void run(){
					mDlgBuilder =new AlertDialog.Builder(ac);
					mDlgBuilder.setTitle(dlgTitleText);
					mDlgBuilder.setMessage(dlgMainText);
					mDlgBuilder.setCancelable(false);
					mDlgBuilder.setPositiveButton(dlgBtnText, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which){
					    	// Clearing the builder lets the next createDialog call show a dialog
					    	// again.
					    	mDlgBuilder =null;
					    }
					});
					mDlgBuilder.show();
				}
			});
		}
	}
	
	// 画像保存用のメソッド
	public void saveBitmap(Bitmap saveImage) throws IOException {
	    // Saves the bitmap as a quality-100 JPEG named by local time to the second and registers
	    // it in MediaStore; on API 29+ the store places it under Pictures/MyPhoto, earlier levels
	    // write to MyPhoto at the external storage root.
	    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/MyPhoto/");
	    // A SecurityException from creating the folder is logged and rethrown to the caller.
	    try {         if (!file.exists()) {file.mkdir();}
	    } catch (SecurityException e) {
	        e.printStackTrace();
	        throw e;
	        
	    }
	    Date mDate = new Date();
	    SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    String fileName = fileNameDate.format(mDate) + ".jpg";
	    String AttachName = file.getAbsolutePath() + "/" + fileName; 
	    if (Build.VERSION.SDK_INT >= 29) {
	        // From Android 10 on the media store places the file (an app targeting 30+ may set no DATA path nor make a
	        // top-level folder): the row is made under Pictures/MyPhoto and the image written to that row's file.
	        ContentValues row = new ContentValues();
	        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        row.put(MediaStore.Images.Media.TITLE, fileName);
	        row.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
	        row.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MyPhoto");
	        // insert returns the new row's URI, which is opened for writing the JPEG bytes.
	        java.io.OutputStream out = getContentResolver().openOutputStream(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
	        saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.close();
	        return;
	    }

	    // Below API 29 the file is written directly, and the MediaStore row is added afterwards
	    // with its DATA path so gallery apps can list it.
	    try { 
	        FileOutputStream out = new FileOutputStream(AttachName);
	        saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.flush();
	        out.close(); 
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    }
	    
	    ContentValues values = new ContentValues();
	    ContentResolver contentResolver = this.getContentResolver();
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.Media.TITLE, fileName);
	    values.put(MediaStore.Images.Media.DATA, AttachName);
	    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	// トースト表示
	public void makeToast(final String toastText){
		// Posts to the UI handler so callers on any thread can show a toast; showToast displays it
		// for the short duration.
		final String text =toastText;
		mHandler.post(new Runnable() {
			@Override public void run(){
		    	showToast(text);	
			}
		});
	}
	
	// トースト表示ログ
	@SuppressWarnings("deprecation")
	private void showToast(String toastText){
		Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT).show();
	}
			
	/****************
	 * 音楽系のメソッド
	 _***************/
	
	// 効果音をロード
	@SuppressWarnings("deprecation")
	private void loadSound(){
		// BGM再生
		if(configBgm){
		}
		// SE再生
		if(configSe){
			// One stream at most, on the music stream; load returns the id kept in slot 0
			// (SE_BTN), and since loading is asynchronous an early play may be silent.
			mSoundPool =new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			mSeId[0] =mSoundPool.load(getApplicationContext(), R.raw.se8, 0);
		}
	}	
}
