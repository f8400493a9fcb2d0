/**
 * Creates the sound and startup-flag objects, then registers LoadingScene as the first scene.
 */
public class MAKEN_PH3 extends GmodeBoot {
    public final void initialize() {
        new SoundManager();
        new StartupFlag();
        showScene(new LoadingScene(), 0);
    }
}
