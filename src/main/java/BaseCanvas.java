/*
 * Sends the three key callbacks through one code translation and then into hook methods.
 * Subclasses override onKeyPressed, onKeyReleased and onKeyRepeated and only ever receive the
 * translated codes.
 */
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {
	// Maps the device's soft key codes to the codes the game expects.
	private int keyCodeConvert(int keyCode) {
		// Both 22 and -22 become -4, and both 21 and -21 become -1. Every other code passes
		// through unchanged.
		switch (keyCode) {
			case -22:
			case 22:
				return -4;
			case -21:
			case 21:
				return -1;
			default:
				return keyCode;
		}
	}

	@Override
	protected void keyPressed(int keyCode) {
		this.onKeyPressed(this.keyCodeConvert(keyCode));
	}

	@Override
	protected void keyReleased(int keyCode) {
		this.onKeyReleased(this.keyCodeConvert(keyCode));
	}

	@Override
	protected void keyRepeated(int keyCode) {
		this.onKeyRepeated(this.keyCodeConvert(keyCode));
	}

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased(int keyCode) {
	}

	protected void onKeyRepeated(int keyCode) {
	}

	public BaseCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}
