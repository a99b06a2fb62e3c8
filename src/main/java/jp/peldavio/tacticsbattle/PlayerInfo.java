package jp.peldavio.tacticsbattle;

/**
 * プレーヤー情報クラス
 *
 */
public class PlayerInfo {
	/** プレーヤーID */
	public int ID;
	/** IPアドレス */
	public String GlobalIP;
	/**
	 * Local address kept next to GlobalIP.
	 */
	public String LocalIP;
	/** ポート */
	public int Port;
}
