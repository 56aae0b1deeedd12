/*
 * Runs a Jabber/XMPP instant messenger as a MIDlet: it loads stored settings and account data,
 * shows a login form, opens the connection, and reacts to the connection's callbacks and to every
 * soft-key command in one commandAction. A login runs connectFromForm, then connect, which opens
 * an XmppConnection with this object as listener. onReady then sends the login, and an iq result
 * with id "1000" leads to onLoggedIn, which loads the roster and announces presence. onMessage
 * dispatches each incoming stanza: iq by type, id and query namespace, messages to contact
 * conversations or the groupchat, and presences to the roster, the room handler or a subscription
 * dialog. The flags connecting, registering and loginPending decide how results and errors are
 * read, and screenStack holds the screens that Back returns to through popScreen.
 */
package com.telvora.mimmo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.SmileyPicker;
import unnamed.JabberIqBuilder;
import unnamed.HistoryScreen;
import unnamed.MessageCanvas;
import unnamed.TextForm;
import unnamed.ChatBox;
import unnamed.LoginIq;
import unnamed.SearchForm;
import unnamed.Notifier;
import unnamed.XmlElement;
import unnamed.IqElement;
import unnamed.XmppConnection;
import unnamed.PresenceElement;
import unnamed.AccountForm;
import unnamed.ChatScreen;
import unnamed.NewAccountForm;
import unnamed.Storage;
import unnamed.ContactForm;
import unnamed.MessageElement;
import unnamed.KeyLockScreen;
import unnamed.MessageLogScreen;
import unnamed.ContactListScreen;
import unnamed.RosterScreen;
import unnamed.MessageListener;
import unnamed.MemoryJanitor;
import unnamed.SearchResultScreen;
import unnamed.ChatContact;
import unnamed.ContactData;
import unnamed.RoomRosterScreen;

public class Colibry extends MIDlet implements CommandListener, MessageListener {

    /**
     * Counts incoming chat messages: onMessage adds one for each message stored in a contact's
     * conversation, and nothing in this class lowers it.
     */
    public int unreadCount;
    /**
     * Index into the four sound choices of the settings form; initialize turns a stored value
     * above 4 into 0, and saveCommand stores the selected index.
     */
    public int soundType; // sound type

    /**
     * Sent with every presence this class builds; the constructor sets 99, initialize may replace
     * it with the stored "prio" value, and saveCommand with the parsed JPriority field.
     */
    public int priority; // presence priority
    /**
     * Commands are matched in commandAction by object identity, so the branch taken depends on
     * which Command object fired and not on its label; several share the label "Cancel" but lead
     * to different branches.
     */
    private static Command logoutCommand;
    private static Command reconnectCommand;
    private static Command newGatewayCommand;
    private static Command settingsCommand;
    private static Command aboutCommand;
    private static Command exitCommand;
    private static Command loginMenuCommand;
    private static Command contactsCommand;
    private static Command historyCommand;
    private static Command reAuthorizeCommand;
    private static Command statusCommand;
    private static Command newAccountCommand;
    private static Command clearCommand;
    private static Command setCommand;
    /**
     * Created once and refilled on each showLoginForm call, so it always shows the same four text
     * fields and the save choice.
     */
    private static Form loginForm;
    /**
     * The login text fields are created in initialize with the stored values and read back by
     * connectFromForm only when autoLogin is off.
     */
    private static TextField userField;
    private static TextField serverField;
    private static TextField passField;
    private static ChoiceGroup saveChoice;
    private static ChoiceGroup autoLoginChoice;
    private static ChoiceGroup soundChoice;
    private static ChoiceGroup vibraChoice;
    private static Command loginCommand;
    private static Command groupchatCommand;
    private static Command cancelLoginCommand;
    /**
     * Main screen carrying most commands; popScreen returns it when the screen stack is empty.
     */
    public RosterScreen rosterScreen;
    /**
     * While groupchatJoined is set, onMessage hands it every presence whose sender address
     * contains chatServer.
     */
    public RoomRosterScreen conferenceHandler;
    private static Command infoCommand;
    private static Command addContactCommand;
    private static Command editContactCommand;
    private static Command deleteContactCommand;
    private static Command updateCommand; // refresh roster
    private static Command searchCommand;
    private static Command joinCommand;
    private static Command sendCommand;
    private static Command cancelChatCommand;
    /**
     * Built when Settings is chosen and set back to null on Save or Cancel, so the next opening
     * rebuilds it from the current values.
     */
    private static Form settingsForm;
    private static Form confirmForm;
    private static TextField serverPortField;
    private static TextField chatServerField;
    private static TextField chatNickField;
    private static TextField ipField;
    private static TextField gmtField;
    private static TextField localGmtField;
    private static TextField priorityField;
    private static ChoiceGroup viewChoice;
    private static Command saveCommand;
    private static Command cancelSettingsCommand;
    /**
     * Entry order Jabber, ICQ, Yahoo!, MSN, AIM; the selected index is passed to ContactForm as
     * the contact type.
     */
    private static List contactTypeList;
    /**
     * Entry order Online, Away, NA, DND, Invisible; the selected index is sent as the presence
     * value and then mapped to a roster status.
     */
    private static List statusList;
    private static SearchResultScreen searchResultScreen;
    private static ContactForm contactEditScreen;
    private static Command addItemCommand;
    private static Command cancelDialogCommand;
    /**
     * Created by New account and set to null after Register or Cancel, so the next New account
     * builds a fresh form.
     */
    private static NewAccountForm registerScreen;
    /**
     * Null means the next New gateway press builds the form; a non-null value makes the same
     * command query the host typed in the form.
     */
    private static AccountForm gatewayScreen;
    private static Command submitCommand;
    private static Command registerCommand;
    private static Command cancelRegisterCommand;
    /**
     * Yes/Cancel dialog for the last subscription request, built anew for each request.
     */
    private static TextForm subscriptionScreen;
    public MessageCanvas chatCanvas;
    private static Command yesCommand;
    private static Command cancelCommand;
    public Display display; // reference to Display object
    /**
     * Decides which iq results onMessage accepts: ids "1000" and "1002" only while it is false,
     * and "1001" only while it is true. onError and onDisconnected clear it.
     */
    private boolean loginPending; // set once the session is established
    private boolean vibraEnabled; // vibra on notification
    /**
     * Built by connectFromForm as user@server with resource Colibry5; its bare JID titles the
     * alert for undelivered messages.
     */
    public ChatContact ownJid;
    
    /**
     * A 409 error to a room listing sends an unavailable presence to its bare JID; the Groupchat
     * command clears it before a new listing.
     */
    public ChatContact groupJid; // for contacting room
    public XmppConnection connection; // connection wrapper
    public JabberIqBuilder stanzaFactory; // class for building Jabber Stanzas
    /**
     * Host read from the gateway form on the second New gateway press; the gateway registration
     * with id "1001" goes to it, and the confirmation names it.
     */
    private static String gatewayName;
    public String loginUser; // username
    public String nickname;
    private static String password; // password
    /**
     * Also the target of the registration queries; connectFromForm replaces it with jabber.org
     * when it is null or shorter than four characters.
     */
    public static String server; // stream host
    /**
     * A non-empty value is used as the socket host in place of server. connect and reconnect call
     * its length, so it has to stay non-null.
     */
    public static String ip = ""; // stream ip
    private static int serverPort = 5222; // default stream port
    /**
     * Read by onReady to choose between sending the login and asking for registration fields; it
     * is set by Submit and cleared by a registration result, an error, Cancel or a disconnect.
     */
    private static boolean registering = false; // request registration
    /**
     * True from connectFromForm or Reconnect until onLoggedIn; while it is set, an iq error sends
     * the user back to the login form and closes the stream.
     */
    private static boolean connecting = false; // MIDlet connecting .. wait
    /**
     * Lets startApp tell the first start from a resume after pauseApp.
     */
    private static boolean appStarted = false;
    private static ChatContact selectedContact = null; // Roster object reference
    /**
     * Sender of the latest subscribe presence; a newer request overwrites it before an earlier one
     * is answered, and Yes answers whichever is stored.
     */
    private static String pendingSubscriber = null; // for authorization
    private boolean rosterLoaded = true;
    /**
     * While true, showLoginForm does nothing and connectFromForm uses the stored credentials
     * instead of the form fields.
     */
    private boolean autoLogin; // try every start
    private boolean presenceSent = false;
    /**
     * When set, presences from chatServer go to conferenceHandler, and the Groupchat command shows
     * groupchatScreen again instead of listing rooms.
     */
    public boolean groupchatJoined = false; // if we are at conference
    /**
     * Set when Groupchat reopens a joined room; onMessage shows the roster's third icon for room
     * messages only while it is false.
     */
    public boolean groupchatHidden = false;
    /**
     * Passed to getDelayedStamp when an incoming message is stored; read from the "gmt" setting.
     */
    public int gmtOffset; // timezone offset for message timestamps
    public int localGmtOffset; // local timezone
    private SearchForm searchForm;
    private static boolean assetsLoaded = false;
    public KeyLockScreen loginScreen; // connection progress screen
    public static Notifier alertManager; // sound and vibra notifications
    /**
     * Back history with the newest screen at index 0; onDisconnected replaces it with an empty
     * Vector.
     */
    private Vector screenStack;
    /**
     * Bare JIDs of contacts that sent chat messages, each kept once.
     */
    public Vector openChats;
    public ChatScreen groupchatScreen;
    public ContactListScreen roomListScreen; // rooms of the conference server
    public String chatNick; // groupchat nick
    public String chatServer; // groupchat server
    public ChatBox chatWindow;
    public MessageLogScreen messageLogScreen;
    public SmileyPicker smileyPicker;
    /**
     * Replaced on every connect or reconnect and started with this object.
     */
    public MemoryJanitor keepAlive;

    /**
     * Creates every shared command once. In MIDP the Command type and a lower priority number
     * place a command earlier on the soft keys or menu, so Login and Send come before Settings,
     * Logout and Exit.
     */
    public Colibry() {
        display = Display.getDisplay(this);
        loginMenuCommand = new Command("Login", Command.OK, 1);
        loginCommand = new Command("Login", Command.OK, 1);
        cancelLoginCommand = new Command("Cancel", Command.CANCEL, 2);
        newGatewayCommand = new Command("New gateway", Command.SCREEN, 40);
        settingsCommand = new Command("Settings", Command.SCREEN, 50);
        logoutCommand = new Command("Logout", Command.SCREEN, 60);
        exitCommand = new Command("Exit", Command.SCREEN, 99);
        aboutCommand = new Command("About", Command.HELP, 98); 
        contactsCommand = new Command("Contacts", Command.SCREEN, 3);
        historyCommand = new Command("History", Command.OK, 10);
        newAccountCommand = new Command("New account", Command.SCREEN, 50);
        addItemCommand = new Command("Add", Command.OK, 1);
        cancelDialogCommand = new Command("Cancel", Command.CANCEL, 2);
        infoCommand = new Command("Info", Command.SCREEN, 1);
        statusCommand = new Command("Status", Command.SCREEN, 3);
        reAuthorizeCommand = new Command("ReAuthorize", Command.SCREEN, 7);
        addContactCommand = new Command("Add contact", Command.SCREEN, 4);
        editContactCommand = new Command("Edit contact", Command.SCREEN, 5);
        deleteContactCommand = new Command("Delete contact", Command.SCREEN, 6);
        groupchatCommand = new Command("Groupchat", Command.SCREEN, 2);
        updateCommand = new Command("Update", Command.SCREEN, 10);
        reconnectCommand = new Command("Reconnect", Command.SCREEN, 56);
        sendCommand = new Command("Send", Command.OK, 1);
        cancelChatCommand = new Command("Cancel", Command.CANCEL, 2);
        yesCommand = new Command("Yes", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        clearCommand = new Command("Clear", Command.CANCEL, 2);
        setCommand = new Command("Set", Command.SCREEN, 1);
        searchCommand = new Command("Search", Command.SCREEN, 8);
        joinCommand = new Command("Join", Command.OK, 1);
        // The builder is replaced again on each connect, so stanzas after a reconnect use a fresh
        // one.
        stanzaFactory = new JabberIqBuilder();
        loginScreen = new KeyLockScreen(this);
        alertManager = new Notifier();
        screenStack = new Vector();
        // Default priority until initialize reads the stored "prio" value.
        priority = 99;
    }

    public void pushCurrentScreen(Displayable current) {
        // The screen stack is LIFO with the top at index 0. Each push must be matched by a
        // popScreen so Back returns to the right screen. A command pushes its own screen d:
        // while it runs, getCurrent() may still be the phone's soft-key menu.
        screenStack.insertElementAt(current, 0);
    }

    /**
     * Removes and returns the top screen. With an empty stack it returns rosterScreen, so extra
     * pops land on the roster. Example: push(A) then push(B) gives [B, A]; pops return B, A, then
     * rosterScreen.
     */
    private Displayable popScreen() {
        Displayable next;
        if (screenStack.size() > 0) {
            next = (Displayable) screenStack.elementAt(0);
            screenStack.removeElementAt(0);
        } else {
            next = rosterScreen;
        }
        return next;
    }

    /**
     * Loads the stored settings and account, builds the roster and login screens, and then either
     * auto-logs in or shows the login form. Any field missing from storage makes its read throw,
     * and the catch drops the rest of that block, leaving the defaults.
     */
    public synchronized void initialize() {
        // Defaults are set before reading, so a read that throws partway still leaves port 5222
        // and offset 0 for the keys it did not reach.
        serverPort = 5222;
        gmtOffset = 0;
        boolean offlineContacts = true;
        try {
            Hashtable settings = Storage.loadSettings();
            Thread.sleep(10);
            if (settings != null && !settings.isEmpty()) {
                // Each stored value is cast and unboxed; a missing key yields null and the
                // unboxing throws, so every later key in this block keeps its earlier value.
                // Example: without "gmt", gmtOffset stays 0 and priority stays 99.
                soundType = ((Integer) settings.get("Sound")).intValue();
                offlineContacts = ((Boolean) settings.get("viewAll")).booleanValue();
                serverPort = ((Integer) settings.get("serverPort")).intValue();
                autoLogin = ((Boolean) settings.get("AutoLogin")).booleanValue();
                vibraEnabled = ((Boolean) settings.get("Vibra")).booleanValue();
                chatServer = (String) settings.get("GSServ");
                chatNick = (String) settings.get("GSNick");
                gmtOffset = ((Integer) settings.get("gmt")).intValue();
                localGmtOffset = ((Integer) settings.get("gmtl")).intValue();
                priority = ((Integer) settings.get("prio")).intValue();
            }
            // Only values above 4 are reset; other stored values pass through unchanged.
            if (soundType > 4) {
                soundType = 0;
            }
        } catch (Exception e) {
        }
        try {
            Hashtable account = Storage.loadAccount();
            if (account != null && !account.isEmpty()) {
                // A missing login, server or ip entry throws before pass is read, so password
                // stays null and the auto-login test below fails.
                loginUser = account.get("login").toString();
                server = account.get("server").toString();
                ip = account.get("ip").toString();
                // Read last: it is missing when the password was not saved.
                password = account.get("pass").toString();
            }
            account = null;
        } catch (Exception e) {
        }
        rosterScreen = new RosterScreen("_0/0.", this);
        rosterScreen.setUnreadCount(0);
        rosterScreen.setShowOffline(offlineContacts);
        // The roster carries the whole main menu, since it is the screen shown after login and the
        // fallback of popScreen.
        rosterScreen.addCommand(infoCommand);
        rosterScreen.addCommand(addContactCommand);
        rosterScreen.addCommand(searchCommand);
        rosterScreen.addCommand(reAuthorizeCommand);
        rosterScreen.addCommand(statusCommand);
        rosterScreen.addCommand(editContactCommand);
        rosterScreen.addCommand(deleteContactCommand);
        rosterScreen.addCommand(updateCommand);
        rosterScreen.addCommand(reconnectCommand);
        rosterScreen.addCommand(newGatewayCommand);
        rosterScreen.addCommand(settingsCommand);
        rosterScreen.addCommand(logoutCommand);
        rosterScreen.addCommand(historyCommand);
        rosterScreen.addCommand(aboutCommand);
        rosterScreen.addCommand(exitCommand);
        rosterScreen.addCommand(groupchatCommand);
        // Every screen built here registers this object, so all commands reach commandAction.
        rosterScreen.setCommandListener(this);
        openChats = new Vector();
        chatWindow = new ChatBox("", this);
        chatCanvas = new MessageCanvas(this);
        messageLogScreen = new MessageLogScreen("Chat", this);
        smileyPicker = new SmileyPicker(this);
        // Applies the stored vibra and sound choices; saveCommand calls it again when they change.
        alertManager.configure(vibraEnabled, true, soundType);
        // The text fields start with the stored account values; in MIDP a null text gives an empty
        // field.
        userField = new TextField("User *", loginUser, 32, TextField.ANY);
        passField = new TextField("Pass *", password, 32, TextField.PASSWORD);
        serverField = new TextField("Server", server, 32, TextField.ANY);
        ipField = new TextField("IP ", ip, 32, TextField.ANY);
        // The progress screen stays for about a second before the login decision; an interrupted
        // sleep only shortens this.
        loginScreen.setCommandListener(this);
        try {
            Display.getDisplay(this).setCurrent(loginScreen);
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
        // Auto login needs a stored user and password, both non-empty. showLoginForm returns at
        // once while autoLogin is true, so connectFromForm uses the stored values. Otherwise
        // autoLogin is cleared so that the form is built and read.
        if (autoLogin && (loginUser != null && password != null) && (loginUser.length() > 0 && password.length() > 0)) {
            showLoginForm();
            connectFromForm();
        } else {
            autoLogin = false;
            showLoginForm();
        }
    }

    public void startApp() {
        // The first call initializes. A later call, such as a resume after pauseApp, sends
        // presence 0 and marks the roster online, which reverses the away state set on pause.
        if (!appStarted) {
            appStarted = true;
            initialize();
        } else if (connection != null) {
            connection.sendNode(stanzaFactory.buildPresence(0, priority));
            rosterScreen.setStatus(RosterScreen.ONLINE);
        }
    } 

    /**
     * Returns without showing anything while autoLogin is true.
     */
    private synchronized void showLoginForm() {
        if (!autoLogin) {
            if (loginForm == null) {
                loginForm = new Form("Colibry IM 5.0");
            }
            // Items are removed before they are appended again, because MIDP throws
            // IllegalStateException when an Item that already belongs to a Form is appended.
            while (loginForm.size() > 0) {
                loginForm.delete(0);
            }
            // Built once; connectFromForm reads its first entry, "yes", as the save-password flag.
            if (saveChoice == null) {
                saveChoice = new ChoiceGroup("Save password?", ChoiceGroup.EXCLUSIVE);
                saveChoice.append("yes", null);
                saveChoice.append("no", null);
            }
            // Adding a command already present on a screen has no effect in MIDP, so repeated
            // calls do not duplicate the menu.
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(settingsCommand);
            loginForm.addCommand(aboutCommand);
            loginForm.addCommand(historyCommand);
            loginForm.addCommand(newAccountCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(this);
            loginForm.append(userField);
            loginForm.append(passField);
            loginForm.append(serverField);
            loginForm.append(ipField);
            loginForm.append(saveChoice);
            display.setCurrent(loginForm);
        }
    }

    public void pauseApp() {
        try {
            if (connection != null) {
                // While paused, presence 1 is sent and the roster shows the away status, which
                // matches the Away mapping in commandAction.
                connection.sendNode(stanzaFactory.buildPresence(1, priority));
                rosterScreen.setStatus(RoomRosterScreen.STATUS_AWAY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends unavailable presence and closes the stream, then stores the roster when it has
     * contacts, so the next onLoggedIn can load them from storage without asking the server.
     * Failures are printed or dropped so the shutdown goes on.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if (connection != null) {
                connection.sendNode(stanzaFactory.buildUnavailable());
                connection.closeStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (rosterScreen != null && rosterScreen.contacts!=null && rosterScreen.contacts.size()>0) {
            try {
                Storage.saveContacts(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called by the connection that was opened with this object as listener. Without registration
     * it sends the login with resource Colibry5 and shows 90% progress; with registration it asks
     * the server for registration fields with id "1008", which onMessage passes to registerScreen.
     */
    public void onReady() {
        try {
            if (!registering) {
                loginScreen.setMessage("Login ...");
                loginScreen.setProgress(90);
                LoginIq auth = new LoginIq(loginUser, password, "Colibry5");
                connection.sendNode(auth);
            } else {
                connection.sendNode(stanzaFactory.buildIqGet(server, "jabber:iq:register", "1008"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLoggedIn() {
        try {
            // loginPending is set first so that repeated "1000" or "1002" results are ignored from
            // now on and gateway results tagged "1001" are accepted. Clearing connecting stops
            // later iq errors from returning to the login form.
            loginPending = true;
            connecting = false;
            rosterScreen.reset();
            // On the first login the cached contacts are loaded. If loading throws, the roster is
            // requested from the server. On a reconnect, isConnecting is already true and this
            // step is skipped. The presence goes after it, so the contacts' presence finds them.
            if (!rosterScreen.isConnecting()) {
                try {
                    Storage.loadContacts(this);
                    rosterScreen.rebuildList();
                } catch (Exception ex1) {
                    connection.sendNode(stanzaFactory.buildRosterRequest());
                }
            }
            connection.sendNode(stanzaFactory.buildPresence(0, priority));
            // Marks the roster as connected, so a later onLoggedIn skips the cache load above;
            // onError clears the mark.
            rosterScreen.setConnecting(true);
            display.setCurrent(rosterScreen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions from any branch are printed and dropped, so one stanza that cannot be handled
     * does not stop the handling of later ones.
     */
    public void onMessage(XmlElement stanza) {
        try {
            if (stanza instanceof IqElement) {
                IqElement iq = (IqElement) stanza;
                Vector children = iq.getChildren();
                String type = stanza.getAttribute("type");
                String id = stanza.getAttribute("id");
                // A result with id "1000" counts as a successful login only while no session
                // exists. A result with id "1002" confirms the registration sent from the
                // registration form, so that stream is closed.
                if (type != null && type.equals("result") && !loginPending && id.equals("1000")) {
                    onLoggedIn();
                } else if (type != null && type.equals("result") && !loginPending && id.equals("1002")) {
                    registering = false;
                    connection.closeStream();
                    display.setCurrent(new Alert("Registration OK", "You have a new account on " + server, null, AlertType.CONFIRMATION));
                } else if (type != null && type.equals("result") && id.equals("1001") && loginPending) {
                    gatewayScreen = null;
                    display.setCurrent(new Alert("Gateway OK", "You have registered on " + gatewayName, null, AlertType.CONFIRMATION));
                } else if (type != null && type.equals("error")) {
                    // A 501 error code to the gcbrowse listing retries it with a disco#items query
                    // tagged gcdisco and shows no alert.
                    if ("501".equals(stanzaFactory.getErrorFields(iq).get("code")) && id.equals("gcbrowse")) {
                        connection.sendNode(stanzaFactory.buildIqGet(chatServer, "http://jabber.org/protocol/disco#items", "gcdisco"));
                        return;
                    } else if ("409".equals(stanzaFactory.getErrorFields(iq).get("code")) && (id.equals("gcbrowse") || id.equals("gcdisco"))) {
                        PresenceElement p = new PresenceElement();
                        p.setAttribute("to", groupJid.getBareJid());
                        p.setAttribute("type", "unavailable");
                        try {
                            connection.sendNode(p);
                        } catch (Exception ex4) {
                        }
                        groupchatJoined = false;
                    }
                    Alert alert = new Alert("Error", stanzaFactory.getErrorText(iq), null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    // During login an error returns the user to the login form, built even after an
                    // auto login. During registration it only clears the flag, so the registration
                    // screen stays reachable. Either way the refused stream is closed.
                    if (connecting) {
                        autoLogin = false;
                        showLoginForm();
                        connecting = false;
                        connection.closeStream();
                    } else if (registering) {
                        registering = false;
                        connection.closeStream();
                    }
                    display.setCurrent(alert);
                } else if (children != null) {
                    XmlElement q;
                    int size = children.size();
                    for (int i = 0; i < size; i++) {
                        q = (XmlElement) children.elementAt(i);
                        String name = q.getTagName();
                        if (name.equals("query")) {
                            String ns = q.getAttribute("xmlns");
                            if (ns != null) {
                                if (ns.equals("jabber:iq:roster")) {
                                    // A roster iq tagged "1006" is applied with false and the list
                                    // is rebuilt here; any other roster iq, such as a server push,
                                    // is applied with true and not rebuilt here.
                                    if (id != null && id.equals("1006")) {
                                        stanzaFactory.updateRoster(iq, rosterScreen, false);
                                        rosterScreen.rebuildList();
                                    } else {
                                        stanzaFactory.updateRoster(iq, rosterScreen, true);
                                    }
                                    System.gc();
                                } else if (ns.equals("jabber:iq:search") && type.equals("result")) {
                                    searchResultScreen = new SearchResultScreen("Founded", this);
                                    searchResultScreen.addCommand(addItemCommand);
                                    searchResultScreen.addCommand(infoCommand);
                                    searchResultScreen.addCommand(cancelCommand);
                                    searchResultScreen.setCommandListener(this);
                                    searchResultScreen.addContacts(stanzaFactory.parseItems(iq));
                                    pushCurrentScreen(display.getCurrent());
                                    display.setCurrent(searchResultScreen);
                                } else if (ns.equals("jabber:iq:register") && type.equals("result")) {
                                    // The "1008" answer fills the registration form. If it reports
                                    // an existing registration the flow ends with an alert;
                                    // otherwise the fields are shown, and Register sends them with
                                    // id "1002".
                                    if (id.equals("1008")) {
                                        registerScreen.applyResponse(stanzaFactory.toHashtable(q));
                                        if (registerScreen.isRegistered()) {
                                            registering = false;
                                            display.setCurrent(new Alert("Registration OK", "You have an account on " + server, null, AlertType.CONFIRMATION));
                                        } else {
                                            registerScreen.buildForm();
                                            registerScreen.addCommand(registerCommand);
                                        }
                                    } else if (id.equals("1007")) {
                                        gatewayScreen.applyResponse(stanzaFactory.toHashtable(q));
                                        if (gatewayScreen.isRegistered()) {
                                            display.setCurrent(new Alert("Registration OK", "Gateway already registered", null, AlertType.CONFIRMATION));
                                        } else {
                                            gatewayScreen.updateFields();
                                            gatewayScreen.addCommand(registerCommand);
                                        }
                                    }
                                } else if (id != null && (id.equals("gcbrowse") || id.equals("gcdisco")) && type.equals("result")) {
                                    stanzaFactory.parseRoster(iq, roomListScreen);
                                } else if (ns.equals("jabber:iq:version") && type.equals("get")) {
                                    try {
                                        connection.sendNode(stanzaFactory.buildVersionResult(stanza.getAttribute("from"), stanza.getAttribute("id")));
                                    } catch (Exception ex2) {
                                    }
                                } else {
                                    return;
                                }
                            }
                        } else if (name.equals("vcard")) {
                            // Copies the vCard nick into the status text of the matching roster
                            // entry; a card without JID or Nick throws and is ignored.
                            try {
                                Hashtable info = stanzaFactory.showVCard(iq, this);
                                int idx;
                                synchronized (info ) {
                                    idx = rosterScreen.indexOfJid(info.get("JID").toString());
                                    if (info.get("Nick").toString() != null && idx != -1) {
                                        rosterScreen.setStatusText(idx, info.get("Nick").toString());
                                    }
                                    System.gc();
                                }
                            } catch (Exception ex3) {
                            }
                        }
                    }
                    return;
                }
            } else if (stanza instanceof MessageElement) {
                MessageElement msg = (MessageElement) stanza;
                String msgType = msg.getAttribute("type");
                // A missing type is read as an empty string, so such messages take the normal chat
                // branch below.
                if (msgType == null) {
                    msgType = "";
                }
                if (msgType != null && msgType.equals("groupchat")) {
                    // Room messages are dropped while no groupchat screen exists; otherwise each
                    // line is prefixed with the resource part of the sender address.
                    if (groupchatScreen != null) {
                        rosterScreen.updateTitle("msg GChat!");
                        Notifier.playSent();
                        groupchatScreen.appendMessage(RoomRosterScreen.getResourcePart(msg.getAttribute("from")) + "> " + msg.getBody());
                        if (!groupchatHidden) {
                            rosterScreen.setThirdIconVisible(true);
                        } else {
                            rosterScreen.setThirdIconVisible(false);
                        }
                    }
                } else if (msgType != null && !msgType.equals("error")) {
                    ChatContact contact = rosterScreen.findContact(msg.getAttribute("from").toLowerCase());
                    // Messages from service addresses are shown as a standalone alert and not
                    // stored in a conversation.
                    if (!contact.isService()) {
                        String nick = contact.getDisplayName();
                        try {
                            alertManager.notifyNow();
                        } catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                        try {
                            // The first open chat turns on the roster's composing mark and the
                            // progress screen's notice.
                            if (openChats.size() < 1) {
                                rosterScreen.setComposing(true);
                                loginScreen.showNotice();
                            }
                            if (openChats.indexOf(contact.getBareJid()) == -1) {
                                openChats.addElement(contact.getBareJid());
                            }
                            // The pending flag is read before the new item is added, so selectLast
                            // sees the state from before this message.
                            boolean pending = contact.hasPending();
                            contact.addItem(msg.getBody(), msg.getDelayedStamp(gmtOffset), nick, 0x00FF0000, true);
                            // The selection moves to the new message only when neither the message
                            // log nor the chat canvas is showing.
                            if (display.getCurrent() != messageLogScreen && display.getCurrent() != chatCanvas) {
                                contact.selectLast(pending);
                            }
                            messageLogScreen.clearItems();
                            // When the canvas shows this sender, its arrows are recomputed from
                            // the current index. Example with 3 items: index 0 shows next only,
                            // index 1 shows both, index 2 shows previous only.
                            if (chatCanvas.getConversation() != null && chatCanvas.getConversation().getBareJid().equals(contact.getBareJid())) {
                                chatCanvas.setShowNext(false);
                                chatCanvas.setShowPrev(false);
                                if (chatCanvas.getConversation().getCurrentIndex() < (chatCanvas.getConversation().getItemCount() - 1)) {
                                    chatCanvas.setShowNext(true);
                                }
                                if (chatCanvas.getConversation().getCurrentIndex() != 0) {
                                    chatCanvas.setShowPrev(true);
                                }
                                chatCanvas.repaint();
                            }
                            rosterScreen.addOrUpdateContact(contact);
                            this.unreadCount++;
                        } catch (Exception ex5) {
                        }
                    } else {
                        Alert alert = new Alert(contact.getJid(), msg.getBody(), null, null);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);
                    }
                } else {
                    Alert alert = new Alert(ownJid.getBareJid(), "Undelivered: " + stanzaFactory.getErrorText(msg), null, null);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                }
            } else if (stanza instanceof PresenceElement) {
                PresenceElement presence = (PresenceElement) stanza;
                if (presence == null) {
                    return;
                }
                // Matching is a substring test on the sender address, and it applies only while a
                // room is joined.
                if (presence.getAttribute("from") != null && groupchatJoined && presence.getAttribute("from").indexOf(chatServer) != -1) {
                    conferenceHandler.handlePresence(presence);
                    return;
                }
                String type = presence.getAttribute("type");
                if (type != null) {
                    // A subscribe from a non-service address opens the Yes/Cancel dialog. A
                    // subscribe from a service address takes no return here and goes on to the
                    // roster handling below.
                    if (type.equals("subscribe")) {
                        pendingSubscriber = presence.getAttribute("from");
                        if (pendingSubscriber != null && !ChatContact.isServiceAddress(pendingSubscriber)) {
                            subscriptionScreen = new TextForm();
                            subscriptionScreen.addCommand(yesCommand);
                            subscriptionScreen.addCommand(cancelCommand);
                            subscriptionScreen.setCommandListener(this);
                            subscriptionScreen.setTitle("Subscription request");
                            subscriptionScreen.setText("Do you authorize " + pendingSubscriber + " to insert you in his contact list?");
                            pushCurrentScreen(display.getCurrent());
                            display.setCurrent(subscriptionScreen);
                            return;
                        }
                    } else if (type.equals("unsubscribe")) {
                        connection.sendNode(stanzaFactory.buildUnsubscribed(presence.getAttribute("from")));
                        return;
                    }
                }
                // Every other presence updates the roster.
                rosterScreen.handlePresence(presence);
                System.gc();
            }
        } catch (Exception ex5) {
            ex5.printStackTrace();
        }
    }

    /**
     * Clears loginPending so the next "1000" result is accepted, and clears the roster's connected
     * mark so the next onLoggedIn loads the cached contacts again.
     */
    public void onError(Exception e) {
        loginPending = false;
        rosterScreen.setConnecting(false);
        if (e != null) {
            e.printStackTrace();
        }
    }

    public void connectFromForm() {
        try {
            boolean pw = true;
            // With auto login the form is not read: the stored values are used, and pw stays true,
            // so the password is saved again.
            if (!autoLogin) {
                loginUser = userField.getString();
                password = passField.getString();
                server = serverField.getString();
                ip = ipField.getString();
                pw = saveChoice.isSelected(0);
                autoLogin = false;
            }
            if (loginUser != null && password != null && loginUser.length() > 0 && password.length() > 0) {
                // Example: a server field "abc" has length 3 and becomes jabber.org; "a.bc" is
                // kept.
                if (server == null || server.length() < 4) {
                    server = "jabber.org";
                }
                ownJid = new ChatContact(loginUser + '@' + server + '/' + "Colibry5");
                // The account is stored before connecting, so the values are kept even if the
                // connection fails.
                Storage.saveAccount(loginUser, server, password, pw, ip);
                Thread.sleep(10);
                connecting = true;
                loginScreen.setMessage("Conn. to " + server + " ...");
                loginScreen.setProgress(0);
                // The current screen is pushed so that Back from the progress screen can return to
                // it.
                pushCurrentScreen(display.getCurrent());
                display.setCurrent(loginScreen);
                connect();
            } else {
                Alert alert = new Alert("Error", "Insert username and password!", null, AlertType.ERROR);
                display.setCurrent(alert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With conversation set and stored messages, the thread opens in the message log; otherwise an
     * empty chat window opens. A missing selection does nothing.
     */
    public void openChat(boolean conversation) {
        selectedContact = rosterScreen.getSelectedContact();
        if (selectedContact == null) {
            return;
        }
        if (conversation && selectedContact.getItemCount() > 0) {
            messageLogScreen.openThread(selectedContact);
        } else {
            chatWindow.openFor(selectedContact, "", "chat");
        }
    }

    /**
     * d is the screen that fired c. An exception that escapes a branch is shown in an "Exception"
     * alert.
     */
    public void commandAction(Command c, Displayable d) {
        try {
            int index = 0;
            if (c == List.SELECT_COMMAND) {
                // Choosing a roster entry that has messages opens the canvas at its current
                // message; an entry without messages opens an empty chat window.
                if (d == rosterScreen) {
                    selectedContact = rosterScreen.getSelectedContact();
                    if (selectedContact == null) {
                        return;
                    }
                    if (selectedContact.getItemCount() > 0) {
                        chatCanvas.showConversation(selectedContact, selectedContact.getCurrentIndex(), true);
                    } else {
                        chatWindow.openFor(selectedContact, "", "chat");
                    }
                } else if (d == contactTypeList) {
                    contactEditScreen = new ContactForm(contactTypeList.getSelectedIndex(), server);
                    contactEditScreen.addCommand(addItemCommand);
                    contactEditScreen.addCommand(cancelDialogCommand);
                    contactEditScreen.setCommandListener(this);
                    display.setCurrent(contactEditScreen);
                }
                // The list is popped before the presence is sent. The index is sent as is, then
                // mapped for the roster: 0 stays 0, 1 to 3 become 2 to 4, and 4 becomes
                // UNAVAILABLE. Example: Away, index 1, sends 1 and sets roster status 2.
                if (d == statusList) {
                    display.setCurrent(popScreen());
                    try {
                        connection.sendNode(stanzaFactory.buildPresence(statusList.getSelectedIndex(),priority));
                        index = statusList.getSelectedIndex();
                        if (index > 3) {
                            index = RosterScreen.UNAVAILABLE;
                        }
                        if (index > 0 && index < 4) {
                            index++;
                        }
                        rosterScreen.setStatus(index);
                    } catch (Exception ex) {
                    }
                    // Dropping the list makes Status build it again next time.
                    if (statusList != null) {
                        statusList = null;
                    }
                    System.gc();
                }
            } else if (c == historyCommand) {
                // An empty history shows a warning instead of the history screen.
                HistoryScreen history = new HistoryScreen("History", this, d);
                Thread.sleep(10);
                if (Storage.loadMessages()==null) {
                    display.setCurrent(new Alert("History", "History is Empty", null, AlertType.WARNING));
                    return;
                }
                display.setCurrent(history);
                System.gc();
            } else if (c == contactsCommand) {
                display.setCurrent(rosterScreen);
            } else if (c == infoCommand) {
                // The selection of the screen the command came from is read. If nothing is
                // selected there, this throws and the outer catch shows an alert.
                String jid;
                if (d == searchResultScreen) {
                    jid = searchResultScreen.getSelectedContact().getBareJid();
                } else {
                    jid = rosterScreen.getSelectedContact().getBareJid();
                }
                try {
                    connection.sendNode(stanzaFactory.buildVCardRequest(jid));
                } catch (Exception e) {
                }
            } else if (c == loginCommand) {
                connectFromForm();
            } else if (c == updateCommand) {
                // The roster is emptied before the request; entries come back through the roster
                // branch of onMessage.
                rosterScreen.clear();
                try {
                    connection.sendNode(stanzaFactory.buildRosterRequest());
                } catch (Exception e) {
                }
                System.gc();
            } else if (c == settingsCommand) {
                // The firing screen is pushed so that Save or Cancel returns to it.
                pushCurrentScreen(d);
                if (settingsForm == null) {
                    settingsForm = new Form("Settings");
                    viewChoice = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
                    viewChoice.append("All contacts", null);
                    viewChoice.append("Online contacts", null);
                    if (rosterScreen.isShowOffline()) {
                        viewChoice.setSelectedIndex(0, true);
                    } else {
                        viewChoice.setSelectedIndex(1, true);
                    }
                    autoLoginChoice = new ChoiceGroup("Auto Login?", ChoiceGroup.EXCLUSIVE);
                    autoLoginChoice.append("Yes", null);
                    autoLoginChoice.append("No", null);
                    if (autoLogin) {
                        autoLoginChoice.setSelectedIndex(0, true);
                    } else {
                        autoLoginChoice.setSelectedIndex(1, true);
                    }
                    chatServerField = new TextField("ChatServer:", chatServer, 50, TextField.ANY);
                    chatNickField = new TextField("ChatNick:", chatNick, 32, TextField.ANY);
                    // The numeric fields allow at most four characters, so a port above 9999
                    // cannot be entered.
                    serverPortField = new TextField("Server Port:", new Integer(serverPort).toString(), 4, TextField.NUMERIC);
                    gmtField = new TextField("GMT+ :", new Integer(gmtOffset).toString(), 4, TextField.NUMERIC);
                    localGmtField = new TextField("LocGMT+ :", new Integer(localGmtOffset).toString(), 4, TextField.NUMERIC);
                    priorityField = new TextField("JPriority :", new Integer(priority).toString(), 4, TextField.NUMERIC);
                    soundChoice = new ChoiceGroup("Sound Type:", ChoiceGroup.EXCLUSIVE);
                    soundChoice.append("No sound", null);
                    soundChoice.append("Standart", null);
                    soundChoice.append("Melody 1", null);
                    soundChoice.append("Melody 2", null);
                    soundChoice.setSelectedIndex(soundType, true);
                    vibraChoice = new ChoiceGroup("Using Vibra:", ChoiceGroup.EXCLUSIVE);
                    vibraChoice.append("Yes", null);
                    vibraChoice.append("No", null);
                    if (vibraEnabled) {
                        vibraChoice.setSelectedIndex(0, true);
                    } else {
                        vibraChoice.setSelectedIndex(1, true);
                    }
                    settingsForm.append(viewChoice);
                    settingsForm.append(autoLoginChoice);
                    settingsForm.append(soundChoice);
                    settingsForm.append(vibraChoice);
                    settingsForm.append(serverPortField);
                    settingsForm.append(gmtField);
                    settingsForm.append(localGmtField);
                    settingsForm.append(chatServerField);
                    settingsForm.append(chatNickField);
                    settingsForm.append(priorityField);
                    saveCommand = new Command("Save", Command.OK, 1);
                    cancelSettingsCommand = new Command("Cancel", Command.CANCEL, 2);
                    settingsForm.addCommand(saveCommand);
                    settingsForm.addCommand(cancelSettingsCommand);
                    settingsForm.setCommandListener(this);
                }
                display.setCurrent(settingsForm);
            } else if (c == saveCommand) {
                Hashtable settings = new Hashtable();
                soundType = soundChoice.getSelectedIndex();
                boolean view = viewChoice.getSelectedIndex() == 0;
                autoLogin = autoLoginChoice.isSelected(0);
                rosterScreen.setShowOffline(view);
                serverPort = Integer.parseInt(serverPortField.getString());
                vibraEnabled = vibraChoice.getSelectedIndex() == 0;
                chatServer = chatServerField.getString();
                chatNick = chatNickField.getString();
                gmtOffset = Integer.parseInt(gmtField.getString());
                localGmtOffset = Integer.parseInt(localGmtField.getString());
                priority = Integer.parseInt(priorityField.getString());
                // The keys match those that initialize reads, so the saved values apply at the
                // next start.
                settings.put("Sound", new Integer(soundType));
                settings.put("viewAll", new Boolean(view));
                settings.put("serverPort", new Integer(serverPort));
                settings.put("AutoLogin", new Boolean(autoLogin));
                settings.put("Vibra", new Boolean(vibraEnabled));
                settings.put("GSServ", new String(chatServer));
                settings.put("GSNick", new String(chatNick));
                settings.put("gmt", new Integer(gmtOffset));
                settings.put("gmtl", new Integer(localGmtOffset));
                settings.put("prio", new Integer(priority));
                Storage.saveSettings(settings);
                alertManager.configure(vibraEnabled, true, soundType);
                rosterScreen.rebuildList();
                if (settingsForm != null) {
                    settingsForm = null;
                }
                System.gc();
                display.setCurrent(popScreen());
            } else if (c == cancelSettingsCommand) {
                if (settingsForm != null) {
                    settingsForm = null;
                }
                System.gc();
                display.setCurrent(popScreen());
            } else if (c == addContactCommand) {
                // Add contact pushes the firing screen; the contact form's Add or Cancel pops back
                // to it.
                pushCurrentScreen(d);
                if (contactTypeList == null) {
                    contactTypeList = new List("Choose contact type", List.IMPLICIT);
                    contactTypeList.append("Jabber", null);
                    contactTypeList.append("ICQ", null);
                    contactTypeList.append("Yahoo!", null);
                    contactTypeList.append("MSN", null);
                    contactTypeList.append("AIM", null);
                    contactTypeList.addCommand(addItemCommand);
                    contactTypeList.addCommand(cancelDialogCommand);
                    contactTypeList.setCommandListener(this);
                }
                display.setCurrent(contactTypeList);
            } else if (c == editContactCommand) {
                pushCurrentScreen(d);
                ChatContact contact = rosterScreen.getSelectedContact();
                contactEditScreen = new ContactForm(contact);
                contactEditScreen.addCommand(addItemCommand);
                contactEditScreen.addCommand(cancelDialogCommand);
                contactEditScreen.setCommandListener(this);
                display.setCurrent(contactEditScreen);
            } else if (c == deleteContactCommand) {
                // Sends unsubscribe and then a roster removal; the list itself is not changed
                // here, only when a roster iq later arrives.
                String jid = rosterScreen.getSelectedJid();
                if (jid != null) {
                    connection.sendNode(stanzaFactory.buildUnsubscribe(jid));
                    connection.sendNode(stanzaFactory.buildRosterRemove(jid));
                } else {
                    display.setCurrent(new Alert("Error", "Cann't delete!", null, AlertType.ERROR));
                }
            } else if (c == addItemCommand) {
                // Add is shared by the type list, the search results and the contact form, and d
                // decides which of them is meant.
                if (d == contactTypeList) {
                    pushCurrentScreen(d);
                    contactEditScreen = new ContactForm(contactTypeList.getSelectedIndex(), server);
                    contactEditScreen.addCommand(addItemCommand);
                    contactEditScreen.addCommand(cancelDialogCommand);
                    contactEditScreen.setCommandListener(this);
                    display.setCurrent(contactEditScreen);
                } else if (d == searchResultScreen) {
                    ContactData data = searchResultScreen.getSelectedContact();
                    ChatContact c1 = new ChatContact(data.getBareJid(), data.getAttribute("nick"));
                    connection.sendNode(stanzaFactory.buildRosterUpdate(c1));
                    connection.sendNode(stanzaFactory.buildSubscribe(c1.getBareJid()));
                    searchResultScreen = null;
                    display.setCurrent(popScreen());
                } else {
                    ChatContact contact = contactEditScreen.toContact();
                    connection.sendNode(stanzaFactory.buildRosterUpdate(contact));
                    if (!rosterScreen.isSubscribed(contact.getBareJid())) {
                        connection.sendNode(stanzaFactory.buildSubscribe(contact.getBareJid()));
                    }
                    if (contactEditScreen != null) {
                        contactEditScreen = null;
                    }
                    display.setCurrent(popScreen());
                }
            } else if (c == cancelDialogCommand) {
                // Only the cancelled screen is dropped before popping back.
                if (d == contactEditScreen && contactEditScreen != null) {
                    contactEditScreen = null;
                }
                if (d == contactTypeList && contactTypeList != null) {
                    contactTypeList = null;
                }
                display.setCurrent(popScreen());
            } else if (c == yesCommand) {
                connection.sendNode(stanzaFactory.buildSubscribed(pendingSubscriber));
                if (!rosterScreen.isSubscribed(pendingSubscriber)) {
                    connection.sendNode(stanzaFactory.buildSubscribe(pendingSubscriber));
                }
                subscriptionScreen = null;
                System.gc();
                display.setCurrent(popScreen());
            } else if (c == cancelCommand) {
                // Refusing a request sends nothing to the server; the dialog is only closed.
                if (d == subscriptionScreen) {
                    subscriptionScreen = null;
                } else if (d == confirmForm) {
                    confirmForm = null;
                } else if (d == searchForm) {
                    searchForm = null;
                } else if (d == searchResultScreen) {
                    searchResultScreen.clearContacts();
                    searchResultScreen = null;
                }
                display.setCurrent(popScreen());
                System.gc();
            } else if (c == logoutCommand) {
                // The connection object stays set after logout; Reconnect and Exit check it with
                // isClosed.
                try {
                    connection.sendNode(stanzaFactory.buildUnavailable());
                    connection.closeStream();
                } catch (Exception e) {
                }
            } else if (c == statusCommand) {
                pushCurrentScreen(d);
                if (statusList == null) {
                    statusList = new List("Choose status", List.IMPLICIT);
                    statusList.append("Online", null);
                    statusList.append("Away", null);
                    statusList.append("NA", null);
                    statusList.append("DND", null);
                    statusList.append("Invisible", null);
                    statusList.addCommand(setCommand);
                    statusList.addCommand(cancelDialogCommand);
                    statusList.setCommandListener(this);
                }
                display.setCurrent(statusList);
            } else if (c == setCommand) {
                display.setCurrent(popScreen());
                try {
                    connection.sendNode(stanzaFactory.buildPresence(statusList.getSelectedIndex(),priority));
                    index = statusList.getSelectedIndex();
                    if (index > 3) {
                        index = RosterScreen.UNAVAILABLE;
                    }
                    if (index > 0 && index < 4) {
                        index++;
                    }
                    rosterScreen.setStatus(index);
                } catch (Exception ex) {
                }
                if (statusList != null) {
                    statusList = null;
                }
                System.gc();
            } else if (c == reAuthorizeCommand) {
                ChatContact contact = rosterScreen.getSelectedContact();
                if (contact == null) {
                    return;
                }
                try {
                    connection.sendNode(stanzaFactory.buildSubscribe(contact.getBareJid()));
                } catch (Exception ex) {
                }
            } else if (c == submitCommand) {
                // Registration uses the server from the registration form, and onReady asks it for
                // fields because registering is set.
                if (registerScreen != null) {
                    server = registerScreen.getServer();
                    registering = true;
                    registerScreen.removeCommand(submitCommand);
                    registerScreen.showConnecting();
                    connect();
                } else {
                    registering = false;
                    showLoginForm();
                    display.setCurrent(new Alert("Error", "Registration failed!", null, AlertType.ERROR));
                }
            } else if (c == newAccountCommand) {
                if (registerScreen == null) {
                    registerScreen = new NewAccountForm("New account");
                    submitCommand = new Command("Submit", Command.OK, 1);
                    registerCommand = new Command("Register", Command.OK, 1);
                    cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                    registerScreen.addCommand(submitCommand);
                    registerScreen.addCommand(cancelRegisterCommand);
                    registerScreen.setCommandListener(this);
                }
                display.setCurrent(registerScreen);
            } else if (c == registerCommand && d == registerScreen) {
                if (registerScreen.isValid()) {
                    connection.sendNode(stanzaFactory.buildRegister(registerScreen.getCredentials(), server, "1002"));
                    registerScreen = null;
                    showLoginForm();
                } else {
                    display.setCurrent(new Alert("Registration error", "Check username and password!", null, AlertType.ERROR));
                }
            } else if (c == registerCommand && d == gatewayScreen) {
                if (gatewayScreen.hasCredentials()) {
                    connection.sendNode(stanzaFactory.buildRegister(gatewayScreen.getCredentials(), gatewayName, "1001"));
                    gatewayScreen = null;
                    display.setCurrent(popScreen());
                } else {
                    display.setCurrent(new Alert("Registration error", "Check username and password!", null, AlertType.ERROR));
                }
            } else if (c == cancelRegisterCommand && d == registerScreen) {
                // Closes any open registration stream before returning to the login form.
                registerScreen = null;
                registering = false;
                if (connection != null) {
                    connection.closeStream();
                }
                showLoginForm();
            } else if (c == cancelRegisterCommand && d == gatewayScreen) {
                gatewayScreen = null;
                display.setCurrent(popScreen());
            } else if (c == newGatewayCommand) {
                if (gatewayScreen == null) {
                    pushCurrentScreen(d);
                    gatewayScreen = new AccountForm("Gateway", server);
                    registerCommand = new Command("Register", Command.OK, 1);
                    cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                    // The first press builds and shows the gateway form. A second press with the
                    // form already showing sends the "1007" field query to the host entered in it.
                    gatewayScreen.addCommand(newGatewayCommand);
                    gatewayScreen.addCommand(cancelRegisterCommand);
                    gatewayScreen.setCommandListener(this);
                    display.setCurrent(gatewayScreen);
                } else {
                    gatewayName = gatewayScreen.getServerHost();
                    gatewayScreen.removeCommand(newGatewayCommand);
                    connection.sendNode(stanzaFactory.buildIqGet(gatewayName, "jabber:iq:register", "1007"));
                }
            } else if (c == aboutCommand) {
                Alert alert = new Alert("Colibry IM 5.0", "Design for Mobile Phone\nCopyright (c) 2003, Example Soft inc. \nR&D\n www.vendor.example\n UTF-8 supported\n Jabber\u00AE is a registered trademark of Jabber inc.", null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            } else if (c == searchCommand) {
                pushCurrentScreen(d);
                searchForm = new SearchForm("Search");
                searchForm.addCommand(joinCommand);
                searchForm.addCommand(cancelCommand);
                searchForm.setCommandListener(this);
                display.setCurrent(searchForm);
            } else if (c == groupchatCommand) {
                // While a room is joined, the command only brings the room screen back.
                groupchatHidden = false;
                if (groupchatJoined) {
                    roomListScreen = null;
                    groupchatHidden = true;
                    display.setCurrent(groupchatScreen);
                } else {
                    roomListScreen = null;
                    groupJid = null;
                    System.gc();
                    // With no chat server set, the conference host under the login server is used,
                    // as in conference.example.org for server example.org.
                    if (chatServer == null || chatServer.equals("")) {
                        chatServer = "conference." + server;
                    }
                    // a full room address opens the room directly instead of browsing the server
                    if (chatServer.indexOf('@') != -1) {
                        roomListScreen = new ContactListScreen(chatServer, this);
                        roomListScreen.openChat(chatServer);
                        return;
                    } else {
                        roomListScreen = new ContactListScreen(chatServer, this);
                        try {
                            // The browse listing is tried first; a 501 answer switches to
                            // disco#items in onMessage.
                            connection.sendNode(stanzaFactory.buildIqGet(chatServer, "jabber:iq:browse", "gcbrowse"));
                        } catch (Exception ex) {
                        }
                        display.setCurrent(roomListScreen);
                    }
                }
            } else if (c == reconnectCommand) {
                // Only a missing or closed connection can be reopened; an open one has to be
                // logged out first.
                if (connection == null || connection.isClosed()) {
                    connection = null;
                    keepAlive = null;
                    System.gc();
                    connecting = true;
                    // The flags are reset so that onReady sends a fresh login and an error returns
                    // to the login form.
                    loginPending = false;
                    registering = false;
                    try {
                        String host;
                        // A non-empty ip overrides the server as the socket host.
                        if (ip.length() > 0) {
                            host = ip;
                        } else {
                            host = server;
                        }
                        keepAlive = null;
                        connection = null;
                        stanzaFactory = null;
                        System.gc();
                        stanzaFactory = new JabberIqBuilder();
                        connection = new XmppConnection();
                        keepAlive = new MemoryJanitor();
                        keepAlive.start(this);
                        // Unlike connect, the keep-alive object is started before the connection
                        // is opened.
                        connection.open(host, serverPort, this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    display.setCurrent(new Alert("Error", "Connection must be closed by Logout!", null, AlertType.ERROR));
                }
            } else if (c == joinCommand) {
                // The search query goes to the login server; its result opens the results screen
                // through onMessage.
                connection.sendNode(searchForm.buildQuery(server));
                if (searchForm != null) {
                    searchForm = null;
                }
                System.gc();
                display.setCurrent(popScreen());
            } else if (c == exitCommand) {
                try {
                    // Exit is refused while a connection is open; otherwise the session state is
                    // cleared, destroyApp stores the roster and the MIDlet ends.
                    if (connection != null && !connection.isClosed()) {
                        display.setCurrent(new Alert("Error", "Connection must be closed by Logout!", null, AlertType.ERROR));
                    } else {
                        if (connection != null) {
                            connection = null;
                        }
                        if (rosterScreen != null) {
                            rosterScreen.setConnecting(false);
                        }
                        loginPending = false;
                        destroyApp(false);
                        notifyDestroyed();
                    }
                } catch (Exception ex) {
                    destroyApp(false);
                }
            }
        } catch (Exception ex) {
            display.setCurrent(new Alert("Exception", ex.toString(), null, AlertType.ERROR));
            ex.printStackTrace();
        }
    }

    /**
     * Chooses ip over server as the host, replaces the builder, keep-alive object and connection,
     * then opens the connection with this object as listener so onReady follows. The keep-alive
     * object starts only after open returns.
     */
    private void connect() {
        try {
            String host;
            if (ip.length() > 0) {
                host = ip;
            } else {
                host = server;
            }
            connection = null;
            keepAlive = null;
            stanzaFactory = null;
            System.gc();
            stanzaFactory = new JabberIqBuilder();
            keepAlive = new MemoryJanitor();
            connection = new XmppConnection();
            connection.open(host, serverPort, this);
            keepAlive.start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every session flag and turns auto login off, so showLoginForm really builds the form.
     * A new empty screen stack drops the old back history, and fresh progress-screen and
     * connection objects replace the old ones before the error alert is shown.
     */
    public void onDisconnected() {
        registering = false;
        connecting = false;
        loginPending = false;
        connection = null;
        autoLogin = false;
        loginScreen = null;
        screenStack = null;
        connection = null;
        System.gc();
        screenStack = new Vector();
        loginScreen = new KeyLockScreen(this);
        connection = new XmppConnection();
        showLoginForm();
        synchronized (this) {
            display.setCurrent(new Alert("Error", "Connection failed! Retry later.", null, AlertType.ERROR));
        }
    }
}
