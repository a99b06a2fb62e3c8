/*
 * Lays out and drives the overlay controls that sit on a game view: a hidden end button, an item
 * holder, a revival panel and a talk panel. setGameView must run before initContents, since
 * initContents sizes and places every control from the game view's dimensions and wires the item
 * holder's clicks to it. Button presses arrive as command strings in onCommand, which opens or
 * closes panels, forwards skill and potion actions to the game view, or finishes the activity.
 * Each frame, processComponent shows the revival panel while the player's HP is at or below zero
 * and hides it once HP is positive.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.HashMap;

/**
 * Listens to its own end button so that a click goes through the same onCommand path as the other
 * commands.
 */
public class TacticsBossDisplayView extends TacticsBossScreenComponentContainer implements
		TacticsBossScreenComponent.OnClickedListener {

	/**
	 * Set by setGameView and added at the origin; it receives item, potion and skill actions.
	 */
	private TacticsBossGameView 			_game_view;
	
	private TacticsBossImageIconButton 		_end_button;
	
	private TacticsBossItemHolder 			_item_holder;
	
	private TacticsBossRevivalPanel 		_revival_panel;
	
	private TacticsBossTalkPanel 			_talk_panel;
	
	/**
	 * The main activity's handler, used to post the delayed auto-close of the talk panel.
	 */
	private Handler 						_handler;
			
	// Each line: talk number, Japanese text, English text (tab separated)
	private String[] _message_items = new String[]{
			"101\tよろしく！\tBeing moderate",
			"102\tはじめまして\tNice to meet u",
			"103\tこんばんは\tGood evening!",
			"104\tこんにちは\tHello!",
			"105\tありがとう\tThanks!",
			"106\tお手柔らかに\tDo it gently",
			"107\tまた会ったね\tHello,again",
			"108\tワクワクするぜ\tGet excited!",
			"109\t先輩、宜しくです\tSenior!TYIA",
			"110\t新入りさんよろ！\tHi,newbie!",
			"111\t新参者です。\tI'm a newbie",
			"112\tごめん！\tSorry!",
			
			"201\t（￣□￣；）！！ \t（￣□￣；）！！",
			"202\tヽ(≧▽≦)ﾉ.\tヽ(≧▽≦)ﾉ.",
			"203\t(。-`ω-)ンー\t(。-`ω-)ンー",
			"204\t(´Д｀υ) \t(´Д｀υ) ",
			"205\t(( ；ﾟДﾟ))ﾌﾞﾙﾌﾞﾙ\t(( ；ﾟДﾟ))ﾌﾞﾙﾌﾞﾙ",
			"206\t(｀・ω・´)ｷﾘｯ\t(｀・ω・´)ｷﾘｯ",
			"207\t（´・ω・｀）ｼｮﾎﾞｰﾝ\t（´・ω・｀）ｼｮﾎﾞｰﾝ",
			"208\t(｀Д´) ムキー!\t(｀Д´) ムキー!",
			"209\tヽ(；´Д｀)ノﾔﾒﾃｰ\tヽ(；´Д｀)ノﾔﾒﾃｰ",
			"210\tﾌｵ(卍(＾ω＾)卍)\tﾌｵ(卍(＾ω＾)卍)",
			"211\t( ﾟ∀ﾟ )ｷﾀ━━！ \t( ﾟ∀ﾟ )ｷﾀ━━！ ",
			"212\t( 艸｀*)ププッ \t( 艸｀*)ププッ ",
			"213\torz\torz",
			"214\tktkr\tFinally!",
			"215\twwwww\tlol",
			"216\tえーーー\tWow",
			"217\t見事なコンボだ\tGreat combos",
			"218\t君、強そうw\tYou look strong!",
			"219\t負ける気がしない\tI never lose",
			"220\tギリギリw\tThat was close!",
			"221\t連敗中・・・\tLosing streak",
			"222\tやばい！\tWTF!",
			"223\tなん・・・だ・・・と!?\tWhat?",
			
			"301\t乙\tcya",
			"302\t神様～！\tomg",
			"303\tおかぁさ～ん！\tMamma!!",
			"304\tやったか！？\tFinish?!",
			"305\t今日の君120点\tYou are 120pt.",
			"306\tルミナス！\tLUMINAS!",
			"307\t惚れちゃいそう\tI may love u",
			"308\tやっぱ私強いわｗ\tI'm really strong",
			"309\tやっぱ私弱いわｗ\tI'm really weakly",
			"310\t課金マジックｗ\tCharging magic",
			
			"401\tカモーン\tI will beat you!" ,
			"402\tかかってきなさい\tCome on!" ,
			"403\t諦めない！\tI don't give up！" ,
			"404\t私を怒らせたな？\tYou are softy!" ,
			"405\t憶えてろよ！\tDon’t forget!" ,
			"406\tかわせるかな？\tCan u dodge?" ,
			"407\t3秒でボンッだ\tInstant killing!" ,
			"408\t許さん\tI don't forgive" ,
			"409\t私を見くびるな\tHold me cheap!" ,
			"410\t思い知りなさい\tKnow yourself" ,
			"411\tこの程度かい？\tIs that all?" ,
			"412\tガッカリだよ・・・\tYou let me down" ,
			"413\t今何かした？\tWhat'd you do?" ,
			"414\t無課金で悪い？\tdammit!" ,
			"415\tみたか課金パワー\trekt" ,
			"416\t私の力を知れ！\tKnow my power!" ,
			"417\t遊びはここまでだ\tPlay time is over" ,
			
			"701\t陣形！集まって\tPlease gather",
			"702\tスポットは無視！\tSpot is ignored",
			"703\tスポットを優先！\tpriority to a spot",
			"704\t連携優先！\tpriority to cooperation",
			"705\t移動します\tI will move",
			"706\tスポットに行こう\tGo to the spot",
			"707\t陣形変えて\tChange battle formation",
			"708\t陣形解散して\tDissolve battle formation",
			"709\tスキル連携して\tSkill cooperate",
			"710\t連携攻撃して\tAttack cooperate",
			"711\tリーダー交代して\tChange the leader",
			"712\t陣形後退\tBattle formation retreat",
			"713\t陣形前進\tBattle formation progress",
			"714\t解散します！\tI dissolve battle formation",
			"715\tこのまま保って！\tKeep it",
			"716\t戻ってきて！\tCome back!",
			"717\t位置を代えて\tChange a position",
			"718\t諦めないで\tDon't give up",
			"719\t絶対倒そう！\tLet's defeat!",
			"720\t通信切らないで！\tDon't disconnect",
			"721\t逃げて\tEscape",
			"722\tアイテム使って\tUse the item",
			"723\t回復して\tHeal me",
			
			"801\tリーダーやります\tI want to be a leader",
			"802\tリーダー任せます\tPlz become a leader",
			"803\t陣形へ移動する\tGo to battle formation",
			"804\t陣形は組まない\tNot go battle formation",
			"805\t布陣します\tI take up position",
			"806\t陣形解散します\tI dissolve battle formation",
			"807\t右上に行きます\tI go top right side",
			"808\t左下に行きます\tI go down left side",
			"809\t左上に行きます\tI go top left side",
			"810\t左下に行きます\tI go down left side",
			"811\t横に行きます\tI go aside",
			"812\t上に行きます\tI go top",
			"813\t下に行きます\tI go below",
			"814\t攻撃します\tI'm bad at",
			"815\tスキル使います\tI'm good at",
			"816\tアイテム使います\tI use item",
			"817\t逃げます\tI escape",
			"818\t大砲に行きます\tI go to gun",
			"819\tガンガンいきます\tI'll attack hard",
			"820\t後衛に行きます\tI go to the back",
			"821\t前衛に行きます\tI go in the vanguard",
			"822\t回復します\tI heal you",
	};
	
	public TacticsBossDisplayView(TacticsBossMainView root, int width,
			int height) {
		super(root);
		
		_handler = root.getMainActivity().getHandler();
		
		this.setSize(width, height);
	}
	
	public void setGameProcesser(TacticsBossGameProcesser processer){
		_game_view.setGameProcesser(processer);
	}

	public TacticsBossGameView getGameView() {
		return _game_view;
	}

	public void setGameView(TacticsBossGameView game_view) {
		_game_view = game_view;		
		addComponent(_game_view, 0, 0);
	}
	
	public void initContents(){
		 
		 // Sizes derive from one eleventh of the screen width: on a 1100-pixel-wide screen
		 // button_width is 100, the end button is 300 by (int)(300/2.5)=120, and it is centred
		 // horizontally with its middle at 60% of the game view height.
		 int button_width = (int)(getScreen().getWidth() / 11);
		 int end_width = button_width * 3;
		 int end_height = (int)(end_width / 2.5);
		 int end_x = _game_view.getWidth() / 2 - end_width / 2;
		 int end_y = (int)(_game_view.getHeight() * 0.6 - end_height / 2);
		 
		 Bitmap end_icon;
		 
		 // Language 0 gets the Japanese button image; any other value gets the English one.
		 if(TacticsBossMainActivity.instance.getLang() == 0){
			end_icon = TacticsBossMainActivity.instance.getImage("end_button_ja", "resource", end_width, end_height);
		}else{
			end_icon = TacticsBossMainActivity.instance.getImage("end_button_en", "resource", end_width, end_height);
		}
		
		_end_button =  new TacticsBossImageIconButton(getScreen(), null, end_icon, end_x, end_y);
		_end_button.setOnClickedListener(this);
		// Stays hidden until onGameResult reveals it.
		_end_button.setVisible(false);
		addComponent(_end_button);
		
		_item_holder = new TacticsBossItemHolder(getScreen(), this);
		_item_holder.setItemButtonClickedListener(_game_view);
		_item_holder.close();
		// Placed 66 pixels past the left edge, with its bottom a tenth of its own height above the
		// game view's bottom.
		addComponent(_item_holder, -66, _game_view.getHeight() - (int)(_item_holder.getHeight() * 1.1));
		
		int item_button_width = _item_holder.getButtonWidth();
		int item_button_height = _item_holder.getButtonHeight();
		
		// The revival panel reuses the item button size, so it must be built after the item
		// holder; it is then centred in this view.
		_revival_panel = new TacticsBossRevivalPanel(getScreen(),item_button_width, item_button_height);
		addComponent(_revival_panel, 0, 0);
		_revival_panel.setPosition((_width -  _revival_panel.getWidth()) / 2, (_height -  _revival_panel.getHeight()) / 2);
	
		HashMap<Integer, String> messages_dic = new HashMap<Integer, String>();
		int index = 1;
		
		// Column 1 holds Japanese and column 2 English; only language 1 picks English, so any
		// other value reads column 1.
		if(TacticsBossMainActivity.instance.getLang() == 1){
			index = 2;
		}
		
		for(int i=0; i<_message_items.length; i++){
			String line = _message_items[i];
			String[] chunks = line.split("\t");
			// Lines without all three tab-separated fields are skipped.
			if(chunks.length < 3){
				continue;
			}
			int talk_no = 0;
			
			// A number that fails to parse leaves talk_no at 0, which the check below rejects; a
			// repeated number would overwrite the earlier text.
			try{
				talk_no = Integer.parseInt(chunks[0]);
			}catch(Exception e){
			}
			
			if(talk_no > 0 && chunks[index] != null && chunks[index].length() > 0){
				messages_dic.put(talk_no, chunks[index]);
			}
		}
	
		_talk_panel = new TacticsBossTalkPanel(getScreen(), this);
		_talk_panel.setVisible(true);
		_talk_panel.init(messages_dic);
		
		// Placed at the game view's height, so it sits directly below the game view.
		addComponent(_talk_panel,0, _game_view.getHeight());
		
	}
	/**
	 * The command strings are distinct literals, so a command matches at most one branch; an
	 * unknown command does nothing.
	 */
	public void onCommand(String command){
		if("potion_button".equals(command)){
			_game_view.potion();
		}
		if("item_button".equals(command)){
			// The holder is made visible before opening because onGameResult hides it.
			_item_holder.setVisible(true);
			_item_holder.open();
		}
		if(_game_view != null && "skill_button".equals(command)){
			_game_view.onCommand("skill");
		}
		if("talk_button".equals(command)){
			_talk_panel.open();
		}
		
		if("talk_item_button".equals(command)){

			_talk_panel.close();
			
		}
		
		// Finishes the whole activity, not just this view.
		if("end_button".equals(command)){
			TacticsBossMainActivity.instance.finish();
		}
	}
	
	public TacticsBossItemHolder getItemHolder(){
		return _item_holder;
	}
	
	/**
	 * The result value is not consulted; every outcome hides the revival panel and item holder and
	 * shows the end button.
	 */
	public void onGameResult(int result){
		_revival_panel.hide();
		_end_button.setVisible(true);
		_item_holder.setVisible(false);
	}

	@Override
	public void onClickedHandler(TacticsBossScreenComponent comp) {
		if(comp == _end_button){
			onCommand("end_button");
		}
	
	}

	/**
	 * Opens the talk panel through the talk_button command and schedules closeChat 4000 ms later
	 * on the main handler.
	 */
	public void onGameStart(){
		onCommand("talk_button");
		
		// Close the chat panel automatically after a few seconds
		_handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				closeChat();	
			}
			
		}, 4000);
		
	}
	
	private void closeChat(){

		// Leaves the panel open if the player has touched it in the meantime.
		if(!_talk_panel.isTouched()){
			_talk_panel.close();
			
		}
	}
	
	@Override
	public void processComponent(){
		super.processComponent();
		
		// Revival checks run only while a game is in progress; the visibility guards keep show and
		// hide from being called again on every frame.
		if(TacticsBossMainActivity.instance.isOnGame()){
			
			if(!_revival_panel.isVisible() && TacticsBossMainActivity.instance.getGameProcesser().getPlayer().getHP() <= 0){
				_revival_panel.show();
			}
			
			if(_revival_panel.isVisible() &&  TacticsBossMainActivity.instance.getGameProcesser().getPlayer().getHP() > 0){
				_revival_panel.hide();
			}
		}
	}
}
