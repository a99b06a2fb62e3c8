/*
 * Contract for a game command source: it reports one of the GAME_SOURCE types, accepts commands,
 * and does its work when process is called.
 */
package jp.peldavio.tacticsboss;

public interface TacticsBossGameSource {
    public final static int GAME_SOURCE_NONE = 0;
    public final static int GAME_SOURCE_SERVER = 1;
    public final static int GAME_SOURCE_CONNECTOR = 2;

    public int getSourceType();

    public void sendCommand(TacticsBossGameCommand command);

    public void process();
}
