// Stand-in game server: each part registers its routes through one class of its own (see StandInServer.PARTS).
package standin;

public interface Routes {
	void register(StandInServer server);
}
