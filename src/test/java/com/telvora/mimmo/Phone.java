package com.telvora.mimmo;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import chatserver.ChatServer;

/** Boots the MIDlet in MicroEmulator's headless phone and drives it as a user does. */
public class Phone {
    public static final int CLEAR = -8;

    public final Colibry app;

    private Phone(Colibry app) {
        this.app = app;
    }

    /** Starts the MIDlet; extra arguments go to MicroEmulator before the MIDlet class. */
    public static Phone boot(String... args) throws Exception {
        // Two extra slots: the class-loader flag first, the MIDlet class last.
        String[] all = new String[args.length + 2];
        // The MIDlet then loads with the test's classes; the cast to Colibry below and the field
        // access depend on it.
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "com.telvora.mimmo.Colibry";
        Headless.main(all);
        // Waits up to five seconds for the MIDlet to become current; after that the Phone is built
        // with whatever is current.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Colibry); i++) {
            Thread.sleep(50);
        }
        return new Phone((Colibry) MIDletBridge.getCurrentMIDlet());
    }

    /** The stand-in server on a free port of four digits (the Server Port field's size). */
    public static ChatServer server(String... accounts) throws Exception {
        // 5300 plus 0 to 3999 gives 5300 to 9299, leaving room to step up on a taken port and stay
        // at four digits.
        for (int port = 5300 + new Random().nextInt(4000); ; port++) {
            try {
                ChatServer server = new ChatServer(port, "localhost");
                for (String account : accounts) {
                    // Every account gets the password "secret", which the login helpers use.
                    server.addAccount(account, "secret");
                }
                server.start();
                return server;
            } catch (java.net.BindException e) {
                // taken: try the next one
            }
        }
    }

    /** Sets the server port in Settings, as a user would, and returns to the previous screen. */
    public void port(int port) throws Exception {
        command("Settings");
        await(Form.class, "Settings");
        type("Server Port:", String.valueOf(port));
        // Save returns to the screen before Settings, so callers await that screen next.
        command("Save");
    }

    /** Logs in from the login form with server "localhost". */
    public void login(String user, String password) throws Exception {
        await(Form.class, "Colibry IM 5.0");
        type("User *", user);
        type("Pass *", password);
        type("Server", "localhost");
        command("Login");
    }

    /** Boots, sets the port and logs in; returns when the roster shows. */
    public static Phone online(ChatServer server, String user) throws Exception {
        Phone phone = boot("--rms", "memory");
        phone.await(Form.class, "Colibry IM 5.0");
        phone.port(server.port());
        phone.login(user, "secret");
        phone.await(unnamed.RosterScreen.class, null);
        return phone;
    }

    /** A private field of the program's object (or of its superclasses), as the screen shows it. */
    public static Object shown(Object o, String name) throws Exception {
        // Walks up the superclasses; past the last one the NoSuchFieldException is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Moves the roster selection to the first row (key 1), then with DOWN to the contact's row. */
    public void selectRow(String bareJid) throws Exception {
        unnamed.RosterScreen roster = app.rosterScreen;
        // Up to three attempts, since the roster may reorder while the keys are handled.
        for (int attempt = 0; attempt < 3 && !bareJid.equals(roster.getSelectedJid()); attempt++) {
            key(Canvas.KEY_NUM1);
            // The contact's position among the visible rows is the number of DOWN presses after
            // key 1; if it is not visible this gives -1 and no presses.
            int row = roster.visibleIndexes.indexOf(Integer.valueOf(roster.indexOfJid(bareJid)));
            for (int i = 0; i < row; i++) {
                gameKey(Canvas.DOWN);
            }
            // Up to two seconds for the selection to land before another attempt.
            for (int i = 0; i < 40 && !bareJid.equals(roster.getSelectedJid()); i++) {
                Thread.sleep(50);
            }
        }
        until("the row of " + bareJid, () -> bareJid.equals(roster.getSelectedJid()));
    }

    /** Types into the current text box, as the compose box. */
    public void compose(String text) {
        ((javax.microedition.lcdui.TextBox) current()).setString(text);
    }

    /** Dismisses the alert on the screen. */
    public void dismiss() throws Exception {
        // Captured first, so the wait below compares against this alert and not a later screen.
        Displayable alert = current();
        // The dismiss command goes through the display, as the alert's own timeout or key would.
        access().commandAction(Alert.DISMISS_COMMAND, alert);
        until("the alert to go", () -> current() != alert);
    }

    /**
     * Runs the main of the class in a JVM of its own (the MIDlet keeps static state) over the
     * file record stores under home, as the next start of the program; fails when it fails.
     */
    public static void restart(java.io.File home, Class<?> main, String... args) throws Exception {
        // A JVM of its own gives fresh static state; same classpath and home, ISO-8859-1 default
        // encoding, headless AWT.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            main.getName()));
        command.addAll(java.util.Arrays.asList(args));
        java.io.File log = new java.io.File(home, "restart.log");
        // All output goes to restart.log under home and is shown when the exit status is not 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (p.waitFor() != 0) {
            fail("the next start failed:\n" + new String(java.nio.file.Files.readAllBytes(log.toPath()), "ISO-8859-1"));
        }
    }

    /** The entry of a restart: runs the check, then ends the JVM with its result. */
    public static void exit(Check check) {
        // Starts at 1, so an exception in the check counts as failure; its trace goes to the log.
        int status = 1;
        try {
            status = check.holds() ? 0 : 1;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(status);
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    public Displayable current() {
        return app.display.getCurrent();
    }

    /** Waits up to ten seconds for the current screen to have the class and title (or text). */
    public Displayable await(Class<?> type, String title) throws InterruptedException {
        // 200 polls of 50 ms make the ten seconds.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            // A null title matches any screen of the class.
            if (type.isInstance(d) && (title == null || title.equals(titleOf(d)))) {
                return d;
            }
            Thread.sleep(50);
        }
        // fail throws; the return only satisfies the compiler.
        fail("expected " + type.getSimpleName() + " \"" + title + "\" but the screen is " + describe(current()));
        return null;
    }

    /** Waits for an alert with the title and returns its text. */
    public String alert(String title) throws InterruptedException {
        return ((Alert) await(Alert.class, title)).getString();
    }

    /** Waits until the condition holds. */
    public void until(String what, Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; screen: " + describe(current()));
    }

    /**
     * holds may throw, so checks can call methods that throw checked exceptions.
     */
    public interface Check {
        boolean holds() throws Exception;
    }

    static String titleOf(Displayable d) {
        // ListScreen keeps its title in getListTitle, not in the Displayable title.
        if (d instanceof unnamed.ListScreen) {
            return ((unnamed.ListScreen) d).getListTitle();
        }
        return d.getTitle();
    }

    static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "Alert \"" + d.getTitle() + "\": " + ((Alert) d).getString();
        }
        return d == null ? "none" : d.getClass().getSimpleName() + " \"" + titleOf(d) + "\"";
    }

    /** The labels of the current screen's commands. */
    @SuppressWarnings("unchecked")
    public Vector<Command> commands() throws Exception {
        // MIDP offers no public way to list a screen's commands, so the declared method is reached
        // by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(current());
    }

    public boolean hasCommand(String label) throws Exception {
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the command with this label on the current screen. */
    public void command(String label) throws Exception {
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                // Acts as pressing the soft key for that command on the current screen.
                access().commandAction(c, current());
                return;
            }
        }
        fail("no command " + label + " on " + describe(current()));
    }

    /**
     * Picks the command with this label from the emulator's soft-key menu with FIRE, as the user
     * does, once the phone has shown the current screen (and so filled the menu with its commands).
     */
    public void menu(String label) throws Exception {
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the pending screen change, so the menu opened next holds the
        // current screen's commands; the wait is capped at ten seconds.
        app.display.callSerially(shown::countDown);
        shown.await(10, java.util.concurrent.TimeUnit.SECONDS);
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        List menu = (List) await(List.class, "Menu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                // The menu List is no Canvas, so the FIRE key code is taken from the roster
                // canvas.
                key(app.rosterScreen.getKeyCode(Canvas.FIRE));
                until("the menu to close", () -> current() != menu);
                return;
            }
        }
        fail("no " + label + " in the menu");
    }

    /** Picks an entry of the current implicit list, as pressing select on it. */
    public void pick(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // Selecting in an implicit list takes effect only through SELECT_COMMAND.
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry);
    }

    public Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            // Comparing from the label side also handles items without a label.
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        fail("no field " + label + " on " + describe(form));
        return null;
    }

    /** Types text into the field with this label, replacing what was there. */
    public void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    public String field(String label) {
        return ((TextField) item(label)).getString();
    }

    /** Chooses an entry of the choice group with this label. */
    public void choose(String label, String entry) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(entry)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no choice " + entry + " in " + label);
    }

    /** The selected entry of the choice group with this label. */
    public String chosen(String label) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        return group.getString(group.getSelectedIndex());
    }

    public void key(int keyCode) {
        access().keyPressed(keyCode);
    }

    public void gameKey(int action) {
        // The current screen must be a Canvas to map the game action to a key code.
        key(((Canvas) current()).getKeyCode(action));
    }

    public void fire() {
        gameKey(Canvas.FIRE);
    }
}
