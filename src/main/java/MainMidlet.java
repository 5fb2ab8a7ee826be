import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas and asks for the name of a score that
 * reaches the table.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    public GameCanvas canvas;
    public TextBox nameBox;
    public Command okCommand = new Command("确定", Command.OK, 1);

    public final void startApp() {
        // startApp can run again after a pause. The canvas is made only once, so the game keeps
        // its state.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Called with the canvas paused. The name entered becomes the player's name; outside the
     * mid-run prompt (state 36) the score is recorded under it at once.
     */
    public final void enterHighScore() {
        nameBox = new TextBox("请输入名字", "", 10, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any text, an empty one included, replaces the name; the box takes at most 10 characters.
        canvas.playerName = nameBox.getString();
        if (canvas.state != 36) {
            canvas.updateHighScores();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // Unpaused only once the canvas is current again.
        canvas.paused = false;
    }
}
