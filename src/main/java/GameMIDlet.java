/*
 * Builds the world once on the first start, shows it and starts its loop; leaving stops that loop
 * before the sheets are released.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: shows the world and runs its loop until the MIDlet is left.
 */
public final class GameMIDlet extends MIDlet {
	public GameCanvas2 world;

	@Override
	protected void startApp() throws MIDletStateChangeException {
		// A restart after pauseApp keeps the built world and its still-running loop.
		if (this.world != null) {
			return;
		}
		try {
			this.world = new GameCanvas2();
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		Display.getDisplay(this).setCurrent(this.world);
		this.world.start();
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		this.world.stop();
		this.world.dispose();
	}
}
