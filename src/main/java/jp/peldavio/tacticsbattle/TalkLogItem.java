package jp.peldavio.tacticsbattle;

/**
 * トークログの項目
 * 
 */
public class TalkLogItem {

	/** IDシード*/
	private static int _ID_SEED = 1;

	/** ログID*/
	int ID;
	/** トーク種別ID*/
	int Talk;
	/** トークカテゴリ*/
	int TalkCategory;
	/** トークNO*/
	int TalkNo;
	/** トークミリ秒*/
	int TalkMS;
	/**　発言キャラID */
	int FromID;
	/** トーク対象キャラID */
	int ToID;
	/** ステータス */
	int Status;



	public TalkLogItem()
	{
		// Each new item takes the next ID from a shared counter starting at 1, so IDs are unique
		// within the process; the counter is not thread-safe.
		ID = _ID_SEED ++;
	}
	/**
	 * コピーコンストラクタ
	 * @param src
	 */
	public TalkLogItem(TalkLogItem src)
	{
		// The copy keeps the source ID instead of drawing a new one, so a copy and its source
		// share the same ID.
		this.ID = src.ID;
		this.Talk = src.Talk;
		this.TalkCategory = src.TalkCategory;
		this.TalkNo = src.TalkNo;
		this.TalkMS = src.TalkMS;
		this.FromID = src.FromID;
		this.ToID = src.ToID;
		this.Status = src.Status;
	}
}
