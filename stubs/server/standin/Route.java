// Stand-in game server (not the real one, which can't be had here): one HTTP answer.
package standin;

public interface Route {
	Reply handle(Request req) throws Exception;
}
