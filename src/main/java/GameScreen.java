/*
 * Full-screen canvas that turns key presses into action bits, forwards numbered sound and platform
 * commands to MidiPlayer and the MIDlet, and holds a static ARGB pixel buffer for fade
 * transitions. When the canvas is hidden, it pauses the game and stops the music. initPixels must
 * run before applyFade and drawBuffer, and both return early while pixels is still null. applyFade
 * rewrites the alpha byte of every buffered pixel, and drawBuffer blends the buffer over the
 * screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

    public static boolean useSystemFont = true;

    public static int[] noOutline = { 0, 0, 1, 1, 1 };

    public static final int[] keyCodes = { 100, 99, 98, 97 };
    public static int[] pixels;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferStride;

    public GameScreen() {

        // Passing false keeps key events flowing to the key callbacks instead of suppressing them
        // for getKeyStates.
        super(false);
        setFullScreenMode(true);
    }

    public static final String getLeftKeyLabel() {
        // The appended digit is the key that keyToAction also maps to the left bit, 4.
        return String.valueOf(MonkeyBallCanvas.getString(83)) + "/4";

    }

    public static final String getRightKeyLabel() {

        return String.valueOf(MonkeyBallCanvas.getString(84)) + "/6";
    }

    public static final String getSoftKeyHelp() {

        // The chosen help string follows mirrorLayout, just as keyToAction swaps the two soft-key
        // bits.
        return MonkeyBallCanvas.getString(MonkeyBallCanvas.mirrorLayout ? 87 : 88);
    }

    public void paint(Graphics g) {}

    /**
     * id picks the operation, and idx is read only for id 3. Only id 2 can return 1; other ids,
     * including unknown ones, return 0.
     */
    public static final int soundCommand(int id, int idx) {
        
        switch(id) {

            case 0:
                MidiPlayer.loadPlayers();
            break;
            case 1:
                MidiPlayer.stopTrack();
            break;
            case 2:
                // ensurePlaying also reports true when no restart was needed, so 1 means nothing
                // is left to start.
                return (MidiPlayer.ensurePlaying()) ? 1 : 0;
            case 3:
                MidiPlayer.playTrack(idx);
            break;
        }

        return 0;
    }

    /**
     * id 0 hands param to the MIDlet's platformRequest. id 1 turns useSystemFont on only for
     * exactly "1", and a null param there throws NullPointerException. Other ids do nothing, and
     * the result is always 0.
     */
    public static final int platformCommand(int id, String param) throws Exception {

        if (id == 0) {

            MonkeyBallCanvas.midlet.platformRequest(param);
        }

        else if (id == 1) {
            useSystemFont = param.equals("1");
        }

        return 0;
    }

    /**
     * stopTrack leaves pendingTrack set, so ensurePlaying can restart the same looping track later.
     */
    public final void hideNotify() { 
        // showNotify clears neither flag, so the game stays paused after the canvas is shown
        // again.
        MonkeyBallCanvas.pauseRequested = true;
        MonkeyBallCanvas.paused = true;
        MidiPlayer.stopTrack();
    }

    public final int runSound(int id) {
        // The index is fixed at 0, so id 3 through this method always plays track 0.
        return soundCommand(id, 0);
    }

    /**
     * Translates the key code to an action bit.
     * 
     * @param keyCode
     *            is the key code.
     * @return the action bit.
     */
    public final int keyToAction(int keyCode) {

        int action = 0;
        // Digit and star/pound keys are tested first, so getGameAction only decides codes that
        // matched none of them. The digits 2, 8, 4 and 6 give the same bits as UP, DOWN, LEFT and
        // RIGHT.
        if (keyCode == KEY_NUM5) {
            action = 65536;
        }

        else if (keyCode == -6) {
            // mirrorLayout swaps the bits of these two keys.
            action = !MonkeyBallCanvas.mirrorLayout ? 64 : 128;
        }

        else if (keyCode == -7) {
            action =  !MonkeyBallCanvas.mirrorLayout ? 128 : 64;
        }

        else if (keyCode == KEY_NUM2) {
            action = 1;
        }
        else if (keyCode == KEY_NUM8) {
            action = 2;
        }
        else if (keyCode == KEY_NUM4) {
            action = 4;
        }
        else if (keyCode == KEY_NUM6) {
            action = 8;
        }
        else if (keyCode == KEY_NUM1) {
            action = 256;
        }
        else if (keyCode == KEY_NUM3) {
            action = 512;
        } 
        else if (keyCode == KEY_NUM7) {
            action = 1024;
        }
        else if (keyCode == KEY_NUM9) {
            action = 2048;
        }
        else if (keyCode == KEY_STAR) {
            action = 4096;
        }
        else if (keyCode == KEY_POUND) {
            action = 16384;
        }
        else if (keyCode == KEY_NUM0) {
            action = 32768;
        }
        else {
            // FIRE gets its own bit, 16, and any unrecognised key falls back to 8192.
            switch (getGameAction(keyCode)) {
                case UP:
                    action = 1;
                    break;
                case DOWN:
                    action = 2;
                    break;
                case RIGHT:
                    action = 8;
                    break;
                case LEFT:
                    action = 4;
                    break;
                case FIRE:
                    action = 16;
                    break;
                default:
                    action = 8192;
            }
        }

        return action;
    }

    public final void showNotify() {}

    /**
     * With no image, the buffer is a single row of w pixels filled with bg. Stride 0 makes drawRGB
     * reuse that row for all h rows, which draws a solid rectangle. With an image, it copies w*h
     * pixels row by row with stride w, and the image must be at least w by h or getRGB throws.
     */
    public static final void initPixels(int w, int h, int bg, Image shot) {

        bufferWidth = w;
        bufferHeight = h;

        if (shot == null) {

            pixels = new int[w];

            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = bg;
            }

            bufferStride = 0;
        }

        else {
            pixels = new int[w * h];
            shot.getRGB(pixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
            bufferStride = bufferWidth;
        }
    }

    public static final void applyFade(int iter, int total)
    {
        if (pixels == null) { return; }
        // transitionState 2 raises alpha as iter grows; any other state counts down from total-1.
        // For total 10 and iter 0, i is 0 in state 2 and 9 otherwise, giving alphaLevel 25*9 =
        // 225. Integer division keeps the peak below 255, and total 0 throws ArithmeticException.
        final int i = (MonkeyBallCanvas.transitionState == 2) ? iter : (total - iter - 1);
        final int alphaLevel = (255 / total) * i;

        for (int idx = 0, len = pixels.length; idx < len; idx++) {

            // Masking clears the old alpha byte, so the addition sets alpha without carrying into
            // the colour bits.
            pixels[idx] = (pixels[idx] & 0x00FFFFFF) + (alphaLevel << 24);
        }
    }

    public static final void drawBuffer(Graphics g)
    {
        if (pixels == null) { return; }
        // The clip is a fixed 176 by 208 whatever the buffer size, and processAlpha true makes the
        // faded alpha take effect.
        g.setClip(0, 0, 176, 208);
        g.drawRGB(pixels, 0, bufferStride, 0, 0, bufferWidth, bufferHeight, true);
    }

    /**
     * Bold system fonts, indexed 0 to 2 from small to large.
     */
    public static final Font[] fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };

    public static final int[] outlineColors = new int[] { 0xFD4C02, 0xFD4C02, -1, -1, -1 };

    public static final int[] animCodes = new int[] { 11, 4, 1, 0, 13, 5, 2, 0, 16, 6, 2, 0 };

    public static final int[] fontStyles = new int[] { 0, 0xffffff, 2, 0xffffff, 1, 0xffffff, 2, 0xffffff, 0, 0xFD4C02 };

    public static final int[] layerSettings = new int[] { 0, -1, 1, -1 };
}
