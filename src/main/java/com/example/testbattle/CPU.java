/*
 * Picks the enemy's command through GameScreen's shared arrays once its action value is full and
 * no choice is pending. It uses the special move first, healing below a third of max HP (at most
 * three times), and otherwise a random pick.
 */
package com.example.testbattle;

import java.util.Random;

/**
 * CPU対戦相手の行動AI: 行動値が満タンになったら、プレイヤーと同じボタンの規則でコマンドを選ぶ
 */
public class CPU
{
	GameScreen mGameScreen;
	Random rand = new Random();

	public CPU(GameScreen gameScreen)
	{
		mGameScreen = gameScreen;
	}

	/** 毎フレーム呼ばれる: 行動値が満タンで未選択ならコマンドを決定する */
	public void CPUActionAI()
	{
		GameScreen g = mGameScreen;
		int e = GameScreen.ENEMY;
		if(g.choice[e] != 0 || g.actionVal[e] < g.MAX_ACTION_VAL[0])
		{
			return;
		}

		int kind;
		if(g.skillFlag[e])
		{
			kind = GameScreen.SUMMON;			// 必殺が使えるなら使う
		}
		else if(g.HP[e] < g.MAX_HP[e] / 3 && g.healCount[e] < 3)
		{
			kind = GameScreen.ITEM;				// HPが少なければ回復(3回まで)
		}
		else
		{
			// ATTACK is listed twice among five entries, so it is drawn 2 times in 5 and each
			// other command 1 time in 5.
			int[] kinds = {GameScreen.ATTACK, GameScreen.ATTACK, GameScreen.DEFENSE, GameScreen.DODGE, GameScreen.CHARGE};
			kind = kinds[rand.nextInt(kinds.length)];
		}

		if(kind == GameScreen.ITEM)
		{
			g.healCount[e]++;
		}
		if(kind == GameScreen.SUMMON)
		{
			g.skillCount[e] = 0;
			g.skillFlag[e] = false;
		}
		g.choice[e] = kind;
		g.connectDamage[e] = g.GetDamage(e);
		g.commandFlag[e] = 1;
	}
}
