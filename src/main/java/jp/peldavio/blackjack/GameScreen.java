/*
 * Empty class.
 */
package jp.peldavio.blackjack;

public class GameScreen {
}
