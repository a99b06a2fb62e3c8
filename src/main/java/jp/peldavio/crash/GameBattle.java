package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Core of the 1 v 1 "Crash" battle: stage, pieces, turns, collisions, CPU play and the end of battle.
 */
public class GameBattle {
	private BattleView mView;
	private BattleActivity mActivity;
	private String mLang;

	boolean firstActionFlag;
	boolean battleActionFlag;
	boolean rimitEndFlag;
	int rimitEndIdx;
	int rimitTime;
	int stageBackNum;
	int[] wallFlag = new int[4];
	int[] map = new int[154];
	List<DataAction> actionList = new ArrayList<DataAction>();
	List<DataUnit> objData = new ArrayList<DataUnit>();

	public GameBattle(BattleView view) {
		mView = view;
		mActivity = view.activity;
		mLang = view.lang;
	}

	public void createStage() {}
	public void loadBackImg() {}
	public void loadWallImg() {}
	public void setObject() {}
	public void upDate() {}
	public void draw(Canvas canvas) {}
	public void touchUp(PointF first, PointF now) {}
	public void touchMove(PointF first, PointF now) {}

	public void upDateHp(DataUnit unit, int dmg) {
		unit.hp += dmg;
		if (unit.hp > unit.maxHp) unit.hp = unit.maxHp;
		if (unit.hp < 0) unit.hp = 0;
		unit.hpPercent = (int) (unit.hp * 100L / unit.maxHp);
	}

	public void upDateAct(DataUnit unit, float num) {
		unit.actVal += num;
		if (unit.actVal > MyConst.MAX_ACT_VAL) unit.actVal = MyConst.MAX_ACT_VAL;
		unit.actPercent = (int) (100 * unit.actVal / MyConst.MAX_ACT_VAL);
	}

	public void upDateSkl(DataUnit unit, float num) {
		unit.sklVal += num;
		if (unit.sklVal > MyConst.MAX_SKL_VAL) unit.sklVal = MyConst.MAX_SKL_VAL;
		unit.sklPercent = (int) (100 * unit.sklVal / MyConst.MAX_SKL_VAL);
	}

	public void release() {}
	public void setAction(DataAction act) {}
	public void setSimAction(DataAction a, DataAction b) {}
	public void setEnemyArrow(float angle, float scaleX, float scaleY) {}
	public void delEnemyArrow() {}
	public void gestUpDate() {}
	public void hostUpDate() {}
	public void checkRimit() {}
	public String getArrorData() { return ",0,"; }

	public void endBattle(int result, boolean connectError) {
		mView.result = result;
		mView.changeScene(MyConst.SCENE_END);
	}
}
