package jp.peldavio.rtb_battle;

interface DirectConnectHolder {
	
	// [ async call ]
	// 受信データの処理
	public void ReceiveMain( String recvStr );
	// ポート番号の取得
	public int getPortNumList( int index );
	// 接続中フラグの設定
	public void setConnectingFlag( boolean b );

	// [ UI call ]
	public void onUpdateStart();
	/**
	 * cmd is the text that was sent; result is 0 on completion and -1 with null data on cancel.
	 */
	public void onConnectResult(String cmd,int result,byte[] data);	// 送信結果
}
