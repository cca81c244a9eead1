/*
 * Operations a match transport offers: hosting, searching a server URL, cancelling, starting,
 * sending and receiving commands.
 */
package cc.jmap.games.net;

interface MatchInterface {
	// actions
	public void openAsServer();
	
	public void searchServers(String serverUrl);
	
	public void cancelService();

	public void gameStart();
	
	public void sendGameCommand(GameCommand cmd);
	
	public GameCommand recvGameCommand();
}
