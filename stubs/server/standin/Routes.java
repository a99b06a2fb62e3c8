// Stand-in game server: each part registers its routes through one class of its own (see StandInServer.PARTS).
package standin;

public interface Routes {
	void register(StandInServer server);

	/** a result post's "01:<h>_02:<h>_..._08:<h>": each field's hex value XOR-ed with the key, by its number (0 if absent) */
	static int[] resultFields(String param, int key) {
		int[] v = new int[9];
		if (param != null) {
			for (String f : param.split("_")) {
				String[] kv = f.split(":");
				if (kv.length == 2) {
					try {
						v[Integer.parseInt(kv[0])] = (int) Long.parseLong(kv[1], 16) ^ key;
					} catch (RuntimeException e) {
						// a field the stand-in does not read
					}
				}
			}
		}
		return v;
	}
}
