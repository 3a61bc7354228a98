import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {
	static GameCanvas instance;

	private Command backCommand;

	private static int screenMode;
	private static int nextState;
	private static int currentState;
	private static int gameMode;

	private static boolean needsRedraw;
	private static boolean confirmYes;
	private static boolean paused;
	private static boolean gameOver;

	public static Sprite titleFont;
	public static Sprite itemFont;
	public static Sprite font;

	private static Sprite backdropSprite;
	public static Sprite boardSprite;
	private static Sprite arrowSprite;

	private static Sprite backdropSprite2;
	private static Sprite boardLayer;

	private static Image splashImage;
	private static Image frameImage;
	private static Image backBuffer2;

	private static Image[] tileImages;

	private static int mapWidth;
	private static int mapHeight;
	private static long idleTicks;

	private static int loadDelay = 0;
	private static int tickCounter = 0;

	private static byte[][][] mapData;
	private static byte[][][] cellFlags;

	private static long startTime = 0L;
	private static long deadline = -1L;
	private static boolean levelRestarted;
	private static int scoreTotal = 0;
	private static int scoreBonus = 0;
	private static int movesMade = 0;
	private static int itemsCollected = 0;
	private static int comboCount = 0;
	private static int bestCombo = 0;
	private static int levelScore = 0;

	private static boolean timeExtended = false;
	private static boolean secondOptionOn = false;
	private static int effectTimer = 0;
	private static int shakeTimer = 0;
	private static int shakeX = 0;
	private static int shakeY = 0;
	private static final int[] countdownSteps = { 5, 4, 3 };
	private static int usedTries = 0;

	private static int livesLost = 0;

	private static int hintX;

	private static int hintY;

	private static boolean dialogOpen;

	private static String currentScreenKey;

	private static boolean hasSavedGame;

	private static int historyDepth;

	private static int pendingSelection;

	private static int continueCount;

	private static int previousScreen;

	private static int selectedItem;

	private static int previousItem;

	private static int menuPage;

	private static int chosenCategory;

	private static int chosenItem;

	private static String label1;
	private static String label2;
	private static String progressLabel;

	private static int parentItem;

	private static boolean selectionDirty;

	static final int[][] directionTable;

	static final int[] labelKeys;

	static final int[] displayCodes;

	private static boolean cheatEnabled;

	static int pressedKeys;
	static boolean fireHeld;
	private static boolean resourcesLoaded;
	private static String currentLabel;

	private static int menuPhase;

	static int saveSlot;

	private static int patternOffset;

	private static boolean loadingPending;

	private static boolean promptDisabled;

	private static int promptDeclines;
	private static long blinkClock;
	public static Graphics screenGraphics;
	private static int saveCounter;
	static boolean mirrorFlag;

	private static int fadeSteps;

	private static int clipDepth;

	private static boolean footerDirty;

	private static int clipMask;

	/**
	 * Menu input step. Phases 0 and 2 are board transitions and take no keys; any other phase
	 * handles keys, and phase 3 means the transition has finished.
	 */
	public static final void updateState() {
		if (menuPhase != 0 && menuPhase != 2) {
			if (menuPage == 0 && !dialogOpen) {
				setSoftKeys(-1, 5);
			} else if (menuPage == 2) {
				setSoftKeys(1, 5);
			}
			if (dialogOpen) {
				// The dialog with text 179 needs no answer. It closes once blinkClock reaches 40
				// (40 * 25 = 1000) or when a select key is pressed.
				if (currentScreenKey.equals(getText(179))) {
					boolean timeUp = (blinkClock * 25L) >= 1000L;
					// 0x14020: any of the fire / select keys
					if (timeUp || (pressedKeys & 0x14020) != 0) {
						updateTitle();
						dialogOpen = false;
						needsRedraw = true;
						setSoftKeys(-1, 5);
						return;
					}
				} else {
					// Each direction check accepts either of two bits, so both key sets give the
					// same result.
					if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
						confirmYes = true;
						return;
					}
					if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
						confirmYes = false;
						return;
					}
					if ((pressedKeys & 0x14020) != 0) {
						switch (selectedItem) {
							case 7:
							case 0:
								if (confirmYes) {
									if (gameMode == 2) {
										nextState = 9;
									} else {
										nextState = 13;
									}
									loadingPending = true;
									gameMode = 0;
									loadDelay = 40;
									setState(7);
								} else {
									// After two "no" answers the prompt is never shown again. The
									// counter stops at 2.
									if (promptDeclines < 2) {
										promptDeclines++;
										if (promptDeclines == 2) {
											promptDisabled = true;
										}
									}
									needsRedraw = true;
									resourcesLoaded = false;
									if (gameMode == 2) {
										setState(9);
									} else {
										setState(13);
									}
								}
								setSoftKeys(-1, -1);
								break;
							case 6:
								if (confirmYes) {
									menuPhase = 2;
									updateTransition2();
									updateTitle();
								}
								setSoftKeys(-1, 5);
								break;
							case 8:
								// A "no" answer drops the saved game and stores that choice right
								// away.
								if (!confirmYes) {
									hasSavedGame = false;
									saveSettings();
								}
								setSoftKeys(-1, -1);
								setState(7);
								break;
							case 15:
								if (confirmYes) {
									// Progress is cleared while storage is open, and settings are
									// saved only after it closes.
									openStorage();
									clearProgress();
									closeStorage();
									saveSettings();
									currentLabel = getText(33);
								} else {
									currentLabel = getText(188);
								}
								setSoftKeys(-1, 5);
								break;
						}
						footerDirty = true;
						dialogOpen = false;
						needsRedraw = true;
						return;
					}
				}
			} else {
				if ((pressedKeys & 1024) != 0 || (pressedKeys & 4) != 0) {
					moveSelectionUp();
				}
				if ((pressedKeys & 2048) != 0 || (pressedKeys & 256) != 0) {
					moveSelectionDown();
				}
				if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
					toggleSelection();
				}
				if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
					toggleSelection();
				}
				if ((pressedKeys & 0x14020) != 0) {
					confirmSelection();
				}
				if ((pressedKeys & 0x8000) != 0) {
					goBack();
				}
				updateTransition2();
			}
			return;
		}
		// Entering a transition phase resets the dialog timer used above.
		blinkClock = 0L;
		setSoftKeys(-1, 4);
		System.currentTimeMillis();
		updateTransition2();
	}

	/**
	 * Moves the highlight back one item and wraps to the last entry. Wrapping uses the first and
	 * last entries of directionTable[menuPage], so each row must list its item ids in ascending
	 * order with no gaps. Item 18 on page 5 is always skipped. Item 26 on page 6 is skipped when
	 * no tries are left.
	 */
	public static final void moveSelectionUp() {
		previousItem = selectedItem;
		selectedItem--;
		if (menuPage == 5 && selectedItem == 18) {
			selectedItem--;
		}
		if (selectedItem < directionTable[menuPage][0]) {
			selectedItem = directionTable[menuPage][directionTable[menuPage].length - 1];
		}
		// This check runs after the wrap, so item 26 is skipped even when the wrap lands on it.
		if (menuPage == 6 && selectedItem == 26 && countdownSteps[difficultyTier()] - usedTries == 0) {
			selectedItem--;
		}
		selectionDirty = true;
		boardLayer.settled = false;
		menuPhase = 1;
		updateTitle();
	}

	/**
	 * Skips happen before the wrap check. If the skipped item is the last entry, the overflow
	 * wraps to the first entry.
	 */
	public static final void moveSelectionDown() {
		previousItem = selectedItem;
		selectedItem++;
		if ((menuPage == 5 && selectedItem == 18) || (menuPage == 6 && selectedItem == 26 && (countdownSteps[difficultyTier()] - usedTries) == 0)) {
			selectedItem++;
		}
		if (selectedItem > directionTable[menuPage][directionTable[menuPage].length - 1]) {
			selectedItem = directionTable[menuPage][0];
		}
		selectionDirty = true;
		boardLayer.settled = false;
		menuPhase = 1;
		updateTitle();
	}

	/**
	 * Items 21, 22, 30 and 31 are yes/no dialogs, so a sideways key flips the answer. Option rows
	 * flip their setting instead.
	 */
	public static final void toggleSelection() {
		switch (selectedItem) {
			case 21:
			case 22:
			case 30:
			case 31:
				confirmYes = !confirmYes;
				break;
			case 13:
			case 17:
			case 28:
				toggleFirstOption();
				return;
			case 14:
			case 19:
				toggleSecondOption();
				return;
		}
	}

	/**
	 * While a dialog is open, back only closes it on pages 4 to 7. Pages 0 to 3 ignore back. Page
	 * 0 has no parent, so back does nothing there.
	 */
	public static final void goBack() {
		if (dialogOpen) {
			switch (menuPage) {
				case 4:
				case 5:
				case 6:
				case 7:
					dialogOpen = false;
					footerDirty = true;
					needsRedraw = true;
					break;
			}
			return;
		}
		switch (menuPage) {
			case 4:
			case 5:
			case 6:
			case 7:
				selectedItem = parentItem;
				// The back buffer is dropped to free memory before the fade. paintMenu creates it
				// again when needed.
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				needsRedraw = true;
				fadeSteps = 31;
				setSoftKeys(-1, -1);
				fadeToState(previousScreen);
				break;
			case 1:
			case 2:
			case 3:
				// Page 3 holds the options, so leaving it stores them.
				if (menuPage == 3) {
					saveSettings();
				}
				selectedItem = parentItem;
				menuPage = 0;
				previousItem = -1;
				setSoftKeys(-1, 5);
				needsRedraw = true;
				menuPhase = 1;
				updateTitle();
				return;
		}
	}

	public static final void buildMenuLabels() {
		// Page 3 draws option labels on two lines. Other pages keep them on one line, and
		// drawMenuItem and drawFooter move the highlight to match.
		if (menuPage == 3) {
			label1 = (new StringBuffer()).append(getText(20)).append("\n    < ").append((fireHeld
					? getText(24)
					: getText(25))).append(" >").toString();
			label2 = (new StringBuffer()).append(getText(23)).append("\n    < ").append((secondOptionOn
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			label1 = (new StringBuffer()).append(getText(20)).append(" < ").append((fireHeld
					? getText(24)
					: getText(25))).append(" >").toString();
			label2 = (new StringBuffer()).append(getText(23)).append(" < ").append((secondOptionOn
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		// Shows remaining/total tries. For example, tier 0 (5 tries) with usedTries 2 gives
		// "(3/5)".
		progressLabel = (new StringBuffer()).append(getText(47)).append(" (").append(countdownSteps[difficultyTier()] - usedTries).append("/").append(countdownSteps[difficultyTier()])
				.append(")").toString();
	}

	public static final void confirmSelection() {
		switch (selectedItem) {
			case 0:
				gameMode = 0;
				if (!promptDisabled) {
					// Starting a game defaults the prompt to yes. Destructive choices below
					// default to no.
					confirmYes = true;
					setMessage(getText(180));
					setSoftKeys(-1, 5);
				} else {
					needsRedraw = true;
					resourcesLoaded = false;
					setSoftKeys(-1, -1);
					setState(13);
				}
				chosenCategory = 0;
				chosenItem = 0;
				return;
			case 1:
				parentItem = selectedItem;
				menuPage = 1;
				selectedItem = 7;
				previousItem = -1;
				setSoftKeys(1, 5);
				menuPhase = 1;
				updateTitle();
				needsRedraw = true;
				return;
			case 2:
				parentItem = selectedItem;
				setState(12);
				saveSettings();
				setSoftKeys(1, -1);
				needsRedraw = true;
				return;
			case 3:
				parentItem = selectedItem;
				menuPage = 3;
				selectedItem = 13;
				previousItem = -1;
				setSoftKeys(1, 5);
				buildMenuLabels();
				menuPhase = 1;
				updateTitle();
				needsRedraw = true;
				return;
			case 4:
				parentItem = selectedItem;
				menuPage = 2;
				selectedItem = 11;
				previousItem = -1;
				setSoftKeys(1, 5);
				menuPhase = 1;
				updateTitle();
				needsRedraw = true;
				return;
			case 5:
				setSoftKeys(1, -1);
				needsRedraw = true;
				setState(15);
				return;
			case 6:
				confirmYes = false;
				setMessage(getText(194));
				setSoftKeys(-1, 5);
				return;
			case 7:
				gameMode = 2;
				if (!promptDisabled) {
					confirmYes = true;
					setMessage(getText(180));
					setSoftKeys(-1, 5);
				} else {
					needsRedraw = true;
					resourcesLoaded = false;
					setSoftKeys(-1, -1);
					setState(9);
				}
				chosenCategory = 1;
				chosenItem = 7;
				return;
			case 8:
				gameMode = 1;
				chosenCategory = 1;
				chosenItem = 8;
				if (hasSavedGame) {
					confirmYes = false;
					setMessage(getText(35));
					setSoftKeys(-1, 5);
				} else {
					setSoftKeys(-1, -1);
					setState(7);
				}
				return;
			case 9:
				chosenCategory = 1;
				chosenItem = 9;
				gameMode = 3;
				needsRedraw = true;
				resourcesLoaded = false;
				setSoftKeys(-1, -1);
				setState(13);
				return;
			case 10:
				chosenCategory = 1;
				chosenItem = 10;
				gameMode = 4;
				needsRedraw = true;
				resourcesLoaded = false;
				setSoftKeys(-1, -1);
				setState(13);
				return;
			case 11:
				setSoftKeys(1, -1);
				needsRedraw = true;
				setState(14);
				return;
			case 12:
				loadingPending = true;
				gameMode = 0;
				loadDelay = 40;
				nextState = 6;
				chosenCategory = 2;
				chosenItem = 12;
				setSoftKeys(-1, -1);
				setState(7);
				return;
			case 25:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				popHistory();
				setSoftKeys(-1, -1);
				needsRedraw = true;
				fadeSteps = 31;
				// saveSlot -1 means no slot was chosen, so the menu returns to the screen it came
				// from.
				if (saveSlot != -1) {
					prepareSelection();
					playMusic(5);
					fadeToState(8);
				} else {
					fadeToState(previousScreen);
				}
				return;
			case 26:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				setScore(0);
				setSoftKeys(-1, -1);
				needsRedraw = true;
				fadeSteps = 31;
				levelRestarted = true;
				// When every try is used, the menu goes to state 1 instead of reloading the level.
				if (usedTries == countdownSteps[difficultyTier()]) {
					fadeToState(1);
				} else {
					// The level is rebuilt in this order, then the clock is reset after the fade
					// starts.
					loadLevel();
					resetBoard();
					resetEntities();
					resetScroll();
					fadeToState(7);
					resetClock();
					playMusic(6);
				}
				return;
			case 20:
				needsRedraw = true;
				fadeToState(16);
				return;
			case 21:
			case 30:
				if (dialogOpen) {
					if (confirmYes) {
						stopMusic();
						backBuffer2 = null;
						backdropSprite2 = null;
						System.gc();
						Thread.yield();
						// Only items 21 and 22 call updateTimer2. Items 30 and 31 skip it.
						if (selectedItem == 21) {
							updateTimer2();
						}
						playMusic(7);
						setSoftKeys(-1, -1);
						chosenCategory = -1;
						previousItem = -1;
						setState(6);
					} else {
						needsRedraw = true;
					}
					dialogOpen = false;
				} else {
					confirmYes = false;
					setMessage(getText(34));
					setSoftKeys(-1, 5);
				}
				return;
			case 22:
			case 31:
				if (dialogOpen) {
					if (confirmYes) {
						stopMusic();
						if (selectedItem == 22) {
							updateTimer2();
						}
						setState(3);
						setSoftKeys(-1, 5);
					} else {
						dialogOpen = false;
						needsRedraw = true;
					}
				} else {
					confirmYes = false;
					setMessage(getText(194));
					setSoftKeys(-1, 5);
				}
				return;
			case 13:
			case 17:
				toggleFirstOption();
				return;
			case 14:
			case 19:
				toggleSecondOption();
				return;
			case 18:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				resourcesLoaded = false;
				fadeToState(15);
				setSoftKeys(-1, -1);
				return;
			default:
				return;
			case 23:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				setSoftKeys(-1, -1);
				fadeSteps = 31;
				fadeToState(previousScreen);
				return;
			case 24:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				levelRestarted = true;
				timeExtended = true;
				mirrorFlag = true;
				// A continue adds 10000 to the deadline and counts the continue.
				deadline += 10000L;
				continueCount++;
				refreshHud();
				setSoftKeys(-1, -1);
				needsRedraw = true;
				fadeSteps = 31;
				effectTimer = 0;
				fadeToState(previousScreen);
				return;
			case 15:
				confirmYes = false;
				confirmYes = false;
				setMessage(getText(32));
				setSoftKeys(-1, 5);
				return;
			case 16:
				backBuffer2 = null;
				System.gc();
				Thread.yield();
				needsRedraw = true;
				fadeSteps = 31;
				fadeToState(previousScreen);
				setSoftKeys(-1, -1);
				return;
		}
	}

	public static final void drawMenuItem(int item, int x, int y, boolean selected) {
		String text;
		switch (item) {
			case 26:
				text = progressLabel;
				break;
			case 28:
			case 17:
			case 13:
				text = label1;
				break;
			case 19:
			case 14:
				text = label2;
				break;
			default:
				text = getText(labelKeys[item]);
				break;
		}
		if (!selected) {
			titleFont.drawText(screenGraphics, text, x, y, 4);
			return;
		}
		// Items 13 and 14 have two-line labels on page 3, so the highlight sits 8 pixels lower (7
		// + 1).
		if (item != 13 && item != 14) {
			backdropSprite.draw(screenGraphics, 1, 64, y + 4, 0, 0, 0);
		} else {
			backdropSprite.draw(screenGraphics, 1, 64, y + 4 + 7 + 1, 0, 0, 0);
		}
		itemFont.drawText(screenGraphics, text, x, y, 4);
	}

	public static final void drawMenuItems(int x, int y, int extra, int spacing) {
		for (int i = 0; i < directionTable[menuPage].length; i++) {
			drawMenuItem(directionTable[menuPage][i], x, y + i * spacing, false);
		}
	}

	/**
	 * Returns the row index of an item in the current page. An unknown id gives row 0.
	 */
	public static final int indexOfItem(int target) {
		int result = 0;
		for (int i = 0; i < directionTable[menuPage].length; i++) {
			if (directionTable[menuPage][i] == target) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Repaints only the rows that changed. The old row is restored from the back buffer and the
	 * new row is highlighted. Each clip is a full-width (128 px) band that starts 2 px above the
	 * text.
	 */
	public static final void drawSelection(int x, int y, int extra, int spacing) {
		int spare = 0;
		pushClip();
		// previousItem -1 means there is no earlier row to erase.
		if (previousItem != -1) {
			// restore the row of the previously selected item from the back buffer
			setClipRect(0, y + indexOfItem(previousItem) * spacing - 2, 128, spacing);
			screenGraphics.drawImage(backBuffer2, 0, 0, 0);
		}
		int row = indexOfItem(selectedItem);
		setClipRect(0, y + row * spacing - 2, 128, spacing);
		switch (selectedItem) {
			case 13:
			case 14:
			case 17:
			case 19:
			case 28:
				{
					// option rows change text, so redraw them into the back buffer first
					Graphics savedGraphics = screenGraphics;
					// Option rows change their text, so this row is redrawn into the back buffer
					// first. Later restores then show the new value instead of the old one.
					screenGraphics = backBuffer2.getGraphics();
					screenGraphics.setClip(0, y + row * spacing - 2, 128, spacing);
					// The clip limits the fill to the selected row, not the whole 128x127 buffer.
					screenGraphics.fillRect(0, 0, 128, 127);
					if (screenMode == 1) {
						backdropSprite.draw(screenGraphics, 0, 64, 63, 0, 0, 0);
					} else {
						backdropSprite.draw(screenGraphics, 2, 64, 63, 0, 0, 0);
					}
					drawMenuItem(selectedItem, x, y + row * spacing, false);
					screenGraphics = savedGraphics;
					screenGraphics.drawImage(backBuffer2, 0, 0, 0);
				}
				break;
		}
		drawMenuItem(selectedItem, x, y + row * spacing, true);
		popClip();
	}

	public static final void paintMenu() {
		// Only screen mode 1 uses this menu.
		if (screenMode != 1) {
			return;
		}
		if (dialogOpen) {
			if (needsRedraw) {
				screenGraphics.drawImage(backBuffer2, 0, 0, 0);
				// The timed 179 dialog hides the item list.
				if (!currentScreenKey.equals(getText(179))) {
					if (menuPage == 3) {
						drawMenuItems(7, 29, 78, 22);
						drawSelection(7, 29, 78, 22);
					} else {
						drawMenuItems(7, 29, 78, 9);
						drawSelection(7, 29, 78, 9);
					}
				}
				titleFont.drawText(screenGraphics, getText(displayCodes[menuPage]), 64, 7, 1);
				boardLayer.draw(screenGraphics, 0, 64, 63, 0, 0, 0);
				needsRedraw = false;
			}
			if (currentScreenKey.equals(getText(179))) {
				drawPromptPanel(currentScreenKey, false, -2);
			} else {
				drawPromptPanel(currentScreenKey, true, -2);
			}
			return;
		}
		if (needsRedraw) {
			if (menuPage != 0) {
				setSoftKeys(1, 5);
			} else {
				setSoftKeys(-1, 5);
			}
			// The buffer is set to null elsewhere to free memory, so it is created here again.
			if (backBuffer2 == null) {
				backBuffer2 = Image.createImage(128, 127);
			}
			Graphics savedGraphics = screenGraphics;
			screenGraphics = backBuffer2.getGraphics();
			backdropSprite.draw(screenGraphics, 0, 64, 63, 0, 0, 0);
			if (menuPhase != 0) {
				// Page 3 uses a 22 px row spacing to fit two-line labels. Other pages use 9 px.
				if (menuPage == 3) {
					drawMenuItems(7, 29, 78, 22);
				} else {
					drawMenuItems(7, 29, 78, 9);
				}
				selectionDirty = true;
			}
			screenGraphics = savedGraphics;
			screenGraphics.drawImage(backBuffer2, 0, 0, 0);
			titleFont.drawText(screenGraphics, getText(displayCodes[menuPage]), 64, 7, 1);
			needsRedraw = false;
		}
		if (selectionDirty) {
			titleFont.drawText(screenGraphics, getText(displayCodes[menuPage]), 64, 7, 1);
			if (menuPage == 3) {
				drawSelection(7, 29, 78, 22);
			} else {
				drawSelection(7, 29, 78, 9);
			}
			selectionDirty = false;
		}
		drawFooter();
		// Shows the text on 4 of every 10 ticks (remainders 6 to 9).
		if (cheatEnabled && (blinkClock % 10L) > 5L) {
			font.drawText(screenGraphics, "Cheat enable", 64, 118, 1);
		}
	}

	public static final void toggleFirstOption() {
		fireHeld = !fireHeld;
		// Only item 13 sits on page 3, so only it gets the two-line form. Items 17 and 28 stay on
		// one line.
		if (selectedItem == 13) {
			label1 = (new StringBuffer()).append(getText(20)).append("\n    < ").append((fireHeld
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			label1 = (new StringBuffer()).append(getText(20)).append(" < ").append((fireHeld
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		// Turning the option on starts a track chosen by screen mode. Turning it off stops music.
		if (fireHeld) {
			if (screenMode == 1) {
				playMusic(7);
			} else {
				playMusic(10);
			}
		} else {
			stopMusic();
		}
		selectionDirty = true;
	}

	public static final void toggleSecondOption() {
		secondOptionOn = !secondOptionOn;
		if (selectedItem == 14) {
			label2 = (new StringBuffer()).append(getText(23)).append("\n    < ").append((secondOptionOn
					? getText(24)
					: getText(25))).append(" >").toString();
		} else {
			label2 = (new StringBuffer()).append(getText(23)).append(" < ").append((secondOptionOn
					? getText(24)
					: getText(25))).append(" >").toString();
		}
		effectTimer = 0;
		selectionDirty = true;
	}

	/**
	 * Advances the board animation for the current phase. An advance that clears settled ends the
	 * phase: phase 2 saves and goes to state 3, phase 0 shows text 179 and waits in phase 3, and
	 * phase 1 goes straight to phase 3.
	 */
	public static final void updateTransition2() {
		if (menuPhase != 3) {
			if (!boardLayer.settled) {
				switch (menuPhase) {
					case 0:
						boardLayer.update(0, 64, 63);
						break;
					case 1:
						boardLayer.update(7, 64, 63);
						break;
					case 2:
						boardLayer.update(6, 64, 63);
						break;
				}
				return;
			}
			boardLayer.advance();
			if (!boardLayer.settled) {
				if (menuPhase == 2) {
					saveSettings();
					setState(3);
					return;
				}
				if (menuPhase == 0) {
					setSoftKeys(-1, 5);
					setMessage(getText(179));
					menuPhase = 3;
					needsRedraw = true;
					return;
				}
				menuPhase = 3;
			}
		}
	}

	public static final void drawFooter() {
		if (menuPhase != 3) {
			pushClip();
			// While animating, the strip from x 85 to 128 is restored from the back buffer, using
			// the layer's bounds for y and height. The highlight is then drawn again on top.
			setClipRect(85, boardLayer.bounds[1], 43, boardLayer.bounds[3]);
			screenGraphics.drawImage(backBuffer2, 0, 0, 0);
			if (menuPhase != 0) {
				int row = indexOfItem(selectedItem);
				if (menuPage == 3) {
					if (selectedItem != 13 && selectedItem != 14) {
						backdropSprite.draw(screenGraphics, 1, 64, 29 + row * 22 + 4, 0, 0, 0);
					} else {
						backdropSprite.draw(screenGraphics, 1, 64, 29 + row * 22 + 4 + 7 + 1, 0, 0, 0);
					}
				} else {
					backdropSprite.draw(screenGraphics, 1, 64, 29 + row * 9 + 4, 0, 0, 0);
				}
			}
			boardLayer.setOffset(0, 0);
			popClip();
		} else {
			boardLayer.draw(screenGraphics, 0, 64, 63, 0, 0, 0);
		}
		if (menuPhase != 0) {
			drawPromptPanel(currentLabel, false, -2);
		}
	}

	public static final void updateTitle() {
		if (menuPhase == 2) {
			currentLabel = getText(195);
		} else {
			switch (selectedItem) {
				case 0:
					currentLabel = getText(181);
					break;
				case 1:
					currentLabel = getText(182);
					break;
				case 2:
					currentLabel = getText(187);
					break;
				case 3:
					currentLabel = getText(188);
					break;
				case 4:
					currentLabel = getText(189);
					break;
				case 5:
					currentLabel = getText(192);
					break;
				case 6:
					currentLabel = getText(193);
					break;
				case 7:
					currentLabel = getText(183);
					break;
				case 8:
					currentLabel = getText(184);
					break;
				case 9:
					currentLabel = getText(185);
					break;
				case 10:
					currentLabel = getText(186);
					break;
				case 11:
					currentLabel = getText(190);
					break;
				case 12:
					currentLabel = getText(191);
					break;
				case 13:
				case 14:
				case 15:
					currentLabel = getText(188);
					break;
			}
		}
		footerDirty = true;
	}

	/**
	 * Moving up or down is blocked while a dialog is open, but sideways keys still flip the
	 * answer.
	 */
	public static final void handleInput2() {
		setSoftKeys(6, 5);
		if (!dialogOpen && ((pressedKeys & 1024) != 0 || (pressedKeys & 4) != 0)) {
			moveSelectionUp();
		} else if (!dialogOpen && ((pressedKeys & 2048) != 0 || (pressedKeys & 256) != 0)) {
			moveSelectionDown();
		} else if ((pressedKeys & 0x1000) != 0 || (pressedKeys & 16) != 0) {
			toggleSelection();
		} else if ((pressedKeys & 0x2000) != 0 || (pressedKeys & 64) != 0) {
			toggleSelection();
		}
		if ((pressedKeys & 0x8000) != 0) {
			// Back is ignored while the dialog for item 21 or 22 is open, so only an answer closes
			// it.
			if ((selectedItem == 22 || selectedItem == 21) && dialogOpen) {
				return;
			}
			goBack();
		} else if ((pressedKeys & 0x14020) != 0) {
			confirmSelection();
		}
	}

	public static final void drawSplash() {
		if (needsRedraw) {
			if (backBuffer2 == null) {
				backBuffer2 = Image.createImage(128, 127);
			}
			Graphics savedGraphics = screenGraphics;
			screenGraphics = backBuffer2.getGraphics();
			screenGraphics.drawImage(splashImage, 0, 0, 0);
			drawDiagonalPattern();
			backdropSprite.draw(screenGraphics, 2, 64, 63, 0, 0, 0);
			// Page 5 uses a 12 px row spacing. Other pages use 11 px.
			if (menuPage == 5) {
				drawMenuItems(7, 27, 96, 12);
			} else {
				drawMenuItems(7, 27, 96, 11);
			}
			screenGraphics = savedGraphics;
			screenGraphics.drawImage(backBuffer2, 0, 0, 0);
			selectionDirty = true;
			needsRedraw = false;
		}
		if (selectionDirty) {
			if (menuPage == 5) {
				drawSelection(7, 27, 96, 12);
			} else {
				drawSelection(7, 27, 96, 11);
			}
			selectionDirty = false;
		}
		if (dialogOpen) {
			drawPromptPanel(currentScreenKey, true, -2);
		}
	}

	/**
	 * Returns true only when no dialog is open and the state is not one of those listed. State 3
	 * counts as idle only after the board layer has settled.
	 */
	public static final boolean isIdle() {
		if (currentState != 6 && currentState != 9 && currentState != 12 && currentState != 5 && currentState != 15
				&& currentState != 14 && currentState != 16 && currentState != 10 && (currentState != 3 || boardLayer.settled)
				&& currentState != 4 && !dialogOpen && currentState != 8 && currentState != 7) {
			return true;
		}
		return false;
	}
}
