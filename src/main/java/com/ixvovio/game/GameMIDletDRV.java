/*
 * Runs a mobile game's menus and lifecycle as a state machine keyed by integers. On first
 * activation startApp calls initialize, which checks or rebuilds the record store "s.dat" (record
 * 1 version, 2 high scores, 3 options, 4 campaign save) and starts the loader; the loader then
 * calls onInitComplete to build the world, view and sound player, and finishStartup waits for that
 * before showing the main menu. transitionTo builds the screen and softkeys for a target state,
 * and commandAction maps the current state plus the pressed command to the next state.
 * changeStateWithMessage, changeStateWithDetails and changeStateWithList pass text, items and
 * flags through shared fields that transitionTo reads for states 34, 35, 43 and 44.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.LevelInfo;
import unnamed.MenuScreen;
import unnamed.MenuText;
import unnamed.MissionGame;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.Tickable;
import unnamed.VehicleSetup;

/**
 * Main MIDlet class for the DRIV3R game.
 */
public final class GameMIDletDRV extends MIDlet implements CommandListener, Runnable {

    /**
     * Set by the constructor; destroyApp uses it to call notifyDestroyed and then clears it.
     */
    private static GameMIDletDRV instance;

    /**
     * Commands are matched by identity in commandAction, so Quit and Cancel behave differently
     * even though both are CANCEL-typed.
     */
    public final Command quitCommand;
    public final Command exitCommand;
    public final Command okCommand;
    public final Command backCommand;
    public final Command cancelCommand;
    /**
     * The left and right commands carry empty labels; commandAction acts on them only in the
     * Options state (4), where both flip the selected option.
     */
    public final Command leftCommand;
    public final Command rightCommand;

    /**
     * A null display tells startApp that this is the first activation; cleanup sets it back to
     * null.
     */
    public static Display display;
    public static ResourceLoader loader;
    public static SoundPlayer soundPlayer;
    /**
     * initialize sets this to null before handing it to the ResourceLoader; cleanup calls update
     * on it only when it is non-null.
     */
    private Tickable loadingTask;
    public MenuScreen menuScreen;
    private boolean initialized;
    public MissionGame gameWorld;
    public GameView gameView;

    public Font defaultFont;
    public Font mediumFont;
    public Font smallFont;

    /**
     * Starts at -4 and stays there, or at -3, until the first real transition; commandAction
     * ignores every command in either of these states. previousState is the target of Back.
     */
    private int state = -4, previousState;
    /**
     * Cleared by onInitComplete and polled by finishStartup on another thread; volatile makes the
     * write visible to the polling loop.
     */
    private volatile boolean loading = true;
    private boolean canSave = true;

    /**
     * Created on entry to state 29 and read and dropped by commandAction when Ok is pressed there.
     */
    private TextBox initialsBox = null;
    /**
     * message, menuItems, subtitle and replaceCurrent are inputs to the next transitionTo.
     * replaceCurrent is reset to false after every transition, so it affects one screen only.
     */
    public String message;
    public String[] menuItems;
    public String subtitle;
    public boolean replaceCurrent = false;
    /**
     * Indices 0 and 1 drive sound and vibration, 2 to 5 are passed to VehicleSetup.configure, and
     * 6 adds two entries to the Driving Games menu. The Options screen shows only the first six,
     * but all seven are persisted.
     */
    public boolean[] optionValues = {true, true, true, false, true, false, false};
    /**
     * Snapshot used by Back in the Options screen; only the first six entries are ever copied into
     * it.
     */
    public boolean[] savedOptions = new boolean[optionValues.length];

    /**
     * Five-entry table kept in descending score order by addHighScore, plus the most recently
     * entered name; all are persisted in record 2.
     */
    private String lastName;
    private String[] scoreNames;
    private int[] scoreValues;
    public int defaultStyle = 2;
    public boolean muted = false;
    public boolean musicStopped = false;
    private boolean hasSavedGame = false;
    private boolean continuing; // true if starting with loaded game
    private boolean dirty = false;

    /**
     * Builds the commands and fonts only; the display and all game objects are created later by
     * initialize and onInitComplete.
     */
    public GameMIDletDRV () {
        quitCommand = new Command("Quit", Command.CANCEL, 1000);
        exitCommand = new Command("Exit", Command.EXIT, 1000);
        okCommand = new Command("Ok", Command.OK, 1000);
        backCommand = new Command("Back", Command.BACK, 1000);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1000);
        leftCommand = new Command("", Command.SCREEN, 2000); // left arrow
        rightCommand = new Command("", Command.SCREEN, 2000); // right arrow

        defaultFont = Font.getDefaultFont();
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        instance = this;
    }

    /**
     * Called on first launch and on every resume from the platform's paused state.
     */
    public void startApp() {
        // A non-null display means a resume. A paused game is covered by the pause menu unless a
        // dialog, the Options screen or the Quick Guide is already showing.
        if (display == null) {
            // first activation
            initialize(); 
        } else if (gameView != null && gameView.isPaused()
                && state != 44 && state != 43 && state != 4 && state != 22) {
            transitionTo(25);
        } else if (gameView != null && display.getCurrent() == gameView && state == 24) {
            // game screen still current - just resume
            gameView.resumeIfPaused();
            display.setCurrent(gameView);
        }
    }

    /**
     * The score arrays must be allocated before isSaveValid, which fills them with defaults when
     * it rebuilds the store; readSaveData then overwrites them from record 2. The result of
     * isSaveValid is not used here.
     */
    public void initialize() {
        display = Display.getDisplay(this);
        initialized = false;
        loadingTask = null;
        loader = new ResourceLoader(this, loadingTask);
        menuScreen = new MenuScreen(this, loader);
        loader.showForm("Initializing...", null, null);

        scoreNames = new String[5]; 
        scoreValues = new int[5];
        isSaveValid();
        readSaveData();
        // Started last; the loader reports back through onInitComplete.
        loader.start();  // load remaining data
    }

    /**
     * Clearing the three input masks keeps a key that was held when the pause began from still
     * counting as pressed after the resume.
     */
    public void pauseApp() {
        if (gameWorld != null) {
            gameWorld.inputPressed = 0;
            gameWorld.inputHeld = 0;
            gameWorld.inputReleased = 0;
            // World state 20 leaves the view running.
            if (gameWorld.state == 20) {
                return;
            }
        }
        // gameState 2 is set by startGame, so a view that was never started is not paused.
        if (gameView != null && !gameView.paused && gameView.gameState == 2) {

            gameView.pause();
        }
    }

    /**
     * Called when MIDlet is terminated.
     * @param unconditional ignored
     */
    public void destroyApp (boolean unconditional) {
        cleanup();
        // notifyDestroyed is called through the static instance, which is then released.
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Detaches the game view from the menu screen and stops it. Nulling display makes a later
     * startApp run initialize again.
     */
    public void cleanup() {
        menuScreen.gameScreen = null;
        if (loadingTask != null) {
            loadingTask.update();
            loadingTask = null;
        }
        if (gameView != null) {
            gameView.stop();
            gameView = null;
        }
        display = null;
    }

    /**
     * Maps a main-menu label to the next state and returns -1 when no label matches. Undercover
     * and Driving Games both reset the world's stats first, with isReplay set to 0 and 1
     * respectively.
     */
    private int findMenuAction(String itemText) {
        int targetState = -1;

        if (itemText.equals("Undercover")) {
            continuing = false;
            gameWorld.resetStats();
            gameWorld.isReplay = 0;
            gameWorld.replayIndex = 5;
            // Passing false only probes record 4 for a usable save, so the Continue option is
            // offered only when one exists.
            hasSavedGame = loadGame(false);
            if (hasSavedGame) {
                targetState = 45; // Load or new game menu
            } else {
                targetState = 22; // Quick guide
            }
        } else if (itemText.equals("Driving Games")) {
            gameWorld.resetStats();
            continuing = false; // don't try to load...
            gameWorld.isReplay = 1;
            gameWorld.replayIndex = 5;
            targetState = 46; // Game style menu
        } else if (itemText.equals(MenuText.mainMenu[2])) {
            targetState = 30; // High Scores
        } else if (itemText.equals("Options")) {
            targetState = 4; // Options
        } else if (itemText.equals("About")) {
            targetState = 9; // About
        } else if (itemText.equals("How to Play")) {
            targetState = 6; // How to Play
        }

        return targetState;
    }

    /**
     * Used for states 34 and 35, which read this.message.
     */
    public void changeStateWithMessage(int targetState, String message) {
        this.message = message;
        transitionTo(targetState);
    }  

    /**
     * Used for the generic dialog (44), which reads message and uses subtitle as its title;
     * replaceCurrent false draws it over the game view.
     */
    public void changeStateWithDetails(int targetState, String message,
            boolean replaceCurrent, String subtitle) {
        this.message = message;
        this.replaceCurrent = replaceCurrent;
        this.subtitle = subtitle;
        transitionTo(targetState);
    }  

    /**
     * Used for the generic list dialog (43), which reads the items and uses subtitle as its title.
     */
    public void changeStateWithList(int targetState, String[] items,
            boolean replaceCurrent, String subtitle) {
        this.menuItems = items;
        this.replaceCurrent = replaceCurrent;
        this.subtitle = subtitle;
        transitionTo(targetState);
    }

    /**
     * Builds the screen for targetState in three steps: each case sets local content and flags, a
     * shared block shows either a bare stage or the menu screen with softkeys, and finally the
     * state is committed. The locals message, menuItems and subtitle shadow the fields, so a
     * field's value is used only where a case copies this.x.
     */
    public void transitionTo(int targetState) {
        Displayable current = null, stage = null;
        String[] menuItems = null;
        String[] stateMessage = null;
        String message = null;
        String title = null;
        String subtitle = null;
        boolean multi = false;

        boolean hideTitles = false;
        boolean clearScreen = false;
        boolean autoResume = false;
        boolean showOk = false;
        boolean showBack = true;
        boolean showCancel = false;
        boolean showQuit = false;
        boolean showExit = false;
        // Cleared on each transition; only states that draw over a paused game set it again.
        menuScreen.gameScreen = null;

        // Re-entering the same state, as Options does after every toggle, keeps the Back target.
        // Several cases then overwrite previousState with a fixed value.
        if (targetState != state) {
            previousState = state;
        }

        switch (targetState) {
            case -3: // Initializing
                message = "Initializing...";
                break;
            case 0: // Quit Dialog
                menuItems = MenuText.quitMenu;
                hideTitles = true;
                showOk = true;
                break;
            case 1: { // Main Menu
                menuItems = MenuText.mainMenu;
                clearScreen = false;
                showQuit = true;
                showOk = true;
                showBack = false; // already top level
                menuScreen.setImageIndex(2);
            } break;
            case 4: { // Options Menu
                // The snapshot is taken on entry to Options, from the main menu or the pause menu,
                // so Back can restore the values in force before editing. A re-entry from
                // Options itself, after a toggle, does not overwrite it.
                if (state != 4) {
                    for (int i = 0; i < 6; i++) {
                        savedOptions[i] = optionValues[i];
                    }
                }
                // Each label comes from the on or off table for its index; for example, with the
                // defaults, entry 3 uses optionOffLabels[3] and entry 4 uses optionOnLabels[4].
                menuItems = new String[6];
                for (int i = 0; i < 6; i++) {
                    if (optionValues[i]) {
                        menuItems[i] = MenuText.optionOnLabels[i];
                    } else {
                        menuItems[i] = MenuText.optionOffLabels[i];
                    }
                }
                showOk = true;
                showBack = true;
            } break;
            case 6: { // How to Play
                stage = null;
                // this could go into an external resource bundle
                message = 
                "Undercover\n" +
                "You are FBI Secret Agent Tanner on temporary assignment " + 
                "with the Miami P.D. Your assignment: track down an International " +
                "gang of car thieves. Complete a series of missions that will take you " +
                "from Miami to Istanbul via Nice.\n\n" +
                "Each mission is completed when all of the Mission Goals are met. " + 
                "Follow the dashboard guide arrow to find each checkpoint.\n\n" +
                "Your progress will automatically be saved after completing each mission.\n\n" +
                "Driving Games\n" +
                "Test your driving skills in each of the five mission types: Point to Point, " +
                "Follow, Evade, Kill, and Defend. There are also two unlockable driving games " +
                "that will be revealed after you beat all of the Undercover missions.\n\n" +
                "Options\n" +
                "Change the options for Sound, Vibration, Steering Controls, Lane Changing, " +
                "Camera Movement, and Traction.\n\n" +
                "Controls\n"+
                "Choose from Directional (fixed controls) or Real Steering (relative-to-car " +
                "controls) in the Options menu. Burnout and Emergency Brake options are " +
                "only available when using Real Steering.\n\n" +
                "To make a lane change while traveling at high speed, tap the Turn key.\n\n" +
                "Refer to the Quick Guide for additional steering instructions.\n\n" +
                "Lane Change\n" +
                "The Lane Change option toggles between starting a turn and " +
                "changing lanes with a turn key tap when the vehicle is moving at full speed.\n\n" +
                "Camera\n" +
                "The Active/Passive Camera toggles between snap camera movement " +
                "and smooth scrolling camera movement.\n\n" +
                "Traction\n" +
                "Turning the Traction option on automatically snaps the car to closest major turn " +
                "position during turns.\n\n" +
                "Out of Car\n" +
                "In some missions, Tanner may exit his vehicle in order to complete the " +
                "mission goals. To exit a vehicle, press the 0-key while it is stopped. Use " +
                "the D-pad or the 2, 4, 6, 8 keys to control Tanner\'s movement. Keep an " +
                "eye on his health meter! To attempt to enter a nearby vehicle, press the 0-key.\n\n" +
                "Scoring\n" +
                "Points are awarded for completing each mission. Bonus points can be earned " +
                "if your car is in good condition at the end of the mission. In timed missions, " +
                "a bonus is added for completing the mission quickly.";
                menuItems = null;
                clearScreen = false;
                title = "How to Play";
                // Back from How to Play always returns to the main menu.
                previousState = 1;
                showOk = true;
            } break;
            case 9: { // About
                stage = null;
                message =
                "DRIV3R v. 1.0\n" +
                "Developed and published by Example Games Co.\n" +
                "www.examplegames.example\n\n" +
                "Terms of use: By accessing Example Games' services, you accept and agree " +
                "to the terms of service and agree to be bound by them. For complete information " +
                "on legal notices and terms of service, go to our web site examplegames.example " +
                "from your PC browser.\n\n" +
                "DRIVER(TM) 3 and DRIV3R(TM) (c)2004 Example Publisher Co. All rights reserved.\n\n" + 
                "Game code (c)2004 by Example Games Co. All Rights Reserved.\n\n" +
                "\nDevice: 56" +
                "\n$Name: DRV_20040604_J4_B2_J $" +
                "\n\n20040604\n1908";
                menuItems = null;
                title = null;
            } break;
            case 22: { // Quick Guide
                message = 
                "Quick Guide\n" +
                "------------\n" +
                "Enter/Exit vehicle: 0\n\n" + 
                "Directional Steering\n" +
                "Move Up: 2 or Up\n" + 
                "Move Down: 8 or Down\n" + 
                "Move Left: 4 or Left\n" +
                "Move Right: 6 or Right\n" +
                "Reverse: 5 or OK/Select\n\n" + 
                "Real Steering\n" +
                "Forward: 2 or UP\n" + 
                "Reverse: 8 or Down\n" + 
                "Turn Left: 4 or Left\n" +
                "Turn Right: 6 or Right\n\n" +
                "Real Steering Burnout\n" +
                "Turn Left: 1 or Up/Left\n" + 
                "Turn Right: 3 or Up/Right\n\n" + 
                "Real Steering E-Brake\n" +
                "Turn Left: 7 or Down/Left\n" + 
                "Turn Right: 9 or Down/Right\n";
                // Reached from the main flow, Ok leads to the loading state and then into the
                // game.
                if (previousState != 25) {
                    showOk = true;
                    showBack = true;
                    menuScreen.setImageIndex(2);
                } else {
                    // opened from the pause menu
                    showBack = false;
                }
            } break;
            case 24: { // In game
                // A missing or running view is started fresh; a view in the middle of a pause is
                // resumed instead.
                if (gameView == null) {
                    startGame();
                } else {
                    if (!gameView.isPaused()) {
                        startGame();
                    } else {  // handles case where pause is in progress
                        gameView.resumeIfPaused();
                    }
                }
                // With no menu or message, the shared block shows the game view itself with only
                // the Exit command attached.
                stage = gameView;
                showExit = true;
                showBack = false;
                clearScreen = true;
            } break;
            case 25: { // Pause Dialog - shown in front of paused game
                menuItems = MenuText.pauseMenu;
                hideTitles = true;
                // Fixed so that Back, including Return to game, goes to state 24, which resumes
                // the paused view.
                previousState = 24; // keeps paused game state as fallback
                showBack = false; // can use exit to get back to game
                showOk = false;
            } break;
            case 29: // Enter Initials Text Box
                // The initials box accepts at most three characters. It is shown and given its
                // listener here, so autoResume skips the shared display block.
                initialsBox = new TextBox("Enter Initials:", null, 3, TextField.ANY);
                initialsBox.addCommand(okCommand);
                initialsBox.setCommandListener(this);
                display.setCurrent(initialsBox);
                autoResume = true;
                break;
            case 30: // High Scores
                stage = null;
                clearScreen = false;
                menuScreen.reset();
                // showHighScores sets the screen, commands and listener itself, so autoResume is
                // set.
                showHighScores(true);
                autoResume = true;
                break;
            case 34: { // message only modal dialog
                // Back from a message dialog goes to the main menu.
                previousState = 1;
                message = this.message;
                clearScreen = true; // shown after the initials TextBox
            } break;
            // Only Quit is offered; in this state commandAction destroys the application instead
            // of asking for confirmation.
            case 35: { // critical error message 
                message = this.message;
                clearScreen = true;
                showBack = false;
                showQuit = true;
                menuScreen.scrollOffset = 0;
            } break;
            case 39: { // Loading
                menuScreen.setImageIndex(2);
                showBack = false;
                showOk = false;
                // The loading screen is shown briefly; after it is committed, the end of this
                // method moves straight on to state 24.
                message = "Loading...";
            } break;
            case 43: { // Generic list-selection dialog
                menuItems = this.menuItems;
                title = this.subtitle;
                showOk = false; // must make selection then hit SELECT
                showBack = false; // must make selection then hit SELECT
                clearScreen = false;
                if (replaceCurrent) {
                    menuScreen.setImageIndex(2);
                } else {
                    menuScreen.gameScreen = gameView;
                }
            } break;
            case 44: { // Generic modal dialog
                message = this.message;
                title = this.subtitle;
                clearScreen = false;
                showOk = false;
                showBack = false;
                if (replaceCurrent) {
                    menuScreen.setImageIndex(2);
                } else {
                    menuScreen.gameScreen = gameView;
                }
            } break;
            case 45: { // Load or new game menu
                title = "Undercover";
                menuItems = MenuText.startMenu;
                clearScreen = false;
                previousState = 1;
                showBack = true;
                showOk = true;
            } break;
            case 46: { // Game style menu
                title = "Driving Games";
                // The flag at index 6 adds the two extra games, so the selected index reaches 5 or
                // 6 only when it is set; commandAction stores the index as replayIndex.
                if (optionValues[6]) {
                    menuItems = new String[] { 
                        "Drive", "Follow", "Evade", "Kill", "Defend",
                        "*Speed Demon*", "*Fugitive*"
                    };
                } else {
                    menuItems = new String[] { 
                        "Drive", "Follow", "Evade", "Kill", "Defend"
                    };
                }
                clearScreen = false;
                previousState = 1;
                showBack = true;
                showOk = true;
            } break;
        }
        // states that set up the display themselves skip this
        if (!autoResume) {
            // Only the in-game state leaves both menu and text empty with a stage. Each command is
            // added or removed explicitly, so commands left over from an earlier visit are
            // cleared.
            if (menuItems == null && message == null) {
                // no menu or text: show the stage with its own commands
                if (stage != null) {
                    current = stage;
                    if (showOk) {
                        current.addCommand(okCommand);
                    } else {
                        current.removeCommand(okCommand);
                    }
                    if (showBack) {
                        current.addCommand(backCommand);
                    } else {
                        current.removeCommand(backCommand);
                    }
                    if (showExit) {
                        current.addCommand(exitCommand);
                    } else {
                        current.removeCommand(exitCommand);
                    }
                    if (showQuit) {
                        current.addCommand(quitCommand);
                    } else {
                        current.removeCommand(quitCommand);
                    }
                }
            } else {
                // Re-showing the same state only refreshes the contents. States 43 and 44 are
                // always rebuilt because their title and contents come from fields that change
                // between calls.
                if (targetState == state && state != 44 && state != 43) {
                    // same state again: only refresh the contents
                    if (gameView != null && !replaceCurrent && gameView.isPaused()) {
                        menuScreen.gameScreen = gameView;
                    }
                    if (menuItems != null) {
                        menuScreen.updateList(menuItems);
                    } else {
                        menuScreen.showText(message);
                    }
                } else {
                    if (clearScreen) {
                        menuScreen.requestRedraw();
                    }
                    if (hideTitles) {
                        subtitle = null;
                        title = null;
                    }
                    if (menuItems != null || message != null) {
                        if (gameView != null && !replaceCurrent && gameView.isPaused()) {
                            menuScreen.gameScreen = gameView;
                        }
                        if (menuItems != null) {
                            menuScreen.showTwoColumnList(title, subtitle, menuItems, stateMessage, multi);
                        } else {
                            menuScreen.showTitledMessage(title, subtitle, message);
                        }
                    }
                }
                // handling the softkey combination
                Command leftKey = null;
                Command rightKey = null;

                // The left softkey takes the first enabled command in the order Back, Exit, Quit,
                // Cancel; the right softkey is Ok or nothing.
                if (showBack) {
                    leftKey = backCommand; //"Back";
                } else if (showExit) {
                    leftKey = exitCommand; //"Exit";
                } else if (showQuit) {
                    leftKey = quitCommand; //"Quit";
                } else if (showCancel) {
                    leftKey = cancelCommand; //"Cancel";
                } 
                if (showOk) {
                    rightKey = okCommand;
                }
                menuScreen.setCommands(leftKey, rightKey );
                current = menuScreen;
            }
            display.setCurrent(current);
            // The listener is reattached on every transition because the current displayable may
            // have changed.
            current.setCommandListener(this);
        }
        // The state is committed only after the screen is built, so the branches above still see
        // the old state, for example Options copying savedOptions only when entered from another
        // state.
        state = targetState;
        // Clearing the flag here makes a caller set it again for each dialog that must replace the
        // game view.
        replaceCurrent = false;
        // autostart game from loading screen
        if (state == 39) {
            transitionTo(24);
        }
    }

    /**
     * Called by the application manager in response to interactions with the displayed 
     * MIDlet's user interface.
     * @param c The Command being applied
     * @param d The Displayable in which to apply the Command
     */
    public void commandAction(Command c, Displayable d) {
        boolean delay = false;
        int nextState = -1;
        Command response = c;
        // Commands that arrive before the first real transition are dropped.
        if (state == -3 || state == -4) {
            return; // still starting up
        }
        try {
            boolean selected = false;
            // nextState defaults to the current state, and delay set to true skips the final
            // transition. Branches that change screens themselves, or that end the application,
            // set delay.
            nextState = state;
            // Only a List or the MenuScreen yields a selection; for the TextBox or the game view,
            // index is -1 and itemText is null.
            int index = d instanceof List ? ((List) d).getSelectedIndex() :
                d instanceof MenuScreen ? ((MenuScreen) d).getSelectedIndex() : -1;
            String itemText = d instanceof List ? ((List) d).getString(index) :
                d instanceof MenuScreen ? ((MenuScreen) d).getSelectedText() : null;

            if (response == okCommand || response == List.SELECT_COMMAND) {
                selected = true;
                switch (state) {
                    case 0: { // Quit Confirmation Dialog
                        // Item 0 is turned into Back, so the shared Back handling below returns to
                        // previousState; any other item ends the application.
                        if (index == 0) {
                            response = backCommand;
                            nextState = state; // will be bumped up to going back
                        } else {
                            destroyApp( true );
                            delay = true;
                        }
                    } break;
                    case 1: { // Main Menu
                        soundPlayer.stop();
                        nextState = findMenuAction(itemText);
                    } break;
                    case 4: { // Options
                        // Options opened from pause apply the steering flags to each of the eight
                        // car slots that hold a car and then return to the pause menu. The flags
                        // themselves were already saved on each toggle.
                        if (previousState == 25) {
                            // options opened from the pause menu
                            for (int i = 0; i < 8; i++) {
                                if (gameWorld.cars[i] != null) {
                                    VehicleSetup.configure(gameWorld.cars[i], optionValues[2],
                                            optionValues[5], optionValues[4], optionValues[3]);
                                }
                            }
                            nextState = previousState;
                        } else {
                            nextState = 1; // main menu
                        }
                    } break;
                    case 6: { // How to Play
                        nextState = 1; // main menu
                    } break;
                    case 22: { // Quick Guide
                        if (previousState == 25) {
                            nextState = previousState;
                        } else {
                            // Loading (39) moves on to the game by itself.
                            nextState = 39;
                        }
                    } break;
                    case 25: { // Pause
                        // Return to game becomes Back, which leads to state 24 because entering
                        // the pause menu fixed previousState there.
                        if (itemText.equals("Return to game")) {
                            response = backCommand;
                            nextState = state; // will be bumped up to going back
                        } else if (itemText.equals("Options")) {
                            nextState = 4;
                        } else if (itemText.equals("Exit to menu")) {
                            gameView.stop();
                            nextState = 1;
                        } else if (itemText.equals("Quick Guide")) {
                            nextState = 22;
                        } else if (itemText.equals("Show Mission")) {
                            // Sets world state 7 and shows the mission subtitle as a modal dialog
                            // over the game; the transition is already done, hence delay.
                            gameWorld.state = 7;
                            changeStateWithDetails(44, LevelInfo.getSubtitle(
                                    gameWorld.mission), false, null);
                            delay = true;
                        }
                    } break;
                    case 29: { // Enter Initials Text Box
                        // The table in memory is updated even when writing the record fails. On
                        // failure the memory warning is shown through state 34, which returns to
                        // the main menu.
                        if (addHighScore(initialsBox.getString(), gameWorld.totalScore)) {
                            nextState = 30; // high score list
                        } else {
                            // score not saved: the warning has already switched screens
                            delay = true;
                            changeStateWithMessage(34, MenuText.memoryWarning);
                        }
                        initialsBox = null;
                    } break;
                    case 30: { // High scores
                        nextState = 1;
                    } break;
                    case 39: { // Loading
                        delay = true;
                    } break;
                    case 43: { // Generic list dialog
                        // The world picks the next state from the selected row. Only the in-game
                        // state causes a transition here; any other result leaves the screen to
                        // the world.
                        nextState = gameWorld.handleAction(index);
                        if (nextState != 24) {
                            delay = true;
                        }
                    } break;
                    case 44: { // Generic modal dialog
                        // With no selection, -1 is passed; only 24 and 25 cause a transition here.
                        nextState = gameWorld.handleAction(-1);
                        if (nextState != 24 && nextState != 25) {
                            delay = true;
                        }
                    } break;
                    case 45: { // Load or new game menu
                        // Continue applies the stored campaign and New Game resets the stats; any
                        // choice, including an unmatched one, continues to the Quick Guide.
                        if (itemText.equals("Continue Game")) {
                            continuing = true;
                            loadGame(true);
                        } else if (itemText.equals("New Game")) {
                            continuing = false;
                            gameWorld.resetStats();
                        }
                        nextState = 22; // Quick Guide
                    } break;
                    case 46: { // Game style menu
                        gameWorld.replayIndex = index;
                        nextState = 22; // Quick Guide
                    } break;
                    default: {
                        delay = true;
                    } break;
                }
            }
            else if (response == leftCommand) {
                if (state == 4) { // Options menu
                    // toggleOption flips the flag in either direction, so left and right act the
                    // same.
                    toggleOption(index, -1); // left
                    selected = true;
                }
            }
            else if (response == rightCommand) {
                if (state == 4) { // Options menu
                    toggleOption(index, 1); // right
                    selected = true;
                }
            }
            // handle key commands that apply to many screens - back and exit
            if (response == backCommand) {
                // go back to prior state
                nextState = previousState;
                if (state == 4) {
                    // discard changes and restore the saved options
                    for (int i = 0; i < 6; i++) {
                        optionValues[i] = savedOptions[i];
                    }
                    saveOptions();
                    soundPlayer.setSoundEnabled(optionValues[0]);
                    soundPlayer.setVibrationEnabled(optionValues[1]);
                }
            }
            else if (response == exitCommand) {
                // Exit is offered only on the game screen; it pauses the view and shows the pause
                // menu.
                gameView.pause();
                nextState = 25;
            }
            else if (response == quitCommand) {
                // In the critical error state Quit ends the application at once; elsewhere it
                // opens the confirmation dialog.
                if (state == 35) {
                    delay = true;
                    destroyApp( true );
                }
                else {
                    nextState = 0;
                }
            }
            // just leave state alone
            else if (response != cancelCommand && !selected) {
                delay = true;
            }
            if (delay == false) {
                transitionTo(nextState);
            }

        } catch (Exception e) {
        }
    }

    public void startGame() {
        try {
            // Exceptions from starting the view are ignored here.
            gameView.startGame();
        } catch (Exception e) {
        }
        // gameState 2 is what pauseApp checks before pausing. It is set even if startGame threw.
        gameView.gameState = 2;
    }

    /**
     * Only called with true; for a rebuilt store the text is "XXX", "0" and a dashed line,
     * repeated five times. Only Ok is offered, and commandAction maps it from state 30 to the main
     * menu.
     */
    private void showHighScores(boolean menu) {
        String subTitle = null;
        String message = "";
        String menuTitle = null;
        String[] menuItems = null;
        int[] menuValues = null;

        if (menu) {
            menuTitle = "High Scores";
            menuItems = scoreNames;
            menuValues = scoreValues;
        }
        for (int i = 0; i < 5; i++) {
            message += menuItems[i] + "\n";
            message += menuValues[i] + "\n----------\n";
        }
        menuScreen.showTitledMessage(menuTitle, subTitle, message);
        menuScreen.setCommands(null, okCommand);        
        menuScreen.setImageIndex(2);
        display.setCurrent(menuScreen);
        menuScreen.setCommandListener(this);
    }


    /**
     * Toggles the game's sound state or saves the options.
     * @param flip true to flip the sound setting, false to save the current options
     */
    public void toggleSound(boolean flip) {
        // toggleOption calls this with false after it has already flipped the flag, so that path
        // saves the options and then applies the new value to the player.
        if (flip) {
            optionValues[0] = !optionValues[0];
        } else {
            saveOptions();
        }
        soundPlayer.setSoundEnabled(optionValues[0]);
    }

    /**
     * Toggles the game's vibrate state or saves the options.
     * @param flip true to flip the vibrate setting, false to save the current options
     */
    public void toggleVibration(boolean flip) {
        // Works like toggleSound but uses index 1 and the vibration setting.
        if (flip) {
            optionValues[1] = !optionValues[1];
        } else {
            saveOptions();
        }
        soundPlayer.setVibrationEnabled(optionValues[1]);
    }

    private boolean isSaveValid() {
        boolean restored = false;
        byte[] verCheck;

        // Record 1 is valid only if it holds exactly four bytes, each equal to 1.
        verCheck = MissionGame.readRecord("s.dat", 1); // version record

        if (verCheck != null && verCheck.length == 4
                && verCheck[0] == 1 && verCheck[1] == 1 && verCheck[2] == 1 && verCheck[3] == 1) {
            restored = true;
        } else {
            // Any other content deletes the whole store and rebuilds it with default scores, the
            // current options and a blank campaign record.
            MissionGame.deleteRecord("s.dat");  // blow it all away

            // high scores
            for (int i = 0; i < 5; i++) {
                scoreNames[i] = "XXX";
                scoreValues[i] = 0;
            }
            lastName = "";

            // high scores, then options
            if (writeScores() && saveOptions()) {
                // campaign save
                int MAX_SAVE_SIZE = 0x800;
                // The blank campaign record is 2048 zero bytes.
                byte[] data = new byte[MAX_SAVE_SIZE];
                if (data != null && MissionGame.writeRecord("s.dat", 4, data)) {
                    // write the version last to indicate completion
                    verCheck = new byte[4]; verCheck[0] = verCheck[1] =
                        verCheck[2] = verCheck[3] = 1;
                    if (MissionGame.writeRecord("s.dat", 1, verCheck)) {
                        restored = true;
                    }
                }
            }
        }
        
        // store too small to hold a full save
        if (restored && MissionGame.spaceAvailable("s.dat") < 5120) {
            restored = false;
        }

        return restored;
    }

    /**
     * Reads the five name and score pairs and then the last name, in the order writeScores uses.
     * Any exception, including a short or missing record, stops reading; entries read before it
     * are kept.
     */
    private void readSaveData() {
        DataInputStream stream;

        try {
            stream = MissionGame.openRecordStream("s.dat", 2); // high scores
            for (int i = 0; i < 5; i++) {
                scoreNames[i] = stream.readUTF();
                scoreValues[i] = stream.readInt();
            }
            lastName = stream.readUTF();
            stream.close();
        } catch (Exception e) {
            // ignore short high score file
        }
    }

    /**
     * The score must beat the fifth entry strictly; a tie with the lowest score does not qualify.
     */
    public boolean qualifiesForHighScore(int score) {
        return (score > scoreValues[4]);
    }

    /**
     * Finds the first entry that the score strictly beats, so a tie lands below the existing equal
     * score. For example, with 500, 400, 300, 200, 100 and a new 350, i is 2; 200 moves to slot 4
     * and 300 to slot 3, giving 500, 400, 350, 300, 200. The old fifth entry is dropped.
     */
    private boolean addHighScore(String name, int score) {
        int i = 0;

        for (i = 0; i < 5; i++) {
            if (score > scoreValues[i]) {
                break;
            }
        }
        // shift lesser scores down
        for (int j = 4; j > i; j--) {
            scoreNames[j] = scoreNames[j - 1];
            scoreValues[j] = scoreValues[j - 1];
        }
        // The new name is also kept as lastName, which is stored with the table.
        scoreNames[i] = lastName = name;
        scoreValues[i] = score;

        return writeScores();
    }

    /**
     * Serialises the table with writeUTF and writeInt, then lastName, in the order readSaveData
     * expects. It returns false when serialising or writing record 2 fails.
     */
    private boolean writeScores() {
        boolean saved = false;
        DataOutputStream stream;
        ByteArrayOutputStream bytes;

        try {
            bytes = new ByteArrayOutputStream();
            stream = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++) {
                stream.writeUTF(scoreNames[i]);
                stream.writeInt(scoreValues[i]);                
            }
            stream.writeUTF(lastName);
            saved = MissionGame.writeRecord("s.dat", 2, bytes.toByteArray());
        } catch (Exception e) {
        }

        return saved;
    }

    /**
     * Writes all seven flags to record 3 with writeBoolean, one byte each; returns false on any
     * failure.
     */
    public boolean saveOptions() {
        boolean saved = false;
        DataOutputStream stream;
        ByteArrayOutputStream bytes;

        try {
            bytes = new ByteArrayOutputStream();
            stream = new DataOutputStream(bytes);
            for (int i = 0; i < optionValues.length; i++) {
                stream.writeBoolean(optionValues[i]);
            }
            saved = MissionGame.writeRecord("s.dat", 3, bytes.toByteArray());
        } catch (Exception e) {
        }

        return saved;
    }

    /**
     * Reads as many flags as optionValues holds. A short record throws partway, leaving the flags
     * read so far and the defaults for the rest.
     */
    private void readOptions() {
        DataInputStream stream;

        try {
            stream = MissionGame.openRecordStream("s.dat", 3); // options
            if (stream != null) {
                for (int i = 0; i < optionValues.length; i++) {
                    optionValues[i] = stream.readBoolean();
                }
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands record 4 to the world; apply false only checks for a usable save, and true loads it.
     */
    private boolean loadGame(boolean apply) {
        DataInputStream stream = MissionGame.openRecordStream("s.dat", 4);        
        return gameWorld.deserialize(stream, apply);
    }

    /**
     * Overwrites record 4 with the world's current serialised state.
     */
    public boolean saveGame() {
        return MissionGame.writeRecord("s.dat", 4, gameWorld.serialize(false));
    }

    public void run() {
    }

    private void toggleOption(int index, int dir) {
        // Indices past the flag array flip nothing but still reach the save at the end.
        if (index < optionValues.length) {
            optionValues[index] = !optionValues[index];
        }
        // Sound is applied at once and clip 4 plays only when sound has just been turned on;
        // vibration is applied at once too.
        if (index == 0) { // Sound
            toggleSound(false);
            if (optionValues[index]) {
                playSound(4);
            }
        } else if (index == 1) {
            toggleVibration(false);
        }
        saveOptions();
    }

    /**
     * True only in the Loading state (39).
     */
    public boolean isLoading() {
        return (state == 39);
    }

    /**
     * Called by the loader when core data has been loaded (status 0),
     * or with an error status otherwise.
     */
    public void onInitComplete(int status, String title) {
        // Status 0 means core data loaded. The world and view are created here, with the view
        // sized to the menu screen.
        if (status == 0) {
            loader.clearResource(1, 1);
            loader.loadResource(1, 2);
            gameWorld = new MissionGame(this);
            gameView = new GameView(gameWorld, this, menuScreen.width, menuScreen.height);
            // Options are read before the sound player is created, so the player starts with the
            // stored sound and vibration flags.
            readOptions();

            soundPlayer = new SoundPlayer(this, loader);
            soundPlayer.setSounds(MenuText.soundIds, MenuText.soundLoops);
            soundPlayer.setSoundEnabled(optionValues[0]);
            soundPlayer.setVibrationEnabled(optionValues[1]);

            gameView.splashImage = loader.getImage(2);
            // Shows the splash image taken from the loader.
            gameView.showAndStart(0, 3000);
            // Clearing the flag releases finishStartup to show the main menu.
            loading = false;
        } else {
            String message;
            // Status 2 gets a network message; an unknown status gets a generic one. Every error
            // path ends in the critical error state, where only Quit is offered.
            switch (status) {
                case 1:
                    message = "";
                    break;
                case 2:
                    message = "Network access error. Please check the " +
                            "network settings or try again.";
                    break;
                case 3:
                    message = "";
                    break;
                case 4:
                    message = "";
                    break;
                default:
                    message = "Initialization Error";
                    break;
            }
            changeStateWithMessage(35, message);
        }

    }

    /**
     * Request that the given audio clip be played.
     * @param id Integer id of the sound resource
     */
    public void playSound(int id) {
        // Negative ids mean no sound.
        if (id < 0) {
            return;
        }
        // A stopped player is reloaded once, on the next request after the stop.
        if (musicStopped) {
            musicStopped = false;
            soundPlayer.reload();
        }
        // A clip plays only when the player exists, the game is not muted and the sound option is
        // on.
        if (soundPlayer != null && !muted && optionValues[0]) {
            soundPlayer.play(id, 0);
        }
    }

    /**
     * Blocks until the loading thread has finished, then shows the main menu.
     */
    public void finishStartup() {
        // Polls every 100 ms until onInitComplete clears the flag, ignoring interrupts. It must
        // run on a thread other than the one that calls onInitComplete, or the loop never ends.
        while (loading) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        menuScreen.requestRedraw();
        // The main menu is the first screen that accepts commands, since commandAction ignores
        // states -3 and -4.
        transitionTo(1);
        System.gc();
    }

}
