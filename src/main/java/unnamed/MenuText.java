/*
 * Shared constant menu labels, game messages, cheat descriptions and sound tables, declared as
 * interface constants so any class can use them.
 */
package unnamed;

public interface MenuText {
	/**
	 * Each index matches the same index in optionOffLabels, so both arrays must keep the same
	 * length and order.
	 */
	public static final String[] optionOnLabels = { "Sound On", "Vibration On", "Dir. Control", "Lane Change On", "Active Camera", "Traction On" };
	public static final String[] optionOffLabels = { "Sound Off", "Vibration Off", "Real Control", "Lane Change Off", "Passive Camera", "Traction Off" };
	/**
	 * Six main menu entries; pauseMenu has five and quitMenu two.
	 */
	public static final String[] mainMenu = { "Undercover", "Driving Games", "High Scores", "Options", "How to Play", "About" };
	public static final String[] startMenu = { "Continue Game", "New Game" };
	public static final String[] pauseMenu = { "Return to game", "Show Mission", "Quick Guide", "Options", "Exit to menu" };
	public static final String[] quitMenu = { "Return to game", "Exit Game" };
	/**
	 * Filled once by memoryWarningText when the interface is initialized.
	 */
	public static final String memoryWarning = memoryWarningText();
	/**
	 * These two arrays are parallel, one entry per sound, twelve each: the id and its loop count.
	 */
	public static final int[] soundIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	public static final int[] soundLoops = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Each prompt starts with a line break, and the first prompt is split over four lines.
	 */
	public static final String[] initialsPrompts = { "\nPress the OK button\non the D-pad to\nenter your initials.", "\nEnter your initials." };
	/**
	 * Twelve messages; the first two are the same text.
	 */
	public static final String[] trafficMessages = { "Careful Tanner!", "Careful Tanner!", "Hurry up!", "Slow down!", "Faster!", "Too close!", "Too far!", "Blocked!", "Stay in car!", "Too fast!", "Denied!", "Walk!" };
	/**
	 * Seven entries, each a title line followed by one line per console with its button sequence,
	 * separated by line breaks.
	 */
	public static final String[] cheatDescriptions = { "All weapons\nPS2: L1, L2, Square, Circle, R1, R2, R2\nXBOX: L, L, X, Y, Y, R, R", "Infinite ammo\nPS2: L1, L2, R1, R2, Square, Circle, Square\nXBOX: L, L, R, R, X, Y, Y", "Invincibility\nPS2: Square, Circle, L1, R1, L2, R2, R2\nXBOX: X, Y, L, R, L, R, R", "Immunity\nPS2: Square, Circle, L1, L2, R1, R2, Square\nXBOX: X, Y, L, L, R, R, Y", "Unlock all Cities\nPS2: Square, Circle, Circle, R1, R2, L1, L1\nXBOX: X, Y, X, Y, R, L, R", "Unlock all Missions\nPS2: R1, R1, L1, L2, Square, Square, Circle\nXBOX: X, X, Y, Y, R, R, L", "Unlock all Vehicles\nPS2: R1, L1, Square, Circle, L1, R1, Circle\nXBOX: X, X, Y, Y, L, R, L" };

	static String memoryWarningText() 
	{
		return "High score requires 5k minimum of memory.";
	}
}
