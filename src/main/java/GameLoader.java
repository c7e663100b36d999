/**
 * Begins a game for the current profile on the game model's screen: the play is counted against
 * the trial, and the pay-per-play check is asked of the client.
 */
public final class GameLoader {

    public GameLoader(GameCanvas2 game) {
        GameCanvas2.setScreen(Config.defaultMenu);
        GameFlow.tick();
        game.setClientState(7);
    }
}
