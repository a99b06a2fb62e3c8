/*
 * Deals, scores and steers draw-poker hands for the player (row 0) and the CPU (row 1) from a
 * 54-card deck with two jokers. Each card is an int code (suit + 1) * 100 + rank, derived from a
 * deck index 0..53 whose in-hand state lives in _usedCardFlag; every draw and discard must keep
 * that flag in step so no card is dealt twice. SelectCardCPU marks the CPU's discards and stores a
 * goal in _CPUTargetHand, which SetCardNum uses to choose between ChangeCPUHand and
 * CheatTargetCPUHand. CheckResult reads the _maxCardNum rows that CheckPokerHand writes, so both
 * hands are evaluated before they are compared.
 */
package com.example.pokergame;

import java.util.Arrays;
import java.util.Random;

public class Card 
{
	/**
	 * mGameScreen supplies HAND_NUM, USER_NUM and the shared selectCardFlag rows; mActivity
	 * supplies lang, and only "ja" or "en" write a label, so any other value leaves plusHandName
	 * as it was.
	 */
	private GameScreen mGameScreen;
	private PokerActivity mActivity;
	
	/**
	 * Row 0 is the player's hand and row 1 the CPU's; each entry is a card code where the hundreds
	 * digit is the suit and the rest the rank, 1 (ace) to 13, so 302 is rank 2 of suit 3. Discard
	 * loops zero slots, and the rebuild loops skip zeroed ones.
	 */
	int[][] _cardNum = new int[mGameScreen.USER_NUM][mGameScreen.HAND_NUM];
	/**
	 * Written by CheckPokerHand with the ranks that break ties, strongest first: grouped ranks,
	 * then a lone ace as 1, then the other loose ranks in descending order, padded with 0.
	 */
	int[][] _maxCardNum = new int[mGameScreen.USER_NUM][mGameScreen.HAND_NUM];//役の強い順に入る
	
	/**
	 * Deck indices 0..51 are the regular cards, with suit index = index / 13 and rank = index % 13
	 * + 1; indices 52 and 53 go through the same formula and come out as JOKER1 and JOKER2.
	 */
	final static int MAX_CARD = 54;
	/**
	 * True while the card with that deck index sits in a hand; every draw loops until it finds a
	 * false entry and flips it, so a discard that forgets to clear it keeps that card out of play.
	 */
	boolean[] _usedCardFlag = new boolean[MAX_CARD];
	
	/**
	 * Index 52 encodes to 0 + 5 * 100 + 1 = 501 and 53 to 502, and the reverse formula ((code %
	 * 100) - 1) + (code / 100 - 1) * 13 maps them back to 52 and 53. Because 501 % 100 is 1 and
	 * 502 % 100 is 2, a joker looks like an ace or a two under % 100, which is why rank checks
	 * test for the jokers first.
	 */
	final static int JOKER1 = 501;
	final static int JOKER2 = 502;
	
	/**
	 * Per-side suffix shown after the hand name, written by CheckResult on ties and reset by Init.
	 */
	String[] plusHandName = new String[mGameScreen.USER_NUM];
	/**
	 * Caps both the redraws inside one drawing loop and the recursion depth of ChangeCPUHand and
	 * CheatTargetCPUHand; past it they keep the hand they have.
	 */
	final static int BREAK_LOOP_COUNT = 100;
	
	//CPU用の追加
	final static int NO_TARGET = 0;
	/**
	 * Goal SelectCardCPU chose for the CPU's draw; CheatTargetCPUHand uses it to decide how to
	 * redraw, and SetCardNum calls that method only when a goal is set.
	 */
	final static int NUM_TARGET = 1;
	final static int STRAIGHT_TARGET = 2;
	final static int FLUSH_TARGET = 3;
	
	int _CPUTargetHand = NO_TARGET;

	/**
	 * Keeps the parent screen and its activity for the object's life; the activity's lang field
	 * picks the label language in CheckResult.
	 */
	public Card(GameScreen parent)
	{
		this.mGameScreen = parent;
		mActivity = mGameScreen.getMainActivity();
	}
	
	
	//初期化
	public void Init()
	{
		// Clears both hands, both tie-break rows and the labels, returns all 54 cards to the deck
		// and drops the CPU goal; the used flags must be clear before CreatCard deals.
		for(int i=0;i<mGameScreen.USER_NUM;i++)
		{
			for(int num=0;num<mGameScreen.HAND_NUM;num++)
			{
				_cardNum[i][num] = 0;
				_maxCardNum[i][num] = 0;
			}
			plusHandName[i] = "";
		}
		for(int i=0;i<MAX_CARD;i++)
			_usedCardFlag[i] = false;
		
		_CPUTargetHand = NO_TARGET;
	}
	
	//カード作成
	public void CreatCard()
	{
		// Deals HAND_NUM cards to the player, then HAND_NUM to the CPU, redrawing a random index
		// until an unused one appears, so jokers can be dealt. The redraw loop relies on unused
		// cards remaining in the deck.
		Random r = new Random();
		int num = r.nextInt(MAX_CARD);

		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			while(_usedCardFlag[num]){
				num = r.nextInt(MAX_CARD);
			}
			_usedCardFlag[num] = true;
			// Worked example: index 40 gives 40 - 39 + (3 + 1) * 100 + 1 = 402, suit index 3 and
			// rank 2.
			_cardNum[0][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
		}
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			while(_usedCardFlag[num]){
				num = r.nextInt(MAX_CARD);
			}
			_usedCardFlag[num] = true;
			_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
		}
	}
	
	//選択したカードの入れ替え
	public void SetCardNum(int CPUStrong,int playerHand, int CPUHand)
	{
		// Replaces the player's selected cards, then decides whether the CPU's draw is steered.
		// The distance |CPUStrong - 5| picks a chance from one draw of nextInt(5): CPUStrong 7
		// gives distance 2, so steering happens only on a draw of 1 or 2, two chances in five.
		Random r = new Random();
		int num = r.nextInt(MAX_CARD);

		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(mGameScreen.selectCardFlag[0][i])
			{
				while(_usedCardFlag[num]){
					num = r.nextInt(MAX_CARD);
				}
				_usedCardFlag[num] = true;
				_cardNum[0][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
			}
		}
		
		// Distances 0 and 5 or more match no case, so cheatFlag stays true and only the CPUStrong
		// check below clears it; CPUStrong 10 therefore always steers.
		boolean cheatFlag = true;

		int randNum = CPUStrong - 5;
		if(randNum < 0)
			randNum *= -1;
		
		num = r.nextInt(5);
		
		switch(randNum)
		{
		case 1://20%
			if(num != 1)
				cheatFlag = false;
			break;
		case 2://40%
			if(num != 1 && num != 2)
				cheatFlag = false;
			break;
		case 3://60%
			if(num != 1 && num != 2 && num != 3)
				cheatFlag = false;
			break;
		case 4://80%
			if(num == 0)
				cheatFlag = false;
			break;
		}

		// CPUStrong of 5 or less never steers, whatever the draw.
		if(CPUStrong <= 5)
			cheatFlag = false;

		if(cheatFlag == false)
		{
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(mGameScreen.selectCardFlag[1][i])
				{
					// Each selected slot starts from a fresh deck index.
					num = r.nextInt(MAX_CARD);
					while(_usedCardFlag[num]){
						num = r.nextInt(MAX_CARD);
					}
					_usedCardFlag[num] = true;
					_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
				}
			}
		}
		else if(CPUStrong > 5)
		{
			// strongFlag is fixed true here. Steering then acts only while the CPU's current rank
			// is three of a kind or lower; with a straight or better its selected slots are not
			// redrawn.
			boolean strongFlag = true;
			
			//チェンジする強さか判定
			if(CPUHand <= 3)
			{
				// With no goal from SelectCardCPU the whole CPU row is rebuilt toward a rank near
				// the player's: player rank 4 gives 4, 5 or 6, clamped into 0..10.
				if(_CPUTargetHand == NO_TARGET)//敵の手を目標にする
				{
					int targetHand;

					if(strongFlag)
						targetHand = playerHand + r.nextInt(3);
					else
						targetHand = playerHand - r.nextInt(2);

					if(targetHand < 0)
						targetHand = 0;
					else if(targetHand > 10)
						targetHand = 10;

					ChangeCPUHand(targetHand, CPUHand,0);
				}
				else//目標がある場合
				{
					// With a goal, only the CPU's selected slots are redrawn, repeating until the
					// goal is met or the depth cap is hit.
					CheatTargetCPUHand(strongFlag, CPUHand,0);
				}
			}
		}
	}


	//勝敗の判定　0:引き分け 1:プレイヤー勝ち 2:CPU勝ち
	public int CheckResult(int playerHand,int CPUHand)
	{
		// Ranks decide first; on equal ranks the side holding a joker loses, and only when both or
		// neither hold one do the finer tie-breaks run. Each deciding tie branch writes both
		// plusHandName labels.
		int result = 0;

		if(playerHand > CPUHand)
		result = 1;
		else if(playerHand < CPUHand)
		result = 2;
		else
		{
			
			boolean jokerFlagPlayer = false;
			boolean jokerFlagCPU = false;
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(_cardNum[0][i] == JOKER1)
				jokerFlagPlayer = true;
				else if(_cardNum[0][i] == JOKER2)
				jokerFlagPlayer = true;

				if(_cardNum[1][i] == JOKER1)
				jokerFlagCPU = true;
				else if(_cardNum[1][i] == JOKER2)
				jokerFlagCPU = true;
			}
			// Player has a joker and the CPU does not, so the CPU wins the tie.
			if(jokerFlagPlayer && jokerFlagCPU == false)//一方ジョーカーあり
			{
				result = 2;

				//ジョーカーあり表示
				if(mActivity.lang.equals("ja"))
				{
					plusHandName[0] = ":ジョーカー入り";
					plusHandName[1] = ":ジョーカー無し";
				} else if(mActivity.lang.equals("en"))
				{
					plusHandName[0] = ":Joker";
					plusHandName[1] = ":No Joker";
				}
			}
			else if(jokerFlagPlayer == false && jokerFlagCPU)
			{
				result = 1;

				//ジョーカーあり表示
				if(mActivity.lang.equals("ja"))
				{
					plusHandName[0] = ":ジョーカー無し";
					plusHandName[1] = ":ジョーカー入り";
				} else if(mActivity.lang.equals("en"))
				{
					plusHandName[0] = ":No Joker";
					plusHandName[1] = ":Joker";
				}
			}
			else
			{
				int playerNum,CPUNum;
				// Royal flushes break ties by suit. Every pass of the loop overwrites playerNum
				// and CPUNum with that slot's code, so the codes compared are those in the last
				// slot, and the lower code wins: suit sits in the hundreds digit, so suit 1 beats
				// suit 4.
				if(playerHand == 9)//ロイヤルストレートフラッシュはマークで判定
				{
					playerNum = 500;
					CPUNum = 500;
					//通常時カードが小さい方が強い
					for(int i=0;i<mGameScreen.HAND_NUM;i++)
					{
						if(_cardNum[0][i] == JOKER1){
							if(_cardNum[0][i] != JOKER2)
								playerNum = _cardNum[0][i];}
						else
						{
							playerNum = _cardNum[0][i];
						}
						if(_cardNum[1][i] == JOKER1){
							if(_cardNum[1][i] != JOKER2)
								CPUNum = _cardNum[1][i];}
						else
						{
							CPUNum = _cardNum[1][i];
						}
					}
					
					result = 0;
					if(playerNum < CPUNum)
						result = 1;//プレイヤー勝ち
					if(playerNum > CPUNum)
						result = 2;//CPU勝ち

					// Dividing by 100 keeps only the suit number for the label: 1 spade, 2 heart,
					// 3 diamond, 4 clover, as the strings below show.
					playerNum /= 100;
					CPUNum /= 100;
					
					String[] tempString = new String[mGameScreen.USER_NUM];
					int[] temp = {playerNum,CPUNum};
					for(int i=0;i<mGameScreen.USER_NUM;i++)
					{
						if(temp[i] == 1)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-スペード";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Spade";
						} else if(temp[i] == 2)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-ハート";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Heart";
						} else if(temp[i] == 3)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-ダイア";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Dia";
						} else if(temp[i] == 4)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-クローバー";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Clover";
						}
					}
					plusHandName[0] = tempString[0];
					plusHandName[1] = tempString[1];
					
				}
				else
				{
					// Outside straights, the _maxCardNum rows are compared from slot 0; an ace,
					// stored as 1, beats any other value, otherwise the larger number wins, and
					// the first differing slot returns. Example: [9,1,13,4,0] against
					// [9,13,12,5,0] is decided at slot 1 by the ace, a player win.
					if(playerHand != 4 && playerHand != 8)//ストレート　ストレートフラッシュ以外
					{
						for(int i=0;i<mGameScreen.HAND_NUM;i++)//一番高いカードに入る 
						{
							// Reset for each slot so only the current slot can decide.
							result = 0;
							if(_maxCardNum[0][i] == 1 && _maxCardNum[1][i] != 1)
								result = 1;
							if(_maxCardNum[0][i] != 1 && _maxCardNum[1][i] == 1)
								result = 2;

							if(result == 0)
							{
								if(_maxCardNum[0][i] > _maxCardNum[1][i])
									result = 1;
								else if(_maxCardNum[0][i] < _maxCardNum[1][i])
									result = 2;
							}

							if(result != 0)
							{
								if(mActivity.lang.equals("ja"))
								{
									plusHandName[0] = ":一番高い数-" + _maxCardNum[0][i];
									plusHandName[1] = ":一番高い数-" + _maxCardNum[1][i];
								} else if(mActivity.lang.equals("en"))
								{
									plusHandName[0] = ":The highest number-" + _maxCardNum[0][i];
									plusHandName[1] = ":The highest number-" + _maxCardNum[1][i];
								}
								return result;
							}
						}
					}
					else//ストレート、ストレートフラッシュチェック
					{
						// For a straight or straight flush, slot 4 holds the lowest card, or slot
						// 3 when the player has a joker. An ace in slot 0 followed by a number of
						// 10 or more marks the ace-high straight 10..A, which beats any other straight.
						int num = 4;
						if(jokerFlagPlayer)
							num = 3;
						
						result = 0;
						int playerHighCard = 0;
						int CPUHighCard = 0;

						// The player holds the 10-to-ace straight and the CPU does not, so the
						// player wins outright.
						if(_maxCardNum[0][0] == 1 && _maxCardNum[0][1] >= 10)
						{
							if(!(_maxCardNum[1][0] == 1 && _maxCardNum[1][1] >= 10))
							{
								playerHighCard = 1;
								CPUHighCard = _maxCardNum[1][num];
								result = 1;
							}
						}

						if(_maxCardNum[1][0] == 1 && _maxCardNum[1][1] >= 10)
						{
							if(!(_maxCardNum[0][0] == 1 && _maxCardNum[0][1] >= 10))
							{
								playerHighCard = _maxCardNum[0][num];
								CPUHighCard = 1;
								result = 2;
							}
						}
						// Neither or both hold the ace-high run, so plain number order decides and
						// the ace counts low: A-2-3-4-5 is stored as [1,5,4,3,2] and loses at slot
						// 0 to 2-to-6 stored as [6,5,4,3,2].
						if(result == 0)
						{
							for(int i=0;i<mGameScreen.HAND_NUM;i++)//$<一番高いカードに入る
							{
								if(_maxCardNum[0][i] > _maxCardNum[1][i])
									result = 1;
								if(_maxCardNum[0][i] < _maxCardNum[1][i])
									result = 2;

								if(result != 0)
								{
									playerHighCard = _maxCardNum[0][i];
									CPUHighCard = _maxCardNum[1][i];
									break;
								}
							}
						}
						if(result != 0)
						{
							if(mActivity.lang.equals("ja"))
							{
								plusHandName[0] = ":一番高い数-" + playerHighCard;
								plusHandName[1] = ":一番高い数-" + CPUHighCard;
							} else if(mActivity.lang.equals("en"))
							{
								plusHandName[0] = ":The highest number-" + playerHighCard;
								plusHandName[1] = ":The highest number-" + CPUHighCard;
							}
							return result;

						}
					}
					
					// Reached when every tie-break slot is equal: as with royal flushes, the code
					// in the last slot decides, lower winning, and the labels show suits.
					playerNum = 500;
					CPUNum = 500;
					//通常時カードが小さい方が強い
					for(int i=0;i<mGameScreen.HAND_NUM;i++)
					{
						if(_cardNum[0][i] == JOKER1){
							if(_cardNum[0][i] != JOKER2)
								playerNum = _cardNum[0][i];}
						else
						{
							playerNum = _cardNum[0][i];
						}
						if(_cardNum[1][i] == JOKER1){
							if(_cardNum[1][i] != JOKER2)
								CPUNum = _cardNum[1][i];}
						else
						{
							CPUNum = _cardNum[1][i];
						}
					}
					
					result = 0;
					if(playerNum < CPUNum)
						result = 1;//プレイヤー勝ち
					if(playerNum > CPUNum)
						result = 2;//CPU勝ち

					playerNum /= 100;
					CPUNum /= 100;
					
					String[] tempString = new String[mGameScreen.USER_NUM];
					int[] temp = {playerNum,CPUNum};
					for(int i=0;i<mGameScreen.USER_NUM;i++)
					{
						if(temp[i] == 1)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-スペード";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Spade";
						} else if(temp[i] == 2)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-ハート";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Heart";
						} else if(temp[i] == 3)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-ダイア";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Dia";
						} else if(temp[i] == 4)
						{
							if(mActivity.lang.equals("ja"))
								tempString[i] = ":マーク-クローバー";
							else if(mActivity.lang.equals("en"))
								tempString[i] = ":Mark-Clover";
						}
					}
					plusHandName[0] = tempString[0];
					plusHandName[1] = tempString[1];
				}
			}
		}
		return result;
	}
	
	
	//CPUチェンジカード再選択
	public void CheckChangeCPUHand(int CPUStrong, int CPUHand,int playerHand)
	{
		// Rebuilds the whole CPU hand toward a rank set from the player's. The same nextInt(5)
		// gate as SetCardNum applies, but a failed draw returns with the hand untouched; distance
		// 0 (CPUStrong 5) and distance 5 or more always proceed, weak CPUs included.
		Random r = new Random();
		int num;
		
		boolean strongFlag = false;
		if(CPUStrong > 5)
			strongFlag = true;

		int randNum = CPUStrong - 5;
		if(randNum < 0)
			randNum *= -1;
		num = r.nextInt(5);
		switch(randNum)
		{
		case 1://20%
			if(num != 1)
				return;
			break;
		case 2://40%
			if(num != 1 && num != 2)
				return;
			break;
		case 3://60%
			if(num != 1 && num != 2 && num != 3)
				return;
			break;
		case 4://80%
			if(num == 0)
				return;
			break;
		}
		
		int targetHand;
		// Strong CPUs aim 0 to 5 ranks above the player and others at the same rank or one below;
		// player rank 2 with a weak CPU gives 2 or 1. The result is clamped into 0..10.
		if(strongFlag)
			targetHand = playerHand + r.nextInt(6);
		else
			targetHand = playerHand - r.nextInt(2);
		
		if(targetHand < 0)
			targetHand = 0;
		else if(targetHand > 10)
			targetHand = 10;

		int preMark;
		
		// All CPU cards go back to the deck and their slots are zeroed before the rebuild, so
		// ChangeCPUHand may redraw them and its discard loops skip the zeroed slots.
		for(int i=0;i<mGameScreen.HAND_NUM;i++)//CPUのカードを捨てる
		{
			preMark = _cardNum[1][i] / 100;
			num = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);
			_usedCardFlag[num] = false;
			_cardNum[1][i] = 0;
		}

		//目標の手で作成
		ChangeCPUHand(targetHand,CPUHand,0);
		
		if(strongFlag)//もう一枚チャンス
		{
			//入れ替え枚数
			int changeNum = r.nextInt(3);
			// Swaps the first one to three cards for random ones. Each new pick is flagged at
			// once, and the loop below flags every final card again afterwards.
			for(int i=0;i<changeNum + 1;i++)
			{
				preMark = _cardNum[1][i] / 100;
				num = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);
				_usedCardFlag[num] = false;
				
				num = r.nextInt(MAX_CARD);
				//カード被り防ぐ
				while(_usedCardFlag[num]){
					num = r.nextInt(MAX_CARD);
				}
				_usedCardFlag[num] = true;
				
				_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;	
			}
				
		}
		
		// Flags every final CPU card again, including the ones swapped in above.
		for(int i=0;i<mGameScreen.HAND_NUM;i++)//CPUのカードを使用済みにする
		{
			preMark = _cardNum[1][i] / 100;
			num = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);
			_usedCardFlag[num] = true;
		}
		
		
		// ChangeCPUHand fills slots in a fixed pattern, such as the matching ranks first;
		// shuffling mixes the slot order while keeping the same cards.
		Shuffle(_cardNum[1],mGameScreen.HAND_NUM);
		
	}
	//シャッフル
	public void Shuffle(int[] ary,int size){
		// Swaps each of the first size positions with a random position in that range, so cards
		// are only moved, never added or lost; size must not exceed ary.length.
		Random r = new Random();
		for(int i=0;i<size;i++){
			int j = r.nextInt(size);
			int swap = ary[i];
			ary[i] = ary[j];
			ary[j] = swap;
		}
	}
	
	
	/**
	 * Overwrites the CPU row with cards aimed at targetHand, recursing with loopCount + 1 when a
	 * draw loop gives up, and keeping the hand it has once loopCount reaches BREAK_LOOP_COUNT.
	 * Cards already in the row are overwritten without being returned to the deck;
	 * CheckChangeCPUHand releases them before calling. A targetHand outside 0..10 changes nothing.
	 */
	public void ChangeCPUHand(int targetHand,int CPUHand,int loopCount)
	{
		Random r = new Random();

		// num is an unused regular-card index: the same-rank branch collects its rank and the
		// royal branch uses its suit.
		int num = r.nextInt(52);//マーク:0~スペード　13~ハート　26~ダイア　39~クローバー
		while(_usedCardFlag[num])
			num = r.nextInt(52);

		//役無し　ワンペア　ツーペア
		if(targetHand <= 2)
		{
			// Ranks 0 to 2 (nothing, one pair, two pair) come from plain random draws without
			// jokers, checked with CheckPokerHand and redrawn until the rank matches or the depth
			// cap is reached.
			for(int i=0;i<mGameScreen.HAND_NUM;i++)//CPUのカードを作成
			{

				while(_usedCardFlag[num])
					num = r.nextInt(52);

				_usedCardFlag[num] = true;
				_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
			}
			
			int newHand = CheckPokerHand(1);
			if(newHand != targetHand)
			{
				if(loopCount < BREAK_LOOP_COUNT)
				{
					for(int i=0;i<mGameScreen.HAND_NUM;i++)//CPUのカードを捨てる
						{
						int preMark = _cardNum[1][i] / 100;
						int preNum = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);
						_usedCardFlag[preNum] = false;
						}
						// newHand goes in as CPUHand; this branch does not read it.
						ChangeCPUHand(targetHand,newHand,loopCount + 1);
						return;
					
				}
			}
						
				
		}
		else if(targetHand == 3 || targetHand == 7 || targetHand == 10 || targetHand == 6)//同じ数を揃える役
		{
			// Same-rank hands: the first handNum slots take num's rank (3 for three of a kind and
			// full house, 4 or 5 for the larger hands) and the rest take other cards.
			int handNum = 3;//スリーカード　フルハウス
			
			if(targetHand == 7)//フォーカード
				handNum = 4;
			else if(targetHand == 10)//ファイブカード
			{
				handNum = 5;

				// Five of a kind needs a joker because each rank has only four suits; if both
				// jokers are already in use the goal drops to a royal flush.
				if(_usedCardFlag[52] == true && _usedCardFlag[53] == true )
				{
					ChangeCPUHand(9,CPUHand,loopCount + 1);
					return;
				}
			}
			
			int tempNum,tempMaxNum;
			// Rank to collect, 1..13; num 27 gives 27 % 13 + 1 = 2.
			int otherHandNum = num % 13 + 1;
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				tempMaxNum = 0;
				//カード作成ループ
				tempNum = r.nextInt(52);
				while(_usedCardFlag[tempNum]){
					tempNum = r.nextInt(52);
					tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
				}

				// tempMaxNum is still 0 unless the first pick was in use, and 0 matches no rank,
				// so this loop always draws at least once. It draws from all 54 indices, and an
				// unused joker ends it because tempNum < 52 fails, so jokers stand in for the
				// collected rank.
				if(i<handNum)//ナンバー揃える
				{
					int loop = 0;
					while((_usedCardFlag[tempNum] || tempMaxNum % 100 != otherHandNum && tempNum < 52) && loop < BREAK_LOOP_COUNT)
					{
						tempNum = r.nextInt(54);
						tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
						loop++;
					}
					
					//ループ100回をこえたら断念
					if(loop >= BREAK_LOOP_COUNT && loopCount < BREAK_LOOP_COUNT)
					{
						// After 100 failed draws the partial hand goes back to the deck, the slots
						// are zeroed and the build restarts one level deeper; at the depth cap the
						// card from the last draw is kept instead.
						for(int p=0;p<mGameScreen.HAND_NUM;p++)//CPUのカードを捨てる
						{
							if(_cardNum[1][p] > 0)
							{
								int preMark = _cardNum[1][p] / 100;
								num = (((_cardNum[1][p] % 100) - 1) + (preMark - 1) * 13);
								_usedCardFlag[num] = false;
								_cardNum[1][p] = 0;
							}
						}
						ChangeCPUHand(targetHand,CPUHand,loopCount + 1);
						return;
					}
					_usedCardFlag[tempNum] = true;
				}
				else//ナンバー違う数
				{
					int loop = 0;
					// Slot 3 is drawn first, then slot 4 loops, at most 100 times, until its rank
					// equals slot 3's; _cardNum[1][3] is already written because slots fill in
					// order.
					if(targetHand == 6)//フルハウス
					{
						if(i == 3)//揃えた数と違う数
						{
							while((_usedCardFlag[tempNum] || tempMaxNum % 100 == otherHandNum) && (tempNum < 52))
							{
								tempNum = r.nextInt(52);
								tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
							}
						}
						else//4枚目と同じ数にする
						{
							while((_usedCardFlag[tempNum] || tempMaxNum % 100 != _cardNum[1][3] % 100 || tempNum >= 52) && loop < BREAK_LOOP_COUNT)
							{
								tempNum = r.nextInt(52);
								loop++;
								tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
							}
						}
					}
					else
					{
						while((_usedCardFlag[tempNum] || tempMaxNum % 100 == otherHandNum) && (tempNum < 52))
						{
							tempNum = r.nextInt(52);
							tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
						}
					}
					
					//ループ100回をこえたら断念
					if(loop >= BREAK_LOOP_COUNT && loopCount < BREAK_LOOP_COUNT)
					{
						// Only the full-house pair loop counts up loop, so this restart can fire
						// only for slot 4 of a full house.
						for(int p=0;p<mGameScreen.HAND_NUM;p++)//CPUのカードを捨てる
						{
							if(_cardNum[1][p] > 0)
							{
								int preMark = _cardNum[1][p] / 100;
								num = (((_cardNum[1][p] % 100) - 1) + (preMark - 1) * 13);
								_usedCardFlag[num] = false;
								_cardNum[1][p] = 0;
							}
						}
						ChangeCPUHand(targetHand,CPUHand,loopCount + 1);
						return;
						
					}
					_usedCardFlag[tempNum] = true;
				}

				_cardNum[1][i] = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
			}

		}
		else if(targetHand == 4 || targetHand == 5 || targetHand == 8)//ストレート　フラッシュ　ストレートフラッシュ
		{
			// Straights and flushes fill the row left to right, each card chained to the one
			// before it.
			int tempNum,tempMaxNum;

			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(i > 0)
				{
					// Later slots start from any of the 54 indices; the loops below redraw until
					// the candidate fits.
					tempNum = r.nextInt(54);
				}
				else//FLUSHだけ条件
				{
					if(targetHand == 5)
					{
						//マーク決定
						tempNum = r.nextInt(52);
						while(_usedCardFlag[tempNum])
							tempNum = r.nextInt(52);

					}
					else
					{
						// Slot 0 has rank 10 or lower, so a five-card run upward still fits, with
						// 10 running through the king to the ace.
						tempNum = r.nextInt(52);
						while(_usedCardFlag[tempNum] || tempNum % 13 + 1 > 10)
							tempNum = r.nextInt(52);
					}


				}

				tempMaxNum = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
				int preNum = tempMaxNum % 100;//候補カードの数
				int preMark = tempMaxNum / 100;//候補カードのマーク
				if(i > 0)
				{
					// The card to follow is the previous slot; if that is a joker, the one before
					// it plus one stands in, and after two jokers the one three back plus two.
					// Slots holding 7 and a joker make slot 2 follow rank 8, so it needs a 9.
					int cardNum = _cardNum[1][i - 1] % 100;
					int cardMark = _cardNum[1][i - 1] / 100;
					if(_cardNum[1][i - 1] == JOKER1 || _cardNum[1][i - 1] == JOKER2)
					{
						cardNum = ((_cardNum[1][i - 2] % 100) + 1);
						cardMark = _cardNum[1][i - 2] / 100;
						if(_cardNum[1][i - 2] == JOKER1 || _cardNum[1][i - 2] == JOKER2)
						{
							cardNum = ((_cardNum[1][i - 3] % 100) + 2);
							cardMark = _cardNum[1][i - 3] / 100;
						}
					}

					// After a king the needed rank wraps to the ace: 13 becomes 0 and the loop
					// then wants 0 + 1.
					if(cardNum >= 13)
						cardNum -= 13;

					int loop = 0;
					//ストレート
					if(targetHand == 4)
					{
						// In all three loops an unused joker ends the search, since tempNum < 52
						// is false for it, so jokers can fill a step of the run or a suit slot.
						while((_usedCardFlag[tempNum] || preNum != cardNum + 1 && tempNum < 52) && loop < BREAK_LOOP_COUNT)
						{
							tempNum = r.nextInt(54);
							loop++;
							preNum = ((tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1) % 100;
						}
					}
					else if(targetHand == 5)//フラッシュ
					{
						while((_usedCardFlag[tempNum] || preMark != cardMark && tempNum < 52) && loop < BREAK_LOOP_COUNT)
						{
							tempNum = r.nextInt(54);
							loop++;
							preMark = ((tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1) / 100;
						}
					}
					else//ストレートフラッシュ
					{
						while((_usedCardFlag[tempNum] || (preMark != cardMark || preNum != cardNum + 1) && tempNum < 52) && loop < BREAK_LOOP_COUNT)
						{
							tempNum = r.nextInt(54);
							loop++;
							preNum = ((tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1) % 100;
							preMark = ((tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1) / 100;
						}
					}
					//ループ100回をこえたら断念
					if(loop >= BREAK_LOOP_COUNT && loopCount < BREAK_LOOP_COUNT)
					{
						// Same restart as in the same-rank branch.
						for(int p=0;p<mGameScreen.HAND_NUM;p++)//CPUのカードを捨てる
						{
							if(_cardNum[1][p] > 0)
							{
								preMark = _cardNum[1][p] / 100;
								num = (((_cardNum[1][p] % 100) - 1) + (preMark - 1) * 13);
								_usedCardFlag[num] = false;
								_cardNum[1][p] = 0;
							}
						}
						ChangeCPUHand(targetHand,CPUHand,loopCount + 1);
						return;
						
					}
				}

				_usedCardFlag[tempNum] = true;
				_cardNum[1][i] = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
			}
		}
		else if(targetHand == 9)//ロイヤルストレートフラッシュ
		{
			// Royal flush: places 10, J, Q, K and A of num's suit in slots 0..4, and any of them
			// already in use is replaced by a free joker, at most one of each per attempt. When
			// neither joker can cover, the row is discarded, a new suit index is drawn and the
			// while loop tries again.
			boolean compFlag = false;
			while(compFlag == false)
			{
				int mark = num / 13;

				compFlag = true;
				boolean jokerFlag1 = false;
				boolean jokerFlag2 = false;
				int tempNum;
				for(int i=0;i<mGameScreen.HAND_NUM;i++)
				{
					// i + 9 gives suit offsets 9..12, ranks 10 to 13; i = 4 gives 13, mapped to 0,
					// the ace. With suit index 2, slot 4 is index 26, code 301.
					int straightNum = i + 9;//10~Aのロイストカード
					if(straightNum > 12)
						straightNum = 0;
					tempNum = straightNum + mark * 13;

					if(_usedCardFlag[tempNum])
					{
						// MAX_CARD - 2 is index 52, JOKER1; MAX_CARD - 1 is 53, JOKER2.
						if(_usedCardFlag[MAX_CARD - 2] == false && jokerFlag1 == false)
						{
							jokerFlag1 = true;//$<一枚ジョーカー
							_usedCardFlag[MAX_CARD - 2] = true;
							_cardNum[1][i] = JOKER1;
						}
						else
						{
							if(_usedCardFlag[MAX_CARD - 1] == false && jokerFlag2 == false)//$<二枚ジョーカー
							{
								jokerFlag2 = true;
								_usedCardFlag[MAX_CARD - 1] = true;
								_cardNum[1][i] = JOKER2;
							}
							else
							{
								//全カード破棄
								for(int p=0;p<mGameScreen.HAND_NUM;p++)//CPUのカードを捨てる
								{
									if(_cardNum[1][p] > 0)
									{
										int preMark = _cardNum[1][p] / 100;
										num = (((_cardNum[1][p] % 100) - 1) + (preMark - 1) * 13);
										_usedCardFlag[num] = false;
										_cardNum[1][p] = 0;
									}
								}

								//カード作成ループ
								num = r.nextInt(52);
								while(_usedCardFlag[num])
									num = r.nextInt(52);

								//$<制作失敗
								compFlag = false;
							}
						}
					}
					else
					{
						_usedCardFlag[tempNum] = true;
						_cardNum[1][i] = (tempNum) - (tempNum / 13 * 13) + ((tempNum / 13) + 1) * 100 + 1;
					}

				}
			}//!while()
		}
	}
	
	//カードチェンジ確認のカード作成
	public void CheatTargetCPUHand(boolean strongFlag, int CPUHand, int loopCount)
	{
		// Redraws only the CPU's selected slots toward _CPUTargetHand. The first kept non-joker
		// card supplies num, its deck index, which sets the flush suit and is the first candidate
		// for the other draws.
		Random r = new Random();
		
		//生成予定カードを取得 num
		int num = 0;
		for(int i=0;i<mGameScreen.HAND_NUM;i++)//残すカードを探す
		{

			if(mGameScreen.selectCardFlag[1][i] == false)
			{
				if(_cardNum[1][i] == JOKER1 || _cardNum[1][i] == JOKER2)
					continue;

				int preMark = _cardNum[1][i] / 100;
				num = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);

				break;
			}
		}
		
		// num stays 0 when every kept card is a joker or every slot is selected; then, and for any
		// weak CPU, the goal falls back to NUM_TARGET. The fallback is stored in the field, so it
		// holds for later calls until SelectCardCPU or Init resets it.
		if(num == 0)
			_CPUTargetHand = NUM_TARGET;
		if(strongFlag == false)
			_CPUTargetHand = NUM_TARGET;
		
		// Number and straight goals: each selected slot is redrawn from all 54 indices, then the
		// hand is scored. It stops on a straight for STRAIGHT_TARGET, a rank above flush for a
		// strong CPU, a rank below straight for a weak one, or the depth cap; otherwise the new
		// cards are released and the method recurses.
		if(_CPUTargetHand == NUM_TARGET || _CPUTargetHand == STRAIGHT_TARGET)
		{

			for(int i=0;i<mGameScreen.HAND_NUM;i++)//カード制作
			{
				if(mGameScreen.selectCardFlag[1][i])
				{

					//カード作成ループ
					while(_usedCardFlag[num])
						num = r.nextInt(54);


					// The old card is freed only after the new index is found, so a slot never
					// redraws the card it is discarding.
					int preMark = _cardNum[1][i] / 100;
					int oldNumber = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);

					_usedCardFlag[oldNumber] = false;
					_usedCardFlag[num] = true;
					_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
				}
			}

			int newHand = CheckPokerHand(1);
			if((_CPUTargetHand == STRAIGHT_TARGET && newHand == 4) || (strongFlag && _CPUTargetHand == NUM_TARGET && newHand > 5) ||
					(strongFlag == false && _CPUTargetHand == NUM_TARGET && newHand < 4) || loopCount >= BREAK_LOOP_COUNT)
			{
				//終了
				return;
			}
			// Only this round's draws are released; the slots keep their codes, and the next level
			// clears those already-false flags again before drawing.
			for(int i=0;i<mGameScreen.HAND_NUM;i++)//CPUのカードを捨てる
			{
				if(mGameScreen.selectCardFlag[1][i])
				{
					int preMark = _cardNum[1][i] / 100;
					int preNum = (((_cardNum[1][i] % 100) - 1) + (preMark - 1) * 13);
					_usedCardFlag[preNum] = false;
				}
			}
			// CPUHand is not read by this method.
			CheatTargetCPUHand(strongFlag,newHand,loopCount + 1);
			
		}
		else if(_CPUTargetHand == FLUSH_TARGET)
		{
			// Flush goal: num / 13 is the kept card's suit index 0..3, and each selected slot
			// redraws until its card is unused and of that suit, or is an unused joker. The
			// candidate carries over between slots, and no scoring or retry follows.
			int preMark = num / 13;
			num = r.nextInt(54);

			for(int i=0;i<mGameScreen.HAND_NUM;i++)//カード制作
			{
				if(mGameScreen.selectCardFlag[1][i])
				{

					//同じマークかジョーカーが出るまでループ
					while(_usedCardFlag[num] || num / 13 != preMark && num < 52)
						num = r.nextInt(54);

					int preMark2 = _cardNum[1][i] / 100;
					int preNum = (((_cardNum[1][i] % 100) - 1) + (preMark2 - 1) * 13);
					_usedCardFlag[preNum] = false;

					_usedCardFlag[num] = true;
					_cardNum[1][i] = (num) - (num / 13 * 13) + ((num / 13) + 1) * 100 + 1;
				}
			}
		}
	}
	
	/**
	 * Returns the card code for a side (0 player, 1 CPU) and slot.
	 */
	public int GetCardNum(int userNum,int cardNum)
	{
		return _cardNum[userNum][cardNum];
	}
	
	
	/**
	 * Returns the tie-break suffix CheckResult last wrote for that side.
	 */
	public String GetPlusHandName(int userNum)
	{
		return plusHandName[userNum];
	}

	//ポーカーの手の判定　10:ファイブカード 9:ロイヤルストレートフラッシュ 8:ストレートフラッシュ 7:フォーカード 6:フルハウス 5:フラッシュ 4:ストレート 3:スリーカード 2:ツーペア 1:ワンペア 0:役無し
	public int CheckPokerHand(int userNum)
	{
		// Works on sorted copies so the hand slots stay as dealt: cardNum is sorted by full code
		// (suit, then rank, jokers last), straightcardNum by rank alone with jokers kept as 501
		// and 502 so they sort to the end. Besides the rank it returns, it writes
		// _maxCardNum[userNum] for CheckResult.
		boolean[] sameNumFlag1 = new boolean[mGameScreen.HAND_NUM];//数字一緒の配列 2つ作成
		boolean[] sameNumFlag2 = new boolean[mGameScreen.HAND_NUM];//数字一緒の配列 2つ作成

		boolean existSameNumFlag = false;//ある数字の判定済みフラグ
		int sameArrayNum = 0;//_sameFlagに当たる配列番号

		boolean[] sameMarkFlag1 = new boolean[mGameScreen.HAND_NUM];//マーク一緒の配列 2つ作成
		boolean[] sameMarkFlag2 = new boolean[mGameScreen.HAND_NUM];//マーク一緒の配列 2つ作成
		boolean existSameMarkFlag = false;//一枚マークかぶりフラグ
		boolean nextSameMarkFlag = false;//マーク被った後のチェック　次そのマークを使わない
		int[] cardNum = new int[mGameScreen.HAND_NUM];//ソート用カード配列
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			cardNum[i] = _cardNum[userNum][i];
		}
		//cardの小さい順に選択
		Arrays.sort(cardNum);//小さい順にソート
		int[] straightcardNum = new int[mGameScreen.HAND_NUM];//マークの無いカード配列　エースは1のまま
		//数にする
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			int temp = cardNum[i];
			if(cardNum[i] == JOKER1 || cardNum[i] == JOKER2){

			}
			else
				temp %= 100;

			straightcardNum[i] = temp;
		}
		Arrays.sort(straightcardNum);//並び替え　ジョーカーを後ろへ
		int tempCardNum,num,mark;
		//同数字　同カード枚数チェック
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			// Each non-joker card not yet grouped is compared with every other non-joker: same
			// ranks go into group 1 for the first rank found and group 2 after that, and the card
			// itself joins once a match is seen. With 7, 7, K, K, 2 one pair fills each group, in
			// whichever order the codes sort.
			if(!(cardNum[i] == JOKER1 || cardNum[i] == JOKER2)){}else
				continue;

			if(sameNumFlag1[i])//判定済みの数は無視
				continue;
			if(sameNumFlag2[i])//判定済みの数は無視
				continue;

			tempCardNum = cardNum[i];			
			num = tempCardNum % 100;//数
			mark = tempCardNum / 100;//マーク
			for(int k=0;k<mGameScreen.HAND_NUM;k++)//同数字、マーク探し
			{
				if(i != k)
				{
					if(cardNum[k] == JOKER1 || cardNum[k] == JOKER2)
						continue;
				}else
					continue;
				
				int tempCardNum2 = cardNum[k];
				int num2 = tempCardNum2 % 100;//数
				int mark2 = tempCardNum2 / 100;//マーク
				
				if(num == num2)
				{
					if(sameArrayNum == 0)
						sameNumFlag1[k] = true;
					else
						sameNumFlag2[k] = true;
					existSameNumFlag = true;//探す数字あり
				}
				if(mark == mark2)
				{
					
					if(!existSameMarkFlag)//このマークの数字を選択していたら
					{
						sameMarkFlag1[k] = true;//同じマークのカードあり
						nextSameMarkFlag = true;
					}
					else
					{
						sameMarkFlag2[k] = true;//2枚目のカードあり
					}
				}
			}
			
			if(existSameNumFlag)//実際にあった場合
			{
				if(sameArrayNum == 0)
					sameNumFlag1[i] = true;
				else
					sameNumFlag2[i] = true;
				sameArrayNum = 1;//次の配列に
				existSameNumFlag = false;
			}
			
			// nextSameMarkFlag is never reset, so once the first same-suit group is stored in
			// sameMarkFlag1, each later card scanned lands in sameMarkFlag2; MarkCount below
			// therefore counts only that first group.
			if(nextSameMarkFlag)//2回以上同じマークあり & 次チェックするマークかぶりの場合
			{
				if(!existSameMarkFlag)
					sameMarkFlag1[i] = true;
				else
					sameMarkFlag2[i] = true;

				existSameMarkFlag = true;
			}
			
		}
		
		//ジョーカーチェック
		boolean Joker1Flag = false;
		boolean Joker2Flag = false;

		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(cardNum[i] == JOKER1)
				Joker1Flag = true;
			else if(cardNum[i] == JOKER2)
				Joker2Flag = true;
		}
		
		//同数字カウント
		int count = 0,count2 = 0;
		// count and count2 are the sizes of the two rank groups and handNum and handNum2 their
		// ranks; a full house can be stored either way round, so both orders are tested.
		int handNum = 0,handNum2 = 0;
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(sameNumFlag1[i])
			{
				count++;
				handNum = cardNum[i] % 100;
			}
			if(sameNumFlag2[i])
			{
				count2++;
				handNum2 = cardNum[i] % 100;
			}
		}
		
		int[] maxNum = new int[mGameScreen.HAND_NUM];//並び替え用　同ナンバー配置
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
        {
			maxNum[i] = 0;
		}
		
		// Tie-break lead: a full house puts the triple's rank first, two pair the higher pair with
		// the ace as highest, and a single group its rank.
		if(count == 3 && count2 == 2)//フルハウス
		{
			maxNum[0] = handNum;
			maxNum[1] = handNum2;
		}
		else if(count == 2 && count2 == 3)//フルハウス
		{
			maxNum[0] = handNum2;
			maxNum[1] = handNum;
		}
		else if(count == 2 && count2 == 2)//ツーペア
		{
			if(handNum == 1)//エースの場合
			{
				maxNum[0] = 1;
				maxNum[1] = handNum2;
			}
			else if(handNum2 == 1)//2つ目エース
			{
				maxNum[0] = 1;
				maxNum[1] = handNum;
			}
			else if(handNum > handNum2)
			{
				maxNum[0] = handNum;
				maxNum[1] = handNum2;
			}else
			{
				maxNum[0] = handNum2;
				maxNum[1] = handNum;
			}
		}
		else if(count > 0)//ワンペア
		{
			maxNum[0] = handNum;
		}

		//エースは空いている一番前の位置に置かれる
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			// A lone ace takes the first free slot, so it ranks after any grouped rank but above
			// every other loose card; jokers are skipped since 501 % 100 is also 1.
			int temp = cardNum[i];
			if(sameNumFlag1[i] || sameNumFlag2[i])//同じカードは無視
			{}
			else
			{
				if(temp % 100 == 1)//エースだけある場合
				{
					
					if(temp == JOKER1 || temp == JOKER2)//$<ジョーカーの場合
					{}
					else
						for(int p=0;p<mGameScreen.HAND_NUM;p++)
							if(maxNum[p] == 0)//空の場合
							{
								maxNum[p] = 1;
								break;
							}
				}
			}
		}

		
		// Remaining loose ranks go into the free slots in descending order; grouped cards, jokers
		// and aces are left out. Example: A, K, 9, 9, 4 ends as [9, 1, 13, 4, 0].
		int[] tempCardArray = new int[mGameScreen.HAND_NUM];
		for(int i=0;i<mGameScreen.HAND_NUM;i++)//他数字並び替え
		{
			if(sameNumFlag1[i] || sameNumFlag2[i] || (cardNum[i] == JOKER1 || cardNum[i] == JOKER2))
				tempCardArray[i] = 0;
			else
				tempCardArray[i] = cardNum[i] % 100;
		}
		Arrays.sort(tempCardArray);//小さい順にソート　何も無い場所は0 エース:1
		// Counts down from index 4, so it covers five sorted entries.
		for(int i = 4;i > -1;i--)//数が大きい順に後ろへ置いて行く 配列の0番が強い
		{
			for(int p=0;p < mGameScreen.HAND_NUM;p++)//空を探して代入
				if(maxNum[p] == 0)
				{
					if(tempCardArray[i] != 0 && tempCardArray[i] != 1)//何も無い場所とエースは除く
					{
					maxNum[p] = tempCardArray[i];
					break;
					}
				}
		}
		
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			_maxCardNum[userNum][i] = maxNum[i];
		}
		
		
		// Four of a rank plus a joker, or three plus both jokers, makes five of a kind; without
		// jokers it cannot occur.
		if(count == 5 || (count == 4 && (Joker1Flag || Joker2Flag)) || (count == 3 && Joker1Flag && Joker2Flag))//ファイブカード
		{
			return 10;
		}
		boolean usedJoker1Flag = false;
		boolean usedJoker2Flag = false;
		boolean NGFlag = false;

		int MarkCount = 0;
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(sameMarkFlag1[i])
				MarkCount++;
		}
		
		//ジョーカーの枚数だけ連続チェックの範囲を狭める
		int maxCheckStraightNum = 4;
		// Jokers sort to the end of straightcardNum, so only the first 4, 3 or 2 gaps (no, one or
		// two jokers) lie between real ranks.
		if(Joker1Flag && Joker2Flag)
			maxCheckStraightNum = 2;
		else if((Joker1Flag || Joker2Flag) == true)
			maxCheckStraightNum = 3;
		
		
		
		//MarkCount == 4の時も考慮
		if(MarkCount == 5 || (MarkCount == 4 && (Joker1Flag || Joker2Flag)) || (MarkCount == 3 && Joker1Flag && Joker2Flag))
		{
			// Reaching this test means every non-joker shares one suit. Each rank from 10 to ace
			// counts once per card, and any other entry, jokers included, uses up a free joker:
			// 10, J, Q, K of one suit plus a joker gives 5.
			int royalCount = 0;
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(straightcardNum[i] == 10 || straightcardNum[i] == 11 || straightcardNum[i] == 12 ||
						straightcardNum[i] == 13 || straightcardNum[i] == 1)
					royalCount++;
				else
				{
					if(Joker1Flag && !usedJoker1Flag)
					{
						royalCount++;
						usedJoker1Flag = true;
					}
					else if(Joker2Flag && !usedJoker2Flag)
					{
						royalCount++;
						usedJoker2Flag = true;
					}
				}
			}
			if(royalCount == 5)
				return 9;
		

			usedJoker1Flag = false;
			usedJoker2Flag = false;

			// Walks the gaps between sorted real ranks: 1 is fine, 2 needs one free joker, 3 needs
			// both, and 0 (a repeated rank) or more than 3 fails. 5, 6, 8, 9 with one joker gives
			// gaps 1, 2, 1, so the joker fills the 7.
			for(int i=0;i<mGameScreen.HAND_NUM;i++)//ストレートチェック
			{

				if(i < maxCheckStraightNum)
				{
					//ジョーカーは飛ばす
					if(straightcardNum[i + 1] == JOKER1 || straightcardNum[i + 1] == JOKER2 || straightcardNum[i] == JOKER1 || straightcardNum[i] == JOKER2)
					{
						continue;
					}

					int SaNum = straightcardNum[i + 1] - straightcardNum[i];
					if(SaNum == 2)//ジョーカー対応
					{
						if(Joker1Flag && !usedJoker1Flag)
							usedJoker1Flag = true;
						else if(Joker2Flag && !usedJoker2Flag)
							usedJoker2Flag = true;
						else
							NGFlag = true;
					}
					else if(SaNum == 3)//2枚ジョーカー
					{
						if(Joker1Flag && !usedJoker1Flag && Joker2Flag && !usedJoker2Flag)//2枚使う　2枚とも入れ替え
						{
							usedJoker1Flag = true;
							usedJoker2Flag = true;
						}
						else
							NGFlag = true;
					}
					else if(SaNum > 3 || SaNum == 0)//同じ数を含むか 離れてる
					{
						NGFlag = true;
					}
				}
			}
			if(NGFlag == false)
				return 8;
			
			usedJoker1Flag = false;
			usedJoker2Flag = false;

		}
		// Jokers join the largest group for four of a kind, and two pairs plus a joker make a full
		// house.
		if(count == 4 || (count == 3 && (Joker1Flag || Joker2Flag)) || (count == 2 && Joker1Flag && Joker2Flag))//フォーカード　ジョーカーあり
		{
			return 7;
		}
		else if((count == 3 && count2 == 2) || (count == 2 && count2 == 3) || (count == 2 && count2 == 2 && (Joker1Flag || Joker2Flag)))//フルハウス
		{
			return 6;
		}
		else if(MarkCount == 5 || (MarkCount == 4 && (Joker1Flag || Joker2Flag)) || (MarkCount == 3 && Joker1Flag && Joker2Flag))//フラッシュ
		{
			return 5;
		}
		// The ace sorts as 1, far from the king in the gap walk, so the 10-to-ace straight is
		// tested here: each of 10, J, Q, K and A that is found counts, and each missing one uses
		// up a free joker.
		int straightCount = 0;
		int[] strongStraightNum = new int[mGameScreen.HAND_NUM];//絵札の配列
    	strongStraightNum[0] = 10;
    	strongStraightNum[1] = 11;
    	strongStraightNum[2] = 12;
    	strongStraightNum[3] = 13;
    	strongStraightNum[4] = 1;

		for(int i=0;i<mGameScreen.HAND_NUM;i++)//絵札を持っているかカウント
		{
			boolean findFlag = false;
			for(int j=0;j<mGameScreen.HAND_NUM;j++)
			{
				if(strongStraightNum[i] == straightcardNum[j])
				{
					straightCount++;

					findFlag = true;
					j = mGameScreen.HAND_NUM;
				}

			}
			if(findFlag == false)
			{
				if(Joker1Flag && !usedJoker1Flag)
				{
					straightCount++;
					usedJoker1Flag = true;
				}
				else if(Joker2Flag && !usedJoker2Flag)
				{
					straightCount++;
					usedJoker2Flag = true;
				}
			}
		}
		if(straightCount == 5)
			return 4;

		usedJoker1Flag = false;
		usedJoker2Flag = false;

		// Same gap walk as above, with the ace only low; a flush candidate never reaches it,
		// having already returned a flush or better.
		for(int i=0;i<mGameScreen.HAND_NUM;i++)//ストレートチェック
		{


			if(i < maxCheckStraightNum)
			{
				//ジョーカーは飛ばす
				if(straightcardNum[i] == JOKER1 || straightcardNum[i] == JOKER2)
				{
					continue;
				}

				int SaNum = straightcardNum[i + 1] - straightcardNum[i];
				if(SaNum == 2)//ジョーカー対応
				{
					if(Joker1Flag && !usedJoker1Flag)
						usedJoker1Flag = true;
					else if(Joker2Flag && !usedJoker2Flag)
						usedJoker2Flag = true;
					else
						NGFlag = true;
				}
				else if(SaNum == 3)//2枚ジョーカー
				{
					if(Joker1Flag && !usedJoker1Flag && Joker2Flag && !usedJoker2Flag)//2枚使う　2枚とも入れ替え
					{
						usedJoker1Flag = true;
						usedJoker2Flag = true;
					}
					else
						NGFlag = true;
				}
				else if(SaNum > 3 || SaNum == 0)//同じ数を含むか 離れてる
				{
					NGFlag = true;
				}
			}
		}
		if(NGFlag == false)
			return 4;
		
		
		// A pair plus one joker, or any card plus both jokers, makes three of a kind; a lone joker
		// makes one pair.
		if(count == 3 || (count == 2 && (Joker1Flag || Joker2Flag)) || (count == 0 && Joker1Flag && Joker2Flag))//スリーカード
		{
			return 3;
		}
		else if(count == 2 && count2 == 2)//ツーペア
		{
			return 2;
		}
		else if(count == 2 || (count == 0 && (Joker1Flag || Joker2Flag)))//ワンペア
		{
			return 1;
		}
		return 0;

	
	}
	
	/**
	 * Chooses which CPU cards to discard, setting the CPU's selectCardFlag entries and storing the
	 * goal in _CPUTargetHand; the hand itself is not changed. It repeats CheckPokerHand's grouping
	 * on the CPU row, then measures runs of consecutive ranks to choose between keeping groups,
	 * chasing a flush, chasing a straight, or redrawing nearly everything.
	 */
	public void SelectCardCPU(){
		
		
		boolean[] sameNumFlag1 = new boolean[mGameScreen.HAND_NUM];//数字一緒の配列 2つ作成
		boolean[] sameNumFlag2 = new boolean[mGameScreen.HAND_NUM];//数字一緒の配列 2つ作成
		
		boolean existSameNumFlag = false;//ある数字の判定済みフラグ
		int sameArrayNum = 0;//_sameFlagに当たる配列番号
		
		boolean[] sameMarkFlag1 = new boolean[mGameScreen.HAND_NUM];//マーク一緒の配列 2つ作成
		boolean[] sameMarkFlag2 = new boolean[mGameScreen.HAND_NUM];//マーク一緒の配列 2つ作成
		
		boolean existSameMarkFlag = false;//一枚マークかぶりフラグ
		boolean nextSameMarkFlag = false;//マーク被った後のチェック　次そのマークを使わない
		
		boolean[] changeCardFlag = new boolean[mGameScreen.HAND_NUM];
		
		boolean[] tempChangeFlag = new boolean[mGameScreen.HAND_NUM];
		
		int[] cardNum = new int[mGameScreen.HAND_NUM];//ソート用カード配列
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
			cardNum[i] = _cardNum[1][i];
		
		//cardの小さい順に選択
		Arrays.sort(cardNum);//小さい順にソート
		
		int[] straightcardNum = new int[mGameScreen.HAND_NUM];//マークの無いカード配列　エースは1のまま
		//数にする
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			int temp = cardNum[i];
			if(cardNum[i] == JOKER1 || cardNum[i] == JOKER2){

			}
			else
				temp %= 100;
			
			straightcardNum[i] = temp;
		}
		Arrays.sort(straightcardNum);//並び替え　ジョーカーを後ろへ
		
		int tempCardNum,num,mark;
		//同数字　同カード枚数チェック
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(!(cardNum[i] == JOKER1 || cardNum[i] == JOKER2)){}else
				continue;
			
			if(sameNumFlag1[i])//判定済みの数は無視
				continue;
			if(sameNumFlag2[i])//判定済みの数は無視
				continue;
			
			
			tempCardNum = cardNum[i];			
			num = tempCardNum % 100;//数
			mark = tempCardNum / 100;//マーク
			for(int k=0;k<mGameScreen.HAND_NUM;k++)//同数字、マーク探し
			{
				if(i != k)
				{
					if(cardNum[k] == JOKER1 || cardNum[k] == JOKER2)
						continue;
				}else
					continue;
				
				int tempCardNum2 = cardNum[k];
				int num2 = tempCardNum2 % 100;//数
				int mark2 = tempCardNum2 / 100;//マーク
				
				if(num == num2)
				{
					if(sameArrayNum == 0)
						sameNumFlag1[k] = true;
					else
						sameNumFlag2[k] = true;
					existSameNumFlag = true;//探す数字あり
				}
				if(mark == mark2)
				{
					
					if(!existSameMarkFlag)//このマークの数字を選択していたら
					{
						sameMarkFlag1[k] = true;//同じマークのカードあり
						nextSameMarkFlag = true;
					}
					else
					{
						sameMarkFlag2[k] = true;//2枚目のカードあり
					}
				}
			}
			
			if(existSameNumFlag)//実際にあった場合
			{
				if(sameArrayNum == 0)
					sameNumFlag1[i] = true;
				else
					sameNumFlag2[i] = true;
				sameArrayNum = 1;//次の配列に
				existSameNumFlag = false;
			}
			
			if(nextSameMarkFlag)//2回以上同じマークあり & 次チェックするマークかぶりの場合
			{
				if(!existSameMarkFlag)
					sameMarkFlag1[i] = true;
				else
					sameMarkFlag2[i] = true;

				existSameMarkFlag = true;
			}
			
		}
	
		//ジョーカーチェック
		boolean Joker1Flag = false;
		boolean Joker2Flag = false;

		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(cardNum[i] == JOKER1)
				Joker1Flag = true;
			else if(cardNum[i] == JOKER2)
				Joker2Flag = true;
		}
		
		
		int count = 0,count2 = 0;
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(sameNumFlag1[i])
				count++;
			if(sameNumFlag2[i])
				count2++;
		}
		
		int markCount = 0;
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(sameMarkFlag1[i])
				markCount++;
		}
		
		
		//ジョーカーの枚数だけ連続チェックの範囲を狭める
		int maxCheckStraightNum = 4;
		if(Joker1Flag && Joker2Flag)
			maxCheckStraightNum = 2;
		else if((Joker1Flag || Joker2Flag) == true)
				maxCheckStraightNum = 3;
			
		
		//連数計算に利用
		boolean serial1Flag = true;
		// The first run of consecutive ranks goes into serialCount1 and its ends, a run after a
		// break into serialCount2; the counts are gaps, which the +1 below turns into cards. Loose
		// cards go into noSerialMinNum and noSerialMaxNum, 0 meaning unset. 3, 4, 5, 9, J gives
		// run 3..5 of three cards and loose 9 and 11.
		boolean existSerialFlag = false;
		int serialCount1 = 0,serialCount2 = 0;//連続数
		int serialMinNum1 = 0,serialMaxNum1 = 0;
		int serialMinNum2 = 0,serialMaxNum2 = 0;
		int SaNum;
		int noSerialMinNum = 0,noSerialMaxNum = 0;//1以上連続でない数
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			if(i < maxCheckStraightNum)
			{
				SaNum = straightcardNum[i + 1] - straightcardNum[i];
				if(SaNum == 1)
				{
					if(serial1Flag)
					{
						if(serialMinNum1 == 0)
						{
							serialMinNum1 = straightcardNum[i];
							serialMaxNum1 = straightcardNum[i + 1];
						}
						else
							serialMaxNum1 = straightcardNum[i + 1];
						serialCount1++;
						existSerialFlag = true;
					}
					else
					{
						if(serialMinNum2 == 0)
						{
							serialMinNum2 = straightcardNum[i];
							serialMaxNum2 = straightcardNum[i + 1];
						}
						else
							serialMaxNum2 = straightcardNum[i + 1];

						serialCount2++;
					}
				}
				else
				{
					if(existSerialFlag)
						serial1Flag = false;

					//一連数離れた数を保存
					num = -1;
					if(i == 0)
						num = i;//一出た場合
					else if(i == 3)//一の場合
						num = i + 1;
					else
					{
						if(straightcardNum[i + 2] - straightcardNum[i + 1] != 1)
							num = i + 1;
						else//続いている場合1戻る
						{
							if(straightcardNum[i] - straightcardNum[i - 1] != 1)
								num = i;//一連数離れた数
						}
					}

					if(num >= 0)
					{
						if(noSerialMinNum == 0)
							noSerialMinNum = straightcardNum[num];
						else
							noSerialMaxNum = straightcardNum[num];
					}
				}
			}
		}
		if(serialCount1 > 0)
			serialCount1++;
		if(serialCount2 > 0)
			serialCount2++;

		//手札の戦略
		boolean checkStraightFlag = false;
		boolean checkCountFlag = false;
		boolean checkFlashFlag = false;
		boolean checkAllChangeFlag = false;
		// Four of a kind or better by rank keeps the groups and discards the rest.
		if((count == 4 || (count == 3 && (Joker1Flag || Joker2Flag)) || (count == 2 && Joker1Flag && Joker2Flag)) == true)//フォーカード以上の場合ペアは残す
		{
			checkCountFlag = true;
		}
		else if(Joker1Flag && Joker2Flag && markCount == 2)//フラッシュチェック
		{
			checkFlashFlag = true;
		}
		else//ストレートチェック
		{
			// With both jokers the discards come straight from the first three ranks: positions 1
			// and 2 are marked when they are not consecutive, and positions 0 and 1 follow whether
			// ranks 0 and 1 are. None of the strategy flags is set on this path.
			if(Joker1Flag && Joker2Flag)//ジョーカー2枚の場合、連続していないカードを直接チェンジ
			{
				SaNum = straightcardNum[2] - straightcardNum[1];
				if(SaNum != 1)
				{
					tempChangeFlag[2] = true;
					tempChangeFlag[1] = true;
				}
				SaNum = straightcardNum[1] - straightcardNum[0];
				if(SaNum == 1)
				{
					tempChangeFlag[1] = false;
					tempChangeFlag[0] = false;
				}
				else
				{
					tempChangeFlag[1] = true;
					tempChangeFlag[0] = true;
				}
				for(int i=0;i<mGameScreen.HAND_NUM;i++)
				{
					if(tempChangeFlag[i])
					{
						for(int j=0;j<mGameScreen.HAND_NUM;j++)
						{
							if(_cardNum[1][j] == cardNum[i] && !(cardNum[i] == JOKER1 || cardNum[i] == JOKER2))
								changeCardFlag[j] = true;
						}
					}
				}
			}
			else if(Joker1Flag || Joker2Flag)
			{
				// One joker: three of a suit, then a pair, then a three-card run, then two of a
				// suit, else a straight attempt.
				if(markCount == 3)//フラッシュチェック
				{
					checkFlashFlag = true;
				}
				else if(count == 2)//ペアの場合
				{
					checkCountFlag = true;
				}
				else if(serialCount1 == 3)
				{
					checkStraightFlag = true;
				}
				else if(markCount == 2)
				{
					checkFlashFlag = true;
				}
				else
				{
					checkStraightFlag = true;
				}
			}
			else
			{
				// No joker: four of a suit, four in a run, three of a kind, two pair, three of a
				// suit, else a straight attempt.
				if(markCount == 4)//フラッシュチェック
				{
					checkFlashFlag = true;
				}
				else if(serialCount1 == 4)
				{
					checkStraightFlag = true;
				}
				else if(count == 3)
				{
					checkCountFlag = true;
				}
				else if(count == 2 && count2 == 2)
				{
					checkCountFlag = true;
				}
				else if(markCount == 3)//フラッシュチェック
				{
					checkFlashFlag = true;
				}
				else
				{
					checkStraightFlag = true;
				}
			}
		}
		
		int dropCardKind = 0;
		if(checkStraightFlag == true)
		{
			//連続が一組の場合
			if(serialCount2 == 0)
			{
				// A three-card run, or two plus a joker: a loose card two ranks from a run end
				// sets the kind, tested by squaring. Run 4..6 with loose 8 gives 8 - 6 = 2, kind
				// 1; loose 2 gives 2 - 4 = -2, square 4, kind 2; otherwise kind 3. A pair abandons
				// the straight.
				if((serialCount1 == 3) || (serialCount1 == 2 && (Joker1Flag || Joker2Flag)))
				{
					//1離れた値を求める
					SaNum = noSerialMinNum - serialMinNum1;
					int SaNum2 = noSerialMaxNum - serialMinNum1;
					int SaNum3 = noSerialMinNum - serialMaxNum1;
					int SaNum4 = noSerialMaxNum - serialMaxNum1;
					
					if(count == 2)//ペアの場合
					{
						checkStraightFlag = false;
					}
					else
					{
						if((SaNum * SaNum == 4) || (SaNum2 * SaNum2 == 4))
						{
							dropCardKind = 2;
						}
						else if((SaNum3 * SaNum3 == 4) || (SaNum4 * SaNum4 == 4))
						{
							dropCardKind = 1;
						}
						else
						{
							dropCardKind = 3;//間落とし
						}
					}
				}
				else if((serialCount1 == 4) || (serialCount1 == 3 && (Joker1Flag || Joker2Flag)))
				{
					// Four in a run, or three plus a joker, drops the card in between.
					dropCardKind = 3;//間落とし
				}
				else
				{
					checkStraightFlag = false;
				}	
			}
			else//連続が二組ある場合
			{
				// num2 is the rank distance from the end of run 1 to the start of run 2. At 0 or 3
				// and more, the two-card run is dropped, or the straight is abandoned when both
				// runs hold two; at exactly 2, kind 6 when either run holds three, else kind 3.
				int num2 = serialMinNum2 - serialMaxNum1;
				if(num2 == 0 || num2 >= 3)
				{
					if(serialCount1 == 2 && serialCount2 == 2)
						checkStraightFlag = false;
					else
					{
						if(serialCount1 == 3)
							dropCardKind = 5;
						else if(serialCount2 == 3)
							dropCardKind = 4;
					}
				}
				else if(num2 == 2)
				{
					if(serialCount1 == 3 || serialCount2 == 3)
						dropCardKind = 6;
					else
						dropCardKind = 3;
				}
			}

			// An abandoned straight keeps a pair if there is one, otherwise redraws nearly
			// everything.
			if(checkStraightFlag == false)
			{
				if(count == 2)//ペアは残す
					checkCountFlag = true;
				else
					checkAllChangeFlag = true;
			}
		}

		//並び替え時の保管フラグリセット
		serial1Flag = true;
		existSerialFlag = false;
		
		// Second walk turns the kind into cards, matching ranks back to cardNum entries. In run 1,
		// kind 6 marks the run's first card and stops, kind 4 marks the whole run; in run 2, kind
		// 5 marks the whole run. At a break the loose card is located, and kinds 3 and 2 mark it
		// and go on while kind 1 marks it and stops.
		if(checkStraightFlag)//ストレート
		{
			_CPUTargetHand = STRAIGHT_TARGET;
			
			for(int i=0;i<mGameScreen.HAND_NUM;i++)//ストレートチェック
			{

				if(straightcardNum[i] == JOKER1 || straightcardNum[i] == JOKER2){
				}
				else if(i < maxCheckStraightNum)
				{
					for(int j=0;j<mGameScreen.HAND_NUM;j++)
					{
						if(cardNum[j] % 100 == straightcardNum[i])//存在確認したい数の場合
						{
							SaNum = straightcardNum[i + 1] - straightcardNum[i];
							if(SaNum == 1)
							{
								if(serial1Flag)//外そうとする連続カードを設定
								{

									if(dropCardKind == 6){
										changeCardFlag[j] = true;
										j = mGameScreen.HAND_NUM;
										i = mGameScreen.HAND_NUM;
									}
									else if(dropCardKind == 4){
										changeCardFlag[j] = true;
										// cardNum[k] < JOKER1 keeps jokers out, since 501 % 100
										// and 502 % 100 would otherwise match an ace or a two.
										for(int k=0;k<mGameScreen.HAND_NUM;k++) if(cardNum[k] % 100 == straightcardNum[i + 1] && cardNum[k] < JOKER1) changeCardFlag[k] = true;
									}

									
									existSerialFlag = true;
								}
								else
								{
									
									if(dropCardKind == 5)
									{
										changeCardFlag[j] = true;
										for(int k=0;k<mGameScreen.HAND_NUM;k++) if(cardNum[k] % 100 == straightcardNum[i + 1] && cardNum[k] < JOKER1) changeCardFlag[k] = true;
									}
								}
							}
							else
							{
								if(existSerialFlag)
									serial1Flag = false;

								//一連数離れた数を保存
								num = -1;
								if(i == 0)
								{
									num = j;//一出た場合
								}
								else if(i == 3)//一の場合
								{
									for(int k=0;k<mGameScreen.HAND_NUM;k++)
									{
										if(cardNum[k] % 100 == straightcardNum[i + 1] && !(cardNum[k] == JOKER1 || cardNum[k] == JOKER2))//一番後ろの数字のカードをチェンジ
										{
											num = k;
										}
									}
								}
								else
								{
									if(straightcardNum[i + 2] - straightcardNum[i + 1] != 1 )
									{
										//その数字ある場所を取得
										for(int k=0;k<mGameScreen.HAND_NUM;k++)
										{
											if(cardNum[k] % 100 == straightcardNum[i + 1] && !(cardNum[k] == JOKER1 || cardNum[k] == JOKER2))
											{
												num = k;
											}
										}
									}else
									{
										if(straightcardNum[i] - straightcardNum[i - 1] != 1)//続いている場合1戻る
										{
											num = j;
										}
									}
								}
								
								
								if(num >= 0)
								{
									if(dropCardKind == 3)//間落とす場合
									{
										changeCardFlag[num] = true;
									}
									else if(dropCardKind == 1)
									{
										changeCardFlag[num] = true;
										j = mGameScreen.HAND_NUM;
										i = mGameScreen.HAND_NUM;
									}
									else if(dropCardKind == 2)
									{
										changeCardFlag[num] = true;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Keeps every grouped card and every joker and discards the rest.
		if(checkCountFlag)
		{
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(!sameNumFlag1[i] && ! sameNumFlag2[i] && !(cardNum[i] == JOKER1 || cardNum[i] == JOKER2))
					changeCardFlag[i] = true;
			}
			
			_CPUTargetHand = NUM_TARGET;
		}

		// Keeps the first same-suit group and the jokers and discards the rest.
		if(checkFlashFlag)
		{
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(!sameMarkFlag1[i] && !(cardNum[i] == JOKER1 || cardNum[i] == JOKER2))
					changeCardFlag[i] = true;
			}
			
			_CPUTargetHand = FLUSH_TARGET;
		}

		Random r = new Random();
		// Every non-joker is discarded, except that each ace or king stays with a one-in-two
		// chance from nextInt(2).
		if(checkAllChangeFlag)
		{
			for(int i=0;i<mGameScreen.HAND_NUM;i++)
			{
				if(cardNum[i] == JOKER1 || cardNum[i] == JOKER2){continue;}
				
				int randNum = r.nextInt(2);
				if((cardNum[i] % 100 == 1 || cardNum[i] % 100 == 13) && randNum == 1)
					continue;
				changeCardFlag[i] = true;
			}
			
			_CPUTargetHand = NO_TARGET;
		}
		
		//変更フラグを立てる cardNumと同じものを探す
		for(int i=0;i<mGameScreen.HAND_NUM;i++)
		{
			// Each marked entry's code is looked up in the CPU row and that slot is selected;
			// codes in a hand are distinct while _usedCardFlag is kept in step, so each mark
			// selects one slot.
			if(changeCardFlag[i])
			{
				for(int j=0;j<mGameScreen.HAND_NUM;j++)
				{
					if(cardNum[i] == _cardNum[1][j])
					{
						mGameScreen.selectCardFlag[1][j] = true;	
					}
				}
			}
		}
	}
}
