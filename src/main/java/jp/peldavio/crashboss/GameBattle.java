package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Core of the co-op boss "Crash" raid: stage, pieces, turns, collisions, CPU play and the end of battle.
 */
public class GameBattle {
	private BattleView mView;
	private BattleActivity mActivity;
	private String mLang;

	boolean firstActionFlag;
	boolean battleActionFlag;
	boolean stopGageFlag;
	boolean setActionFlag;
	int simNum;
	long weakTime;
	int[] weakFlag = new int[2];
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
	public void setArrow(DataUnit unit, float angle, float scaleX, float scaleY) {}
	public void startAction(List<DataAction> list) {}
	public void setWeakBoss() {}
	public void resetWeakBoss() {}

	public void endBattle(int result) {
		mView.result = result;
		mView.changeScene(MyConst.SCENE_END);
	}
}
