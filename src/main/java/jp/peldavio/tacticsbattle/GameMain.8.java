package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This file holds part of the GameMain class. It covers loading the map and character
 * graphics on a background thread, handing the loaded results back to the main handler,
 * and receiving network data for the connected players.
 */
public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {

   public static GameMain instance;

   private MainActivity _activity;

   private Server mServer;
   private UDPSocketThread mItemRegUDPThread;
   private UDPSocketThread2 mEnemyPlayerUDPThread;
   private boolean mIsServer;

   private volatile int mAppStatus = 0;

   //フィールド
   private Thread mLocalResourceLoaderThread;   //ローカルリソースロードスレッド
   
   private volatile boolean mExitSwitch;   //スレッド強制終了スイッチ
   private volatile boolean _connect_fail_close = false;

   private String mMapBGFileName;   //マップ背景画像名
   private Bitmap mMapBG;              //マップ背景ビットマップ
   private Bitmap[][] mChrEffectImageArray;   //キャラ効果演出ビットマップ配列
   private int _field_cell_rows;               //マップ縦マスサイズ
   private int _field_cell_cols;               //マップ横マスサイズ
   private int _field_view_width;      //マップ横サイズ
   private int _field_view_height;     //マップ縦サイズ
   private int _field_cell_width;      //セルサイズ横
   private int _field_cell_height;     //セルサイズ縦

   private volatile boolean mResourceLoaded;

   Handler mHandler;

   HashMap<String, Bitmap> mServerResourceBitmap;    //サーバーからロードされたリソースのマップ
   HashMap<String, String> mServerResourcePath;    //サーバーのリソースパス

   private Player[] mPlayerList;     //キャラデータリスト

   private ArrayList<Command> mCommandList;
   int mSendCommandNo;
   private String mCommandTemplate = "[:id:]:[:no:]:[:command:]/[:params:]";
   
   public void loadResource()
   {
      mLocalResourceLoaderThread = new Thread(new Runnable() {            
         @Override
         public void run() {
            //すべてのアイテムを所持しているとしてローカルから設定画像ロード
            {
               // Every flag is set to 1, so each gated effect below is loaded; the flags only
               // choose which effect rows exist once real item ownership is fed in.
               final int[] item_flag;
               item_flag = new int[21];
               for (int i = 0; i < item_flag.length; i++)
               {
                  item_flag[i] = 1;
               }
               // There are 18 effect rows, one per switch case below, each with 8 animation
               // frames.
               mChrEffectImageArray = new Bitmap[18][];
               
               // Effects are drawn at 1.5 times the cell size, truncated to int; a 40x40 cell
               // gives 60x60 effect frames.
               int e_width = (int)(_field_cell_width * 1.5);
               int e_height = (int)(_field_cell_height * 1.5);
               Bitmap effect_img;
               Bitmap effect_resized_img;

               for (int i = 0; i < mChrEffectImageArray.length; i++)
               {
                  mChrEffectImageArray[i] = new Bitmap[8];
                  for (int j = 0; j < mChrEffectImageArray[i].length; j++)
                  {
                     // This is checked once per frame, so setting the exit switch stops the load
                     // within one decode instead of after all 18x8 images.
                     if(mExitSwitch) return;
                     effect_resized_img = null;
                     switch (i)
                     {
                         case 0:
                             if (item_flag[17] > 0)
                             {
                                 // Frame names are numbered from 1, so slot j holds resource
                                 // "..._(j+1)", giving "_1" through "_8". A zero id means no such
                                 // drawable and the slot is skipped.
                                 int res_id = _activity.getResources().getIdentifier("ceff_blinded_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         // createScaledBitmap can hand back the source itself when
                                         // no scaling is needed, so the source is recycled only
                                         // when a distinct copy was made; recycling a shared one
                                         // would leave the stored image unusable.
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 1:
                             if (item_flag[18] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_blinded_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }
                             break;

                         case 2:
                             if (item_flag[15] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_poisoned_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 3:
                             if (item_flag[16] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_poisoned_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 4:
                             if (item_flag[8] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_thundered_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 5:
                             if (item_flag[9] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_thundered_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 6:
                             if (item_flag[14] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_allcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 7:
                             if (item_flag[10] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_apcared_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 8:
                             if (item_flag[11] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_apcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 9:
                             if (item_flag[4] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_revival_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 10:
                             if (item_flag[5] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_revival_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 11:
                             if (item_flag[2] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_hpcare_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 12:
                             if (item_flag[3] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_hpcare_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 13:
                             if (item_flag[12] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_spcared_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 14:
                             if (item_flag[13] > 0)
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_spcared_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         // Rows 15-17 are not gated by any item flag and are always attempted.
                         case 15:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_change_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 16:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_sc_cat_w_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;

                         case 17:
                             {
                                 int res_id = _activity.getResources().getIdentifier("ceff_sc_cat_s_" + (j + 1), "drawable", _activity.getPackageName());
                                 if (res_id != 0)
                                 {
                                     effect_img = BitmapFactory.decodeResource(_activity.getResources(), res_id);
                                     if (effect_img != null)
                                     {
                                         effect_resized_img = Bitmap.createScaledBitmap(effect_img, e_width, e_height, true);
                                         if(effect_resized_img != effect_img)
                                         {
                                             effect_img.recycle();
                                         }
                                     }
                                 }
                             }

                             break;
                     }

                     // Slots whose resource is missing, fails to decode or is gated off stay null,
                     // so drawing code must allow for null frames.
                     if (effect_resized_img != null)
                     {
                         mChrEffectImageArray[i][j] = effect_resized_img;
                     }
                  }
               }
            }
            
            //背景画像ロード
            {
               // Only the background passes a file date; character images pass 0.
               long map_bg_date = MainActivity.instance.getFileDate(mMapBGFileName);
               loadImage(mMapBGFileName, mServerResourcePath.get(mMapBGFileName), map_bg_date);
            }
            //キャラ画像ロード
            {
               for (int i = 0; i < mPlayerList.length; i++)
               {
                  // Each player has one base sheet "chr_img_i" plus three extra images with
                  // suffixes _2, _3 and _4.
                  loadImage("chr_img_" + i,  mServerResourcePath.get("chr_img_" + i), 0);
                  for(int j = 0; j < 3; j++)
                  {
                      loadImage("chr_img_" + i + "_" + (j + 2), mServerResourcePath.get("chr_img_" + i + "_" + (j + 2)), 0);
                  }
               }
            }
           
            
            // This checks again after the network and disk loads, which can be slow, so an exit
            // request skips the slicing work.
            if(mExitSwitch) return;            

            for (int i = 0; i < mPlayerList.length; i++)
            {
               // Players with no image name get no ImageList at all, so it stays unset for them.
               if(mPlayerList[i].ImageName != null)
               {
                  //パーツに分割
                  Bitmap img = null;
                  // The server map may be absent. In that case ImageList is still created but the
                  // 16 cell slots stay empty.
                  if(mServerResourceBitmap != null)
                  {
                     img = mServerResourceBitmap.get("chr_img_" + i);
                  }
                  // There are 22 slots: 0-15 hold the sheet cells, 16-18 hold the scaled
                  // "_2".."_4" images, and 19-21 are filled from those same images by the second
                  // loop below.
                  mPlayerList[i].ImageList = new Bitmap[22];
                  if (img != null)
                  {
                      Bitmap cellImage;
                      int srcWidth = img.getWidth() / 3;
                      int srcHeight = img.getHeight() / 6;

                      for (int j = 0; j < 16; j++)
                      {
                          // The sheet is cut as a 3-column by 6-row grid, read left to right and
                          // then down, but only the first 16 cells are taken. With a 96x192 sheet
                          // each cell is 32x32, and j=15 is column 0, row 5.
                          cellImage = Bitmap.createBitmap(img, (j % 3) * srcWidth, (j / 3) * srcHeight, srcWidth, srcHeight);
                          // Cells are scaled to exactly one field cell without filtering, which
                          // keeps pixel edges sharp.
                          mPlayerList[i].ImageList[j] = Bitmap.createScaledBitmap(cellImage, _field_cell_width, _field_cell_height, false);
                      }
                  }

                  if (mExitSwitch) return;
                  for (int j = 0; j < 3; j++)
                  {
                      Bitmap img_ = mServerResourceBitmap.get("chr_img_" + i + "_" + (j + 2));
                      mPlayerList[i].ImageList[j + 16] = Bitmap.createScaledBitmap(img_, (int)(_field_cell_width * 1.5), (int)(_field_cell_height * 1.5), false);
                  }
                  //負の幅で左右反転した画像を作成
                  for (int j = 0; j < 3; j++)
                  {
                      Bitmap img_ = mServerResourceBitmap.get("chr_img_" + i + "_" + (j + 2));
                      mPlayerList[i].ImageList[j + 19] = Bitmap.createScaledBitmap(img_, -(int)(_field_cell_width * 1.5), (int)(_field_cell_height * 1.5), false);
                  }
               }
            }
            
            // The result goes back through the handler so onResourceLoaded runs on the handler's
            // thread, not on this loader thread. Nothing is posted if exit was requested.
            if(!mExitSwitch)
            {
               mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     onResourceLoaded();
                  }
               });
            }
         }
      });
      
      // If exit is already requested, the thread is built but never started, so onResourceLoaded
      // is never reached.
      if(!mExitSwitch)
      {
         mLocalResourceLoaderThread.start();
      }
   }
   
   public Bitmap getMapBG()
   {
      return mMapBG;
   }
   
   /**
    * Listeners are told before the flag is set, so code polling mResourceLoaded sees true only
    * after the activity has been notified.
    */
   private void onResourceLoaded() {
      MainActivity.instance.onServerResourceLoaded();
      mResourceLoaded = true;
   }

   public int getFieldCellCols() {
      return _field_cell_cols;
   }

   public int getFieldCellRows() {
      return _field_cell_rows;
   }

   public int getFieldCellWidth() {
      return _field_cell_width;
   }

   public int getFieldCellHeight() {
      return _field_cell_height;
   }
   
   public int getFieldWidth(){
      return _field_view_width;
   }
   
   public int getFieldHeight(){
      return _field_view_height;
   }
   
   /**
    * info_list is indexed by player slot and must have at least as many entries as mPlayerList.
    * Null entries leave that player's address data as it was.
    */
   public void setConnectResult(UDPSocketThread2 thread, ConnectionHandlerThread.IPInfo[] info_list)
   {
      for(int i = 0; i < mPlayerList.length; i++)
      {

         ConnectionHandlerThread.IPInfo info = info_list[i];
         if (info != null)
         {
             if (info.GlobalIP == null)
             {
                 mPlayerList[i].GlobalIP = null;
             }
             else
             {
                 // A new String is made from each address, so the player keeps its own instance
                 // instead of sharing the one in info.
                 mPlayerList[i].GlobalIP = new String(info.GlobalIP);
             }

             if (info.LocalIP == null)
             {
                 mPlayerList[i].LocalIP = null;
             }
             else
             {
                 mPlayerList[i].LocalIP = new String(info.LocalIP);
             }

             if (info.UDPIP == null)
             {
                 mPlayerList[i].UDPIP = null;
             }
             else
             {
                 mPlayerList[i].UDPIP = new String(info.UDPIP);
             }

             mPlayerList[i].Port = info.Port;
         }
      }
      
      // The receiver is registered only after all addresses are stored, so incoming data never
      // sees half-filled players.
      mEnemyPlayerUDPThread = thread;
      mEnemyPlayerUDPThread.setReciver(this);
   }
   
   private synchronized void sendCommand(int id, String command, String command_params)
   {
      String command_line = mCommandTemplate.replace("[:id:]", String.valueOf(id));
      // For id 2, counter 7, command "MOVE" and params "3,4" the template gives "2:7:MOVE/3,4".
      // With null params it gives "2:7:MOVE/", so the slash is always present.
      command_line = command_line.replace("[:no:]", String.valueOf(mSendCommandNo)).replace("[:command:]", command);
      if (command_params == null)
      {
          command_line = command_line.replace("[:params:]", "");
      }
      else
      {
          command_line = command_line.replace("[:params:]", command_params);
      }
      if (mIsServer)
      {
          mServer.sendCommand(command_line);
      }
      else
      {
          // A client only queues the command here together with its number; it is not sent from
          // this method.
          mCommandList.add(new Command(mSendCommandNo, command_line));
      }
      // The counter advances on both paths, so server-sent and queued commands share one rising
      // sequence. The method is synchronized so two callers cannot take the same number.
      mSendCommandNo++;
   }
   
   private void onConnectionFailExit()
   {
      // The flag makes this run once. Repeated failure reports do not quit the thread twice or
      // close the activity twice.
      if(!_connect_fail_close)
      {
         
         _connect_fail_close = true;
         
         if(mEnemyPlayerUDPThread != null)
         {
            mEnemyPlayerUDPThread.quit();
            try{
               mEnemyPlayerUDPThread.wait(360);
            }
            catch(Exception e)
            {
               
            }
            // The field is cleared so onUDPRecv no longer matches this thread as the enemy sender.
            mEnemyPlayerUDPThread = null;
         }
         _activity.onConnectingFailClose();
      }
   }

   @Override
   public boolean onUDPDataError(UDPSocketThread sender, int error) {
      // Errors are reported as handled with no further action.
      return true;
   }

   @Override
   public synchronized boolean onUDPDataRecv(UDPSocketThread sender, final String data) {
      // Only data from the item registration thread that has a name is forwarded; anything else is
      // dropped but still reported as handled.
      if (sender == mItemRegUDPThread && mItemRegUDPThread.Name != null)
      {
          
          // Handling is moved to the handler's thread, and data is final so the runnable can
          // capture it.
          mHandler.post(new Runnable(){
              @Override
              public void run() {
                  onItemServerSendData(mItemRegUDPThread.Name, data);
              }});
      }
      return true;
   }
   
   @Override
   public void onUDPError(UDPSocketThread2 sender, int error) {
      
   }

   @Override
   public synchronized void onUDPRecv(UDPSocketThread2 sender, final String data, int connectType, int port) {
      // Data is ignored once exit is requested or once the app status reaches 11 or more.
      if(sender != null && data != null && !mExitSwitch && mAppStatus < 11){

         // Only the thread currently registered as the enemy link is accepted, so a replaced or
         // cleared thread cannot deliver stale data.
         if (sender == mEnemyPlayerUDPThread)
         {
             onEnemyPlayerSendData(data);
         }

      }

   }

}
