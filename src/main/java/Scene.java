/*
 * Contract for a game state: GameScreen calls load once, then update each frame, and paint draws
 * it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public GameScreen screen;

    public abstract void paint(Graphics g);

    public abstract void update();

    public abstract void load();
}
