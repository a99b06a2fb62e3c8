/*
 * Deals from one 52-card deck without repeats into a dealer hand and two player hands, the second
 * of which receives a card on a split, and computes blackjack totals and checks. A card is stored
 * as (suit+1)*100 + rank, so value % 100 gives the rank 1 to 13 with 1 as ace and 11 to 13 as face
 * cards; -1 marks an empty slot. InitCard must run before each round to empty the hands and return
 * every card to the deck. SetCardNum draws and places cards; the other methods only read the
 * hands.
 */
package jp.peldavio.blackjack;

import java.util.Random;

public class Card {

	final int MAX_CARD = 52;//カード種類の総数
	/**
	 * Each hand has 10 slots, so handCount must be 0 to 9.
	 */
	final int MAX_HAND = 10;//最大所持数

	//未使用・使用済みの情報
	boolean[] usedCardFlag;
	
	//ディーラーの手札（空きは-1）
	int[] dealersCardNum;

	//プレイヤーの手札（分裂の扱いの関係上、2次元配列で）
	int[][] playerCardNum;

	/**
	 * コンストラクタ
	 */
	public Card(MenuScreen mMenuScreen){
	    // Java zero-fills these arrays, so slots read as 0 rather than -1 until InitCard has run.
	    dealersCardNum = new int[MAX_HAND];
		
		//プレイヤー共通
	    playerCardNum = new int[2][MAX_HAND];

	    usedCardFlag = new boolean[MAX_CARD];
	}
	
	/**
	 * 開始時の初期化
	 */
	public void InitCard(){
		
		for (int i = 0; i < MAX_HAND; i++) {
	        dealersCardNum[i] = -1;
			
			//プレイヤー共通
	        for (int j = 0; j < 2; j++) {
	        	playerCardNum[j][i] = -1;
	            
	        }
	    }
		
		//カードの使用可否の初期化
		for(int i=0; i<MAX_CARD; i++) {
			usedCardFlag[i] = false;
		}
	}

	/**
	 * Redraws until it hits an unused index, so once all 52 cards are flagged the loop never ends;
	 * InitCard must reset the deck before that.
	 */
	public int SetCardNum(boolean dealerFlag, int playerHandNum, int handCount){
		Random rnd = new Random();
		int cardNum = rnd.nextInt(MAX_CARD);
		
		//カードの使用可否判断
		while(usedCardFlag[cardNum]) {
			cardNum = rnd.nextInt(MAX_CARD);
		}
		usedCardFlag[cardNum] = true;//使うフラグを立てる
		
		//カードインデックスと絵柄変換。
		int suit = cardNum / 13;
		cardNum = cardNum - (suit * 13);//数字の配分
		cardNum += (suit + 1) * 100 + 1;//絵柄の配分
		
		//プレイヤーかディーラーの判断
		if(dealerFlag) {
			//ディーラーの際は
			dealersCardNum[handCount] = cardNum;//手札に
		} else {
			//プレイヤーの際は
			playerCardNum[playerHandNum][handCount] = cardNum;//何番目の分裂かを指定。
		}
		return cardNum;
	}
	
	/**
	 * Returns -1 for an empty slot after InitCard.
	 */
	public int GetCardNum(boolean dealerFlag, int playerHandNum, int handCount){
		//プレイヤーかディーラーの判断
		if(dealerFlag) {
			//ディーラーの際は
			return dealersCardNum[handCount];
		} else {
			//プレイヤーの際は
			return playerCardNum[playerHandNum][handCount];
		}
	}
	
	/**
	 * Looks only at the first two slots, so any ace with a 10, J, Q or K counts whatever cards
	 * follow; for example 101 with 312 gives true.
	 */
	public boolean CheckBlackJackFlag(boolean dealerFlag, int playerHandNum){
		//trueならA+10-K
		
		if(dealerFlag) {
			//ディーラーの際は
			if((dealersCardNum[0] % 100 == 1 && dealersCardNum[1] % 100 >= 10 && dealersCardNum[1] % 100 <= 13) || (dealersCardNum[1] % 100 == 1 && dealersCardNum[0] % 100 >= 10 && dealersCardNum[0] % 100 <= 13)) {
				return true;
			}
		} else {
			//プレイヤーの際は
			if(
				((playerCardNum[playerHandNum][0]) % 100 == 1 && (playerCardNum[playerHandNum][1]) % 100 >= 10 && (playerCardNum[playerHandNum][1]) % 100 <= 13)
				|| ((playerCardNum[playerHandNum][1]) % 100 == 1 && (playerCardNum[playerHandNum][0]) % 100 >= 10 && (playerCardNum[playerHandNum][0]) % 100 <= 13)){
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Adds face cards as 10 and aces as 1, then raises aces to 11 one at a time while the total
	 * stays at most 21. Example: A, A, 9 sums to 11, the first ace makes 21, the second would make
	 * 31, so 21 is returned. An empty hand returns 0.
	 */
	public int GetSumCardNum(boolean dealerFlag, int playerHandNum) {
		
		if(dealerFlag) {
			//ディーラーの際は
			int sumNum = 0,tmp = 0, aceNum = 0;
			for (int i = 0; i < MAX_HAND; i++) {
				if (dealersCardNum[i] != -1) {

					tmp = dealersCardNum[i] % 100;
					//絵柄部分をカット
					if (tmp > 10) { //J,Q,Kは10として数える
						tmp = 10;
					}
					sumNum = sumNum + tmp;
					if (tmp == 1) {//Aの場合
						aceNum++;//Aの枚数を数える
					}
				}
			}
			//Aを11として扱えるか計算
			while(aceNum>0) {
				if(sumNum + 10 <= 21) {
					sumNum = sumNum +10;
					aceNum--;
				} else {
					break;//10加算したらバースト、処理終了
				}
			}
			return sumNum;
			
		} else {
			//プレイヤーの際は
			int sumNum = 0, tmp = 0, aceNum = 0;
			
			for (int i = 0; i < MAX_HAND; i++) {
				if (playerCardNum[playerHandNum][i] != -1) {
					
					tmp = playerCardNum[playerHandNum][i] % 100;
					//絵柄部分をカット
					if (tmp > 10) { //J,Q,Kは10として数える
						tmp = 10;
					}
					sumNum = sumNum + tmp;
					

					if (tmp == 1) {//Aの場合
						aceNum++;//Aの枚数を数える
					}
				}

			}
			
			//Aを11として扱えるか計算
			while(aceNum>0) {
				if(sumNum + 10 <= 21) {
					sumNum = sumNum + 10;
					aceNum--;
				} else {
					//10加算したらバースト、処理終了
					break;
				}
			}
			
			return sumNum;
		}
	}
	
	/**
	 * Compares the first two cards of the dealer hand or player hand 0 by their 10-capped value,
	 * so a 10 and a K count as a pair; two empty slots (-1) also compare equal.
	 */
	public boolean CheckSpritFlag(boolean dealerFlag){
		boolean spritFlag = true;
		
		int firstCardNum = 0;
		int secondCardNum = 0;

		if(dealerFlag) {
		//ディーラーの場合は
			firstCardNum = dealersCardNum[0] % 100;
			secondCardNum = dealersCardNum[1] % 100;
		} else {
		//プレイヤーの場合は
			firstCardNum = playerCardNum[0][0] % 100;
			secondCardNum = playerCardNum[0][1] % 100;
		}
		//絵柄部分をカット
		if (firstCardNum > 10) { //J,Q,Kは10として扱う
			firstCardNum = 10;
		}
		if (secondCardNum > 10) {
			secondCardNum = 10;
		}
		
		//2枚のカードが同じ数字ならtrue、違うならfalse
		if (firstCardNum != secondCardNum) {
			spritFlag = false;	
		}
		return spritFlag;
	}
	
	/**
	 * Expects player hand 0 to hold two cards; its second card moves into slot 0 of hand 1,
	 * overwriting whatever was there, and each hand's next card belongs in slot 1.
	 */
	public void ExeSpritProcess(){
		//2枚目のカードを右手札へ
		playerCardNum[1][0] = playerCardNum[0][1];
		//1枚目のカードは左手札にそのまま残す
		//移動元を消去
		playerCardNum[0][1] = -1;
	}

	/**
	 * True only when the first two cards of the chosen hand are both aces, whatever their suits.
	 */
	public boolean CheckAPairFlag(boolean dealerFlag, int playerHandNum) {
		boolean aPairFlag = false;

		if (dealerFlag) {
			// ディーラーの際は
			if ((dealersCardNum[0] % 100 == 1) && (dealersCardNum[1] % 100 == 1)) {
				aPairFlag = true;
			}
		} else {
			// プレイヤーの際は
			if (((playerCardNum[playerHandNum][0]) % 100 == 1) && ((playerCardNum[playerHandNum][1]) % 100 == 1)) {
				aPairFlag = true;
			}
		}
		return aPairFlag;		
	}
	
}
