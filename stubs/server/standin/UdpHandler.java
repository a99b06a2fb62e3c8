// Stand-in game server: one UDP service.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface UdpHandler {
	void handle(DatagramSocket sock, DatagramPacket packet) throws Exception;
}
