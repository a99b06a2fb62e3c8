/*
 * Plain holder pairing a text payload with an address and port.
 */
package jp.peldavio.crash;

public class DataSend {
	String ip;
	int port;
	int count;
	int dataIdx;
	String text;
}
