import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The canvas keeps it in MonkeyBallCanvas.midlet, shows itself and
 * runs its own thread.
 */
public class Main extends MIDlet {
	private MonkeyBallCanvas canvas;

	protected void startApp() {
		if (canvas == null) canvas = new MonkeyBallCanvas(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
