/*
 * Runs a game's state as static fields: play mode 0, where each of two sides slides its lanes of
 * pieces to deflect a point (carX, carY) toward the far end, and screens in modes 1 to 7 for
 * menus, wagering, results and loading. Each frame a key goes through mapPhase into action, update
 * either advances a screen wipe or calls stepMode, and paint draws the current mode. Modes change
 * directly through setMode, through queueMode and the mode 7 loading screen, or through
 * requestMode, whose wipe starts only when entering or leaving mode 0. Two slots keep separate
 * progress: saveSlot copies live fields into the saved arrays and writes them to a record store,
 * and loadSave and enterSlot bring them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * World coordinates in mode 0 are in 1/1024 pixel units, with the origin at the field centre and y
 * pointing up; shifting right by 10 gives pixels. Particles use 1/256 pixel units instead.
 */
public final class GameState
{
	public static final Random rng;
	/**
	 * Current action code. Most handlers set it back to 0 so a press acts once, but held
	 * directions in modes 0 and 3 stay set and repeat every frame until resetPhase clears them.
	 */
	public static int action;
	/**
	 * Scroll position of tall text, in pixels; scrollUp keeps it at or below 0, and setMode resets
	 * it.
	 */
	private static int scrollOffset;
	private static int scrollStep;
	/**
	 * Height measured by the last paint of a scrolling screen; scrollDown clamps against it, so it
	 * is only meaningful after a paint.
	 */
	private static int contentHeight;
	/**
	 * Frames since the last setMode; mode 4 uses it to space out launches.
	 */
	public static int frameCount;
	public static boolean[] slotSaved;
	/**
	 * 0 or 1. It picks the score row, the saved-array column and the record store; slot 1 alone
	 * adds the bank, wager and round fields.
	 */
	private static int slotIndex;
	public static int mode;
	private static int timer;
	/**
	 * Mode the loading screen (mode 7) switches to. pendingParam -1 means enter it through
	 * setMode; any other value is a subMode to resume with.
	 */
	private static int pendingMode;
	private static int pendingParam;
	/**
	 * Slide animation of the mode 6 reel: set to plus or minus 5 by a move and stepped toward 0
	 * each frame, and input is ignored until it reaches 0.
	 */
	private static int bounceTimer;
	/**
	 * Signed rate of wager change in mode 3; it grows by scrollAccel per held frame and is capped
	 * at plus or minus maxVelocity.
	 */
	private static int scrollVelocity;
	private static int scrollAccel;
	private static int maxVelocity;
	/**
	 * Per slot: [0] counts entries past the right end, [1] past the left end. A value of 3 ends
	 * the match.
	 */
	private static int[][] slotScores;
	/**
	 * Slot 1 bank, starting at 100; bonus is the wager, kept between 1 and maxBonus; rounds counts
	 * completed rounds, up to 9.
	 */
	private static int maxBonus;
	private static int bonus;
	private static int rounds;
	/**
	 * Difficulty 0 to 2. It indexes stepDelays, so a higher value makes side 1 decide more often.
	 */
	private static int selection;
	private static int[] stepDelays;
	private static int[] tierThresholds;
	/**
	 * Reel position 0 to 8. Mode 7 loads sprite set menuIndex / 3 with variant menuIndex % 3, so 7
	 * gives set 2, variant 1.
	 */
	private static int menuIndex;
	private static int targetIndex;
	/**
	 * Stage of mode 0: 0 live play, 1 score message before a restart, 2 message after an end is
	 * crossed, 3 a single frame that returns to 0.
	 */
	private static int subMode;
	private static int[] laneX;
	private static int cameraX;
	private static int cameraY;
	/**
	 * Per lane, the y offsets of its pieces relative to laneScroll. The arrays are created only in
	 * resetLanes, so mode 0 code needs resetLanes to have run first.
	 */
	private static int[][] laneOffsets;
	private static int[] laneScroll;
	/**
	 * Owning side of each lane (0 or 1); applyDirection moves only the lanes of the given side.
	 */
	private static int[] laneSide;
	/**
	 * laneFade is the 0 to 4 brightness frame of each lane; laneState drives it: 0 idle, 1 rising
	 * toward 4, 2 falling back to 0.
	 */
	private static int[] laneFade;
	private static int[] laneState;
	/**
	 * Largest absolute laneScroll per lane, chosen so the outermost piece stops at the wall.
	 */
	private static int[] laneLimit;
	/**
	 * Nearest side-0 and side-1 lane ahead of the point in its direction of travel; side 1's
	 * aiming uses rightLane.
	 */
	private static int leftLane;
	private static int rightLane;
	private static int carX;
	private static int carY;
	/**
	 * Displacement per frame in world units, applied as four quarter steps.
	 */
	private static int velX;
	private static int velY;
	private static int turnBoost;
	/**
	 * Piece counts per lane; they have to match the lengths resetLanes gives laneOffsets.
	 */
	private static int[] laneCounts;
	/**
	 * Current scroll speed per side, ramping in steps of 1024 up to plus or minus 5120.
	 */
	private static int[] steerAmount;
	private static int[] tuning;
	/**
	 * Lane and piece of the last contact, or -1 after a quarter step with none; a contact only
	 * deflects when it differs from these, so one touch does not deflect again on the next quarter
	 * steps.
	 */
	private static int lastLane;
	private static int lastSlot;
	/**
	 * stepCounter counts frames until side 1's next decision; lastStep is the direction repeated
	 * in between.
	 */
	private static int stepCounter;
	private static int lastStep;
	private static int[] laneScreenX;
	/**
	 * Absolute value of a frame offset from sprite bank 5, entry 2; it shrinks the height the
	 * camera treats as visible. resetLanes sets it to 16.
	 */
	private static int sideOffset;
	private static boolean transitioning;
	private static boolean transitionReverse;
	/**
	 * Wipe ticks, counting down from 4. prevMode is the canvas state and nextMode the game mode to
	 * apply when the wipe ends; -1 means leave it unchanged.
	 */
	private static int transitionTimer;
	private static byte prevMode;
	private static byte nextMode;
	/**
	 * True only on a frame with a contact; it picks the sprite frame of the point.
	 */
	private static boolean carMoving;
	/**
	 * Number of live particles in the parallel arrays below. The capacity of 100 is enforced by
	 * spawnParticle.
	 */
	private static int particleCount;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleKind;
	private static int[] particleLife;
	private static int[] particleVx;
	private static int[] particleVy;
	/**
	 * Sine of 0 to 90 degrees scaled by 1024; sinDegrees folds the other quadrants onto it.
	 */
	private static final int[] sineTable;
	private static boolean[] slotValid;
	/**
	 * Snapshot per slot taken by saveSlot and written by writeSlot; the single bank, wager and
	 * round fields belong to slot 1 alone.
	 */
	private static int[] savedMode;
	private static int[][] savedLanes;
	private static int[] savedCarX;
	private static int[] savedCarY;
	private static int[] savedVelX;
	private static int[] savedVelY;
	private static int[][] savedScores;
	private static int savedMaxBonus;
	private static int savedBonus;
	private static int savedRounds;
	private static int[] savedSubMode;
	private static int[] savedSelection;
	private static int[] savedMenuIndex;
	/**
	 * Number of fields the last write or read got through; a completed read adds 1000.
	 */
	private static int[] writeCounter;
	private static int[] readCounter;
	
	/**
	 * Keeps no state; every field is static and set up in the static initializer.
	 */
	public GameState(final BP midlet) {
	}
	
	/**
	 * Cue 2 loads one animation into sprite bank 1, cue 7 loads the same pair of files into banks
	 * 2 and 3 with variants 0 and 1, and cue 9 sets targetIndex to -1, so the next loading screen
	 * reloads the sprite set. Other cues do nothing.
	 */
	public static void playCue(final int cue) {
		if (cue == 0) {
			return;
		}
		if (cue == 2) {
			SpriteBank.loadAnimation("st.ani", "st.bgs", 1, 0, false);
			return;
		}
		if (cue == 7) {
			SpriteBank.loadAnimation("z.ani", "z.bgs", 2, 0, false);
			SpriteBank.loadAnimation("z.ani", "z.bgs", 3, 1, false);
			return;
		}
		if (cue != 8 && cue == 9) {
			targetIndex = -1;
		}
	}
	
	/**
	 * Calls prepareText for the 16 text entries 45 to 60 with the width of box 1 and the given
	 * amount.
	 */
	public static void fadeRows(final int amount) {
		final short height = MainCanvas.boxWidth[1];
		for (int row = 0; row < 16; ++row) {
			MainCanvas.prepareText(row + 45, height, amount);
		}
	}
	
	/**
	 * Stacks up to two text entries (index + 45; -1 skips one) inside box 1 and returns the y
	 * below the last one. Example: startY 10, heights 40 and 30, spacing 4 gives y2 = 88 and
	 * totalHeight 84; a box 100 tall centres the stack at y + 8, while a box 60 tall gets a scroll
	 * bar, a clip and a shift by scrollOffset.
	 */
	private static int drawSlotStack(final int ref1, final int ref2, final Graphics g, final int startY) {
		final short x = MainCanvas.boxX[1];
		final short y = MainCanvas.boxY[1];
		final short width = MainCanvas.boxWidth[1];
		final short height = MainCanvas.boxHeight[1];
		final short spacing = MainCanvas.lineSpacing[1];
		int y2 = startY;
		int h1 = 0;
		int h2 = 0;
		if (ref1 != -1) {
			h1 = 0 + MainCanvas.textHeight(ref1 + 45);
			y2 += h1 + spacing;
		}
		if (ref2 != -1) {
			h2 = 0 + MainCanvas.textHeight(ref2 + 45);
			y2 += h2 + spacing;
		}
		final int totalHeight = y2 - spacing;
		// Stored for scrollDown, which can clamp only after a paint has measured the content.
		contentHeight = totalHeight;
		int drawY;
		if (totalHeight <= height) {
			drawY = y + (height - totalHeight) / 2;
		}
		else {
			drawProgressBar(x, y, width, height, contentHeight, scrollOffset, g);
			g.setClip(0, y, 176, height);
			drawY = y + scrollOffset;
		}
		if (ref1 != -1) {
			MainCanvas.drawText(ref1 + 45, 0, drawY, g, 17);
			drawY += h1 + spacing;
		}
		if (ref2 != -1) {
			MainCanvas.drawText(ref2 + 45, 0, drawY, g, 17);
			drawY += h2 + spacing;
		}
		// Restores the full 176 x 208 clip, but only where it was narrowed.
		if (totalHeight > height) {
			g.setClip(0, 0, 176, 208);
		}
		return drawY;
	}
	
	// Translates key codes into action codes (700 confirm, 701/702 scroll, 703/704 previous/next)
	public static void mapPhase(final int phase) {
		// Key codes without a case reach action unchanged; codes 299 and 304 both become the
		// confirm code.
		int id = phase;
		switch (phase) {
			case 300: {
				id = 701;
				break;
			}
			case 301: {
				id = 702;
				break;
			}
			case 302: {
				id = 703;
				break;
			}
			case 303: {
				id = 704;
				break;
			}
			case 299:
			case 304: {
				id = 700;
				break;
			}
			case 305: {
				id = 705;
				break;
			}
			case 308: {
				id = 706;
				break;
			}
			case 309: {
				id = 707;
				break;
			}
		}
		GameState.action = id;
	}
	
	/**
	 * Clears action whatever the phase, which also ends the per-frame repeat of held directions.
	 */
	public static void resetPhase(final int phase) {
		action = 0;
	}
	
	/**
	 * While a wipe runs, mode logic and input are suspended and only the timer moves.
	 */
	public static void update() {
		if (transitioning) {
			// The end is handled before the decrement: from 4, the ticks go 3, 2, 1, 0, and the
			// fifth call applies prevMode and nextMode.
			if (transitionTimer <= 0) {
				transitioning = false;
				if (prevMode != -1 && prevMode != MainCanvas.state) {
					MainCanvas.setState(prevMode);
				}
				// Skipping a mode that is already current keeps setMode(0) from running again at
				// the end of a wipe it started itself, which would zero the scores.
				if (nextMode != -1 && nextMode != mode) {
					setMode(nextMode);
				}
				action = 0;
			}
			if (--transitionTimer < 0) {
				transitionTimer = 0;
			}
			return;
		}
		// Code 705 saves the slot, marks the game as resumable and asks for a reverse wipe to
		// canvas state 2; requestMode only starts that wipe when mode is 0.
		if (GameState.action == 705 && mode != 7) {
			saveSlot();
			MainCanvas.setResumable(true);
			if (mode == 0) {
				MainCanvas.resetKeys();
			}
			requestMode((byte)2, (byte)(-1), true);
			action = 0;
			return;
		}
		stepMode();
	}
	
	/**
	 * Marks the slot as holding a game and opens the mode 6 reel.
	 */
	public static void startSlot(final int slot) {
		slotIndex = slot;
		slotSaved[slotIndex] = true;
		setMode(6);
	}
	
	/**
	 * Resumes a saved slot. resetLanes runs first to create the lane arrays; in mode 0 the random
	 * start velocity it picks is then replaced by the saved one.
	 */
	public static void enterSlot(final int slot) {
		scrollOffset = 0;
		action = 0;
		slotIndex = slot;
		resetLanes();
		mode = savedMode[slotIndex];
		selection = savedSelection[slotIndex];
		menuIndex = savedMenuIndex[slotIndex];
		switch (mode) {
			case 0: {
				subMode = savedSubMode[slotIndex];
				slotScores[slotIndex][0] = savedScores[slotIndex][0];
				slotScores[slotIndex][1] = savedScores[slotIndex][1];
				carX = savedCarX[slotIndex];
				carY = savedCarY[slotIndex];
				velX = savedVelX[slotIndex];
				velY = savedVelY[slotIndex];
				for (int k = 0; k < 8; ++k) {
					laneScroll[k] = savedLanes[slotIndex][k];
				}
				break;
			}
		}
		if (slotIndex == 1) {
			maxBonus = savedMaxBonus;
			bonus = savedBonus;
			rounds = savedRounds;
		}
		action = 0;
		// A single stepMode with action 0 runs the mode's per-frame logic once before the screen
		// is shown.
		stepMode();
		// Mode 0 goes through the loading screen with the saved subMode as pendingParam, so
		// finishMode resumes play without setMode(0) and the restored scores are kept.
		if (mode != 0) {
			requestMode((byte)(-1), (byte)mode, false);
		}
		else {
			queueMode(mode, subMode);
		}
	}
	
	/**
	 * Enters a mode and runs its setup; frameCount, scrollOffset and action are always reset.
	 */
	private static void setMode(final int newMode) {
		mode = newMode;
		frameCount = 0;
		scrollOffset = 0;
		switch (mode) {
			// Resets the slot's score, lays out a restart, shows the score message (subMode 1),
			// runs one step and starts a forward wipe into play.
			case 0: {
				slotScores[slotIndex][0] = 0;
				slotScores[slotIndex][1] = 0;
				resetLanes();
				setUnit(1);
				stepMode();
				requestMode((byte)(-1), (byte)0, false);
				break;
			}
			case 2: {
				maxBonus = 100;
				rounds = 0;
				break;
			}
			case 3: {
				// bonus starts as the whole bank each round, and the slot is saved with that
				// value.
				if (rounds != 0) {
					MainCanvas.resetKeys();
				}
				bonus = maxBonus;
				saveSlot();
				break;
			}
			case 4: {
				MainCanvas.resetKeys();
				particleCount = 0;
				// (44 + random) << 8 puts the launch x between 44 and 131 pixels, in 1/256 units.
				spawnParticle(0, 44 + randomInt(88) << 8, 0, 0);
				saveSlot();
				break;
			}
			case 5: {
				MainCanvas.resetKeys();
				saveSlot();
				break;
			}
			case 6: {
				bounceTimer = 0;
				break;
			}
			case 7: {
				timer = 0;
				MainCanvas.startLoading();
				break;
			}
		}
		action = 0;
	}
	
	/**
	 * Adding scrollStep moves content down; it stops at 0, the top.
	 */
	private static void scrollUp() {
		if ((scrollOffset += scrollStep) >= 0) {
			scrollOffset = 0;
		}
	}
	
	/**
	 * Example: contentHeight 150 and clip 100 let the offset go down to -50.
	 */
	private static void scrollDown() {
		final short clipHeight = MainCanvas.boxHeight[1];
		if ((scrollOffset -= scrollStep) <= -(contentHeight - clipHeight)) {
			scrollOffset = -(contentHeight - clipHeight);
		}
	}
	
	/**
	 * Advances the current mode by one frame, reading action.
	 */
	private static void stepMode() {
		++frameCount;
		switch (mode) {
			case 0: {
				if (transitioning) {
					return;
				}
				carMoving = false;
				switch (subMode) {
					case 0: {
						switch (action) {
							case 701:
							case 702: {
								applyDirection(0, action);
								break;
							}
							default: {
								steerAmount[0] = 0;
								break;
							}
						}
						int dir2 = 0;
						// Side 1 only decides once every stepDelays[selection] frames (10, 6 or 3)
						// and repeats lastStep in between; with velX 0 there is no prediction and
						// it stops.
						if (++stepCounter < stepDelays[selection]) {
							dir2 = lastStep;
						}
						else {
							stepCounter = 0;
							if (velX != 0) {
								// predict where the ball crosses the computer's lane and steer towards it
								final int targetY = carY + (laneX[rightLane] - carX) * velY / velX;
								// 177152 is twice 88576, more than any distance inside the field,
								// so the first piece always becomes the best one.
								int bestDist = 177152;
								int bestIdx = 0;
								for (int count = laneCounts[rightLane], j = 0; j < count; ++j) {
									int sDist = targetY - (laneOffsets[rightLane][j] + laneScroll[rightLane]);
									sDist = (sDist > 0) ? sDist : -sDist;
									if (sDist < bestDist) {
										bestDist = sDist;
										bestIdx = j;
									}
								}
								// A 1 in 6 chance reverses the chosen direction, so side 1
								// sometimes misses.
								final int rnd = randomInt(6);
								// A positive difference means the predicted y lies above the
								// nearest piece; 701 raises laneScroll, so it moves the piece up.
								if (targetY - (laneOffsets[rightLane][bestIdx] + laneScroll[rightLane]) > 0) {
									dir2 = ((rnd == 0) ? 702 : 701);
								}
								else {
									dir2 = ((rnd == 0) ? 701 : 702);
								}
							}
						}
						switch (dir2) {
							case 701:
							case 702: {
								applyDirection(1, dir2);
								break;
							}
							default: {
								steerAmount[1] = 0;
								break;
							}
						}
						lastStep = dir2;
						final int carSpeed = tuning[0];
						if (turnBoost > 0) {
							final int length = approxLength(velX, velY);
							turnBoost = length;
							turnBoost -= carSpeed * 10045 >> 10;
							if (turnBoost <= 2048) {
								turnBoost = 2048;
							}
							velX = velX * turnBoost / length;
							velY = velY * turnBoost / length;
						}
						// The frame's displacement is split into four quarter steps so a piece 10
						// px across is not jumped over; each goes through contact and end checks.
						int dirX = velX >> 2;
						int dirY = velY >> 2;
						int s = 0;
						while (true) {
							if (s >= 4) {
								// pick the nearest lane of each side ahead of the ball
								if (velX > 0) {
									// These defaults apply when no lane of that side lies ahead.
									leftLane = 5;
									for (int i = 0; i < 8; ++i) {
										if (laneSide[i] == 0 && carX < laneX[i]) {
											leftLane = i;
											break;
										}
									}
									rightLane = 7;
									for (int i = 0; i < 8; ++i) {
										if (laneSide[i] == 1 && carX < laneX[i]) {
											rightLane = i;
											break;
										}
									}
								}
								else {
									leftLane = 0;
									for (int i = 7; i >= 0; --i) {
										if (laneSide[i] == 0 && carX > laneX[i]) {
											leftLane = i;
											break;
										}
									}
									rightLane = 2;
									for (int i = 7; i >= 0; --i) {
										if (laneSide[i] == 1 && carX > laneX[i]) {
											rightLane = i;
											break;
										}
									}
								}
								break;
							}
							carX += dirX;
							carY += dirY;
							int laneHit = -1;
							// Only the first lane within 10 px (10240) in x is tested for contact.
							for (int i = 0; i < 8; ++i) {
								int sDist = carX - laneX[i];
								sDist = (sDist > 0) ? sDist : -sDist;
								if (sDist <= 10240) {
									laneHit = i;
									break;
								}
							}
							if (laneHit >= 0) {
								int noGo = -1;
								// Side 0 pieces only push right, so they make contact only when
								// the point is more than 2.5 px to the left of the lane; side 1 is
								// the mirror case.
								if (laneSide[laneHit] == 0) {
									if (carX >= laneX[laneHit] - 2560) {
										noGo = -2;
									}
								}
								else if (carX <= laneX[laneHit] + 2560) {
									noGo = -2;
								}
								if (noGo == -1) {
									int ry = -1;
									final int count = laneCounts[laneHit];
									int dx = carX - laneX[laneHit];
									dx = (dx > 0) ? dx : -dx;
									final int dxSquared = dx * dx;
									for (int j = 0; j < count; ++j) {
										int dy = carY - (laneOffsets[laneHit][j] + laneScroll[laneHit]);
										dy = (dy > 0) ? dy : -dy;
										// Contact means lying within a circle of radius 10240
										// around the piece; 10240 squared is 104857600, which
										// still fits in an int.
										if (dx <= 10240 && dy <= 10240 && dxSquared + dy * dy <= 104857600) {
											ry = j;
											break;
										}
									}
									if (ry >= 0) {
										if (laneHit != lastLane && ry != lastSlot) {
											int bumpX = 0;
											if (laneSide[laneHit] == 0) {
												bumpX = 5120;
											}
											else {
												bumpX = -5120;
											}
											// bumpY is a quarter of the vertical offset, so an
											// off-centre contact adds a sideways angle. Example:
											// 8000 above the piece gives 2000.
											final int bumpY = (carY - (laneOffsets[laneHit][ry] + laneScroll[laneHit])) / 4;
											final int dLen = approxLength(bumpX, bumpY);
											int cLen = approxLength(velX, velY);
											if (dLen > 0) {
												// Moving the same way as the push adds 5 percent.
												// Either way the speed ends up between 5632 and
												// 8448, so a contact never stops or overspeeds the
												// point.
												if ((velX > 0 && bumpX > 0) || (velX < 0 && bumpX < 0)) {
													cLen = cLen * 105 / 100;
													if (cLen > 8448) {
														cLen = 8448;
													}
													if (cLen < 5632) {
														cLen = 5632;
													}
													// Scales the push direction to length cLen. Example:
													// bumpX 5120 and bumpY 0 give dLen 4917, then 5120 *
													// 100 / 4917 = 104 and 104 * 5632 / 100 = 5857.
													velX = bumpX * 100 / dLen * cLen / 100;
													velY = bumpY * 100 / dLen * cLen / 100;
												}
												else {
													if (cLen < 5632) {
														cLen = 5632;
													}
													if (cLen > 8448) {
														cLen = 8448;
													}
													velX = bumpX * 100 / dLen * cLen / 100;
													velY = bumpY * 100 / dLen * cLen / 100;
												}
												dirX = velX >> 2;
												dirY = velY >> 2;
												carMoving = true;
												// Sets the lane's brightness animation going: from 0
												// it starts at 1, rises to 4, then falls back.
												laneState[laneHit] = 1;
												if (laneFade[laneHit] == 0) {
													laneFade[laneHit] = 1;
												}
												lastLane = laneHit;
												lastSlot = ry;
											}
										}
									}
									else {
										lastLane = -1;
										lastSlot = -1;
									}
								}
								else {
									lastLane = -1;
									lastSlot = -1;
								}
							}
							else {
								lastLane = -1;
								lastSlot = -1;
							}
							// At the left end, |carY| between 18432 and 23552 is the post: y
							// velocity is turned back or y is held at 18432. Beyond that the point
							// bounces off the wall at -128512, one radius inside. Inside 18432 it
							// may pass the line.
							if (carX - 5120 < -133632) {
								if (carY > 18432 && carY < 23552) {
									if (velY >= 0) {
										velY = -velY;
									}
									else {
										carY = 18432;
									}
								}
								else if (carY < -18432 && carY > -23552) {
									if (velY <= 0) {
										velY = -velY;
									}
									else {
										carY = -18432;
									}
								}
								else if (carY > 18432 || carY < -18432) {
									carX = -128512;
									velX = -velX;
									dirX = -dirX;
								}
								// The point lies wholly past the left end: it stops, side 1's
								// count rises and advanceStep switches to the message stage; the
								// break skips the rest of the quarter steps.
								if (carX + 5120 < -133632) {
									velX = 0;
									velY = 0;
									turnBoost = 0;
									++slotScores[slotIndex][1];
									advanceStep();
									break;
								}
							}
							else if (carX + 5120 > 133632) {
								if (carY > 18432 && carY < 23552) {
									if (velY >= 0) {
										velY = -velY;
									}
									else {
										carY = 18432;
									}
								}
								else if (carY < -18432 && carY > -23552) {
									if (velY <= 0) {
										velY = -velY;
									}
									else {
										carY = -18432;
									}
								}
								else if (carY > 18432 || carY < -18432) {
									carX = 128512;
									velX = -velX;
									dirX = -dirX;
								}
								if (carX - 5120 > 133632) {
									velX = 0;
									velY = 0;
									turnBoost = 0;
									++slotScores[slotIndex][0];
									advanceStep();
									break;
								}
							}
							// Top and bottom walls at plus or minus 88576 push the point back one
							// radius, 5120, and reverse its y motion.
							if (carY - 5120 < -88576) {
								carY = -83456;
								velY = -velY;
								dirY = -dirY;
							}
							else if (carY + 5120 > 88576) {
								carY = 83456;
								velY = -velY;
								dirY = -dirY;
							}
							++s;
						}
						// Lanes other than leftLane and rightLane are dimmed to fade 4 with state
						// 1. The two active lanes run state 1 up to 4, then state 2 down to 0,
						// then stay idle.
						for (int i = 0; i < 8; ++i) {
							if (i != leftLane && i != rightLane) {
								laneState[i] = 1;
								if (laneFade[i] != 4) {
									++laneFade[i];
								}
							}
							else {
								switch (laneState[i]) {
									case 1: {
										if (laneFade[i] == 4) {
											laneState[i] = 2;
											break;
										}
										++laneFade[i];
										continue;
									}
									case 2: {
										if (laneFade[i] == 0) {
											laneState[i] = 0;
											continue;
										}
										break;
									}
									default: {
										continue;
									}
								}
								--laneFade[i];
							}
						}
						break;
					}
					case 1: {
						switch (action) {
							case 700: {
								advanceStep();
								break;
							}
						}
						break;
					}
					case 2: {
						switch (action) {
							case 700: {
								advanceStep();
								break;
							}
						}
						break;
					}
					case 3: {
						advanceStep();
						break;
					}
				}
				// Follows the point, keeping the 176 px view within x -221 to 221. Example: carX
				// 200000 gives -88 + 195 = 107, clamped to 45.
				cameraX = -88 + (1 * carX >> 10);
				if (cameraX < -221) {
					cameraX = -221;
				}
				else if (cameraX + 176 > 221) {
					cameraX = 45;
				}
				if (SpriteBank.animFrames[5] != null && SpriteBank.animFrames[5][2] != null) {
					final short index = SpriteBank.animFrames[5][2][0];
					sideOffset = SpriteBank.frameOffsets[5][index];
				}
				sideOffset = (sideOffset > 0) ? sideOffset : -sideOffset;
				// sideOffset is removed from the 208 px visible height. With sideOffset 16 the
				// camera y stays between -121 and -71.
				if (121 > 104 - sideOffset / 2) {
					cameraY = -(208 - sideOffset) / 2 - (1 * carY >> 10);
					if (cameraY < -121) {
						cameraY = -121;
						return;
					}
					if (cameraY + 208 - sideOffset > 121) {
						cameraY = -87 + sideOffset;
						return;
					}
				}
				else {
					cameraY = -(208 - sideOffset) / 2;
				}
				return;
			}
			case 1: {
				switch (action) {
					case 700: {
						finishMode();
						return;
					}
					case 701: {
						scrollUp();
						return;
					}
					case 702: {
						scrollDown();
						return;
					}
					case 703: {
						if (--selection < 0) {
							selection = 2;
						}
						action = 0;
						return;
					}
					case 704: {
						if (++selection >= 3) {
							selection = 0;
						}
						action = 0;
						return;
					}
				}
				return;
			}
			case 2: {
				switch (action) {
					case 700: {
						finishMode();
						return;
					}
					case 701: {
						scrollUp();
						return;
					}
					case 702: {
						scrollDown();
						return;
					}
				}
				return;
			}
			case 3: {
				switch (action) {
					case 700: {
						finishMode();
						return;
					}
					case 701: {
						scrollUp();
						return;
					}
					case 702: {
						scrollDown();
						return;
					}
					case 703: {
						// Holding a direction lowers or raises scrollVelocity by 1 per frame.
						// Velocity 1 changes the wager by 1, 2 to 7 change nothing, and 8 or more
						// add velocity / 2, so at 10 the wager moves 5 per frame. The result is
						// clamped to between 1 and maxBonus.
						if ((scrollVelocity -= scrollAccel) > 0) {
							scrollVelocity = 0;
						}
						if (scrollVelocity < -maxVelocity) {
							scrollVelocity = -maxVelocity;
						}
						if (scrollVelocity == -1) {
							--bonus;
						}
						else if (scrollVelocity <= -8) {
							bonus += scrollVelocity / 2;
						}
						if (bonus < 1) {
							bonus = 1;
							return;
						}
						break;
					}
					case 704: {
						if ((scrollVelocity += scrollAccel) < 0) {
							scrollVelocity = 0;
						}
						if (scrollVelocity > maxVelocity) {
							scrollVelocity = maxVelocity;
						}
						if (scrollVelocity == 1) {
							++bonus;
						}
						else if (scrollVelocity >= 8) {
							bonus += scrollVelocity / 2;
						}
						if (bonus > maxBonus) {
							bonus = maxBonus;
							return;
						}
						break;
					}
					default: {
						scrollVelocity = 0;
						return;
					}
				}
				return;
			}
			case 4: {
				// Every 13 frames a new kind 0 particle starts at the bottom.
				if (frameCount % 13 == 0) {
					spawnParticle(0, 44 + randomInt(88) << 8, 0, 0);
				}
				for (int s = 0; s < particleCount; ++s) {
					if (particleKind[s] == 1) {
						// Each kind 1 particle leaves a kind 2 particle behind it every frame;
						// kind 2 ignores the gravity below.
						spawnParticle(2, particleX[s], particleY[s], s);
					}
					particleX[s] += particleVx[s];
					particleY[s] += particleVy[s];
					if (particleKind[s] != 2) {
						particleVy[s] -= 256;
					}
					--particleLife[s];
					// 45056 is 176 pixels in 1/256 units. A kind 0 particle that expires or leaves
					// the screen breaks into 15 kind 1 particles.
					if (particleLife[s] <= 0 || particleY[s] < 0 || particleX[s] < 0 || particleX[s] > 45056) {
						if (particleKind[s] == 0) {
							for (int i = 0; i < 5 * 3; ++i) {
								spawnParticle(1, particleX[s], particleY[s], i);
							}
						}
						// Removal copies the last particle into slot s and steps s back so that
						// particle is processed too; particles added during the loop are also
						// processed in the same frame.
						if (particleCount > 1) {
							particleKind[s] = particleKind[particleCount - 1];
							particleX[s] = particleX[particleCount - 1];
							particleY[s] = particleY[particleCount - 1];
							particleVx[s] = particleVx[particleCount - 1];
							particleVy[s] = particleVy[particleCount - 1];
							particleLife[s] = particleLife[particleCount - 1];
							--s;
						}
						--GameState.particleCount;
					}
				}
				switch (action) {
					case 700: {
						finishMode();
						break;
					}
				}
				return;
			}
			case 5: {
				switch (action) {
					case 700: {
						finishMode();
						return;
					}
					case 701: {
						scrollUp();
						return;
					}
					case 702: {
						scrollDown();
						return;
					}
				}
				return;
			}
			case 6: {
				// While the slide runs, input is thrown away.
				if (bounceTimer < 0) {
					++bounceTimer;
				}
				else if (bounceTimer > 0) {
					--bounceTimer;
				}
				if (bounceTimer != 0) {
					action = 0;
					return;
				}
				switch (action) {
					case 700: {
						finishMode();
						return;
					}
					case 703: {
						// Moves wrap around the nine reel entries; the timer sign sets the slide
						// direction.
						if (--menuIndex < 0) {
							menuIndex = 8;
						}
						bounceTimer = -5;
						action = 0;
						return;
					}
					case 704: {
						if (++menuIndex >= 9) {
							menuIndex = 0;
						}
						bounceTimer = 5;
						action = 0;
						return;
					}
				}
				return;
			}
			case 7: {
				// The sprite set is loaded at tick 3, and tick 6 leaves for the pending mode.
				if (++timer >= 6) {
					finishMode();
					return;
				}
				if (timer == 3 && menuIndex != targetIndex) {
					final int spd = menuIndex / 3;
					final int dir1 = menuIndex % 3;
					SpriteBank.loadAnimation(new StringBuffer().append("st").append(spd).append(".ani").toString(), new StringBuffer().append("st").append(spd).append(".bgs").toString(), 5, dir1, false);
				}
				break;
			}
		}
	}
	
	/**
	 * Leaves the current mode with the mode-specific result.
	 */
	private static void finishMode() {
		switch (mode) {
			case 0: {
				switch (slotIndex) {
					case 0: {
						slotSaved[slotIndex] = false;
						saveSlot();
						MainCanvas.endGame();
						MainCanvas.resetKeys();
						requestMode((byte)2, (byte)(-1), true);
						break;
					}
					case 1: {
						// Slot 1: the wager is added if side 0 scored more, otherwise subtracted.
						// Example: bank 100, wager 40, loss gives 60 and round 3 again. A bank of
						// 0 or less gives mode 5, and the ninth win gives mode 4.
						maxBonus += ((slotScores[slotIndex][0] > slotScores[slotIndex][1]) ? bonus : (-bonus));
						if (maxBonus <= 0) {
							requestMode((byte)(-1), (byte)5, true);
						}
						else if (++rounds >= 9) {
							requestMode((byte)(-1), (byte)4, true);
						}
						else {
							requestMode((byte)(-1), (byte)3, true);
						}
						break;
					}
				}
				action = 0;
				return;
			}
			case 1: {
				queueMode(0, -1);
				return;
			}
			case 2: {
				setMode(3);
				return;
			}
			case 3: {
				// The wager sets difficulty: below 200 gives 0, below 1000 gives 1, anything
				// higher gives 2.
				if (bonus < tierThresholds[0]) {
					selection = 0;
				}
				else if (bonus < tierThresholds[1]) {
					selection = 1;
				}
				else {
					selection = 2;
				}
				queueMode(0, -1);
				return;
			}
			case 4: {
				slotSaved[slotIndex] = false;
				saveSlot();
				MainCanvas.submitScore(maxBonus);
				return;
			}
			case 5: {
				slotSaved[slotIndex] = false;
				saveSlot();
				MainCanvas.endGame();
				return;
			}
			case 6: {
				switch (slotIndex) {
					case 0: {
						setMode(1);
						return;
					}
					case 1: {
						setMode(2);
						break;
					}
				}
				return;
			}
			case 7: {
				action = 0;
				// pendingParam -1 enters the mode fresh; otherwise mode and subMode are set
				// directly and only the wipe is started, so saved state is kept.
				if (pendingParam == -1) {
					setMode(pendingMode);
				}
				else {
					mode = pendingMode;
					subMode = pendingParam;
					requestMode((byte)(-1), (byte)pendingMode, false);
				}
				MainCanvas.resetKeys();
				break;
			}
		}
	}
	
	/**
	 * Draws one frame for the current mode.
	 */
	public static void paint(final Graphics g) {
		if (transitioning) {
			drawScene(g);
			int trans;
			if (!transitionReverse) {
				trans = 4 - transitionTimer;
			}
			else {
				trans = transitionTimer;
			}
			// Scales 0 to 4 ticks to 0 to 104 px. A forward wipe opens from the middle: with timer
			// 2, bars 52 px high cover the top and bottom. A reverse wipe closes the same way.
			trans = trans * 104 / 4;
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 176, 104 - trans);
			g.fillRect(0, trans + 104, 176, 104 - trans + 1);
			return;
		}
		if (mode != 0 && mode != 7) {
			MainCanvas.drawBackground(false, g);
			if (mode != 6) {
				MainCanvas.drawRightSoftKey(0, 4, g);
			}
		}
		switch (mode) {
			case 0: {
				drawScene(g);
				return;
			}
			case 1: {
				// The difficulty screen stacks entry 45 with the entry for the selection under a
				// header frame, and puts arrows either side of the selection's line.
				final int endY = drawSlotStack(0, 1 + selection, g, SpriteBank.frameHeights[1][SpriteBank.animFrames[1][6][0]]);
				final int off = 2 + MainCanvas.textHeight(46 + selection) / 2;
				final short cx = MainCanvas.boxX[1];
				final int anchorY = endY - off;
				SpriteBank.drawImage(0, MainCanvas.arrowFrames[0], cx, anchorY, 6, g);
				SpriteBank.drawImage(0, MainCanvas.arrowFrames[1], cx + MainCanvas.boxWidth[1], anchorY, 10, g);
				SpriteBank.drawFrame(1, 6, 0, 88, endY, 0, g);
				return;
			}
			case 2: {
				drawSlotStack(7, -1, g, 0);
				return;
			}
			case 3: {
				final short cx2 = MainCanvas.boxX[1];
				final short top = MainCanvas.boxY[1];
				final short w = MainCanvas.boxWidth[1];
				final short h = MainCanvas.boxHeight[1];
				final short gap = MainCanvas.lineSpacing[1];
				final short symbolH = SpriteBank.frameHeights[1][SpriteBank.animFrames[1][6][0]];
				final byte lineH = MainCanvas.fontHeights[0];
				final int betBlockH = 0 + MainCanvas.textHeight(50) + gap;
				final int tierBlockH = 0 + MainCanvas.textHeight(51) + gap;
				final int totalH = symbolH + betBlockH + tierBlockH + (lineH * 5 + gap * 4);
				contentHeight = totalH;
				int drawY;
				if (totalH <= h) {
					drawY = top + (h - totalH) / 2;
				}
				else {
					drawProgressBar(cx2, top, w, h, contentHeight, scrollOffset, g);
					g.setClip(0, top, 176, h);
					drawY = top + scrollOffset;
				}
				// Rounds are shown from 1, as round/9; arrows are hidden at the wager limits.
				MainCanvas.drawTextBox(55, new StringBuffer().append(" ").append(rounds + 1).append("/").append(9).toString(), -1, 0, 0, drawY, cx2, top, w, h, g, 17);
				drawY += 2 * (lineH + gap);
				MainCanvas.drawText(50, 0, drawY, g, 17);
				drawY += betBlockH;
				if (bonus != 1) {
					SpriteBank.drawImage(0, MainCanvas.arrowFrames[0], cx2, drawY + lineH / 2 - 1, 6, g);
				}
				if (bonus != maxBonus) {
					SpriteBank.drawImage(0, MainCanvas.arrowFrames[1], cx2 + w, drawY + lineH / 2 - 1, 10, g);
				}
				MainCanvas.drawTextBox(-1, new StringBuffer().append("").append(bonus).append("/").append(maxBonus).toString(), -1, 0, 0, drawY, cx2, top, w, h, g, 17);
				drawY += 2 * (lineH + gap);
				MainCanvas.drawText(51, 0, drawY, g, 17);
				drawY += tierBlockH;
				int idx = 0;
				if (bonus < tierThresholds[0]) {
					idx = 0;
				}
				else if (bonus < tierThresholds[1]) {
					idx = 1;
				}
				else {
					idx = 2;
				}
				MainCanvas.drawText(idx + 46, 0, drawY, g, 17);
				SpriteBank.drawFrame(1, 6, 0, 88, drawY + (lineH + gap), 0, g);
				if (contentHeight > h) {
					g.setClip(0, 0, 176, 208);
				}
				return;
			}
			case 4: {
				drawParticles(g);
				final short cx2 = MainCanvas.boxX[1];
				final short y2 = MainCanvas.boxY[1];
				final short w = MainCanvas.boxWidth[1];
				final short h = MainCanvas.boxHeight[1];
				final short gap = MainCanvas.lineSpacing[1];
				final byte lineH = MainCanvas.fontHeights[0];
				final int cursor = 0 + MainCanvas.textHeight(53) + gap;
				final int currentY = y2 + (h - (cursor + lineH)) / 2;
				MainCanvas.drawHeading(53, 0, currentY, g, 17);
				MainCanvas.drawHeadingBox(-1, new StringBuffer().append("").append(maxBonus).append(" ").toString(), 60, 0, 0, currentY + cursor, cx2, y2, w, h, g, 17);
				return;
			}
			case 5: {
				drawSlotStack(9, -1, g, 0);
				return;
			}
			case 6: {
				drawReel(g);
				return;
			}
			case 7: {
				MainCanvas.drawBackground(false, g);
				MainCanvas.drawLoadingBar(timer, 6, 9, 156, 158, 10, g);
				break;
			}
		}
	}
	
	/**
	 * Sets up a restart: the point at the centre with one of six random velocities, lanes 3 and 4
	 * active, and fresh piece layouts.
	 */
	private static void resetLanes() {
		// Lanes 0, 1, 3 and 5 belong to side 0; lanes 2, 4, 6 and 7 belong to side 1, so the two
		// sides interleave.
		laneSide[5] = (laneSide[3] = (laneSide[1] = (laneSide[0] = 0)));
		laneSide[7] = (laneSide[6] = (laneSide[4] = (laneSide[2] = 1)));
		cameraX = -88;
		cameraY = -104;
		carX = 0;
		carY = 0;
		switch (randomInt(6)) {
			case 0: {
				velX = 2048;
				velY = 1024;
				break;
			}
			case 1: {
				velX = 2048;
				velY = -1024;
				break;
			}
			case 2: {
				velX = 2048;
				velY = 0;
				break;
			}
			case 3: {
				velX = -2048;
				velY = 1024;
				break;
			}
			case 4: {
				velX = -2048;
				velY = -1024;
				break;
			}
			case 5: {
				velX = -2048;
				velY = 0;
				break;
			}
		}
		leftLane = 3;
		rightLane = 4;
		laneOffsets[0] = new int[1];
		laneOffsets[7] = new int[1];
		laneOffsets[0][0] = 0;
		laneOffsets[7][0] = 0;
		laneLimit[7] = 44288;
		laneLimit[0] = 44288;
		laneOffsets[1] = new int[3];
		laneOffsets[6] = new int[3];
		for (int i = 0; i < 3; ++i) {
			// Three pieces per lane at -44288, 0 and 44288.
			laneOffsets[1][i] = laneOffsets[6][i] = (i - 1) * 44288;
		}
		// The limit keeps the outer piece 10240 inside the wall: 88576 - 44288 - 10240 = 34048.
		laneLimit[1] = laneLimit[6] = 88576 - laneOffsets[1][2] - 10240;
		laneOffsets[2] = new int[3];
		laneOffsets[5] = new int[3];
		for (int i = 0; i < 3; ++i) {
			laneOffsets[2][i] = laneOffsets[5][i] = (i - 1) * 44288;
		}
		laneLimit[2] = laneLimit[5] = 88576 - laneOffsets[2][2] - 10240;
		laneOffsets[3] = new int[4];
		laneOffsets[4] = new int[4];
		for (int i = 0; i < 4; ++i) {
			// Four pieces at -59788, -19929, 19930 and 59789, giving a limit of 88576 - 59789 -
			// 10240 = 18547.
			laneOffsets[3][i] = laneOffsets[4][i] = i * 39859 - 59788;
		}
		laneLimit[3] = laneLimit[4] = 88576 - laneOffsets[3][3] - 10240;
		for (int i = 0; i < 8; ++i) {
			laneScroll[i] = 0;
		}
		for (int i = 0; i < 8; ++i) {
			if (i != leftLane && i != rightLane) {
				laneFade[i] = 4;
				laneState[i] = 1;
			}
			else {
				laneFade[i] = 0;
				laneState[i] = 0;
			}
		}
		sideOffset = 16;
	}
	
	/**
	 * Scrolls every lane of a side. Holding a direction ramps the speed 1024, 2048 and so on up to
	 * 5120; a reversal first sets it to 0, and each lane is clamped to plus or minus laneLimit.
	 */
	private static void applyDirection(final int side, final int dir) {
		switch (dir) {
			case 701: {
				if (steerAmount[side] < 0) {
					steerAmount[side] = 0;
				}
				else {
					steerAmount[side] += 1024;
					if (steerAmount[side] > 5120) {
						steerAmount[side] = 5120;
					}
				}
				for (int i = 0; i < 8; ++i) {
					if (laneSide[i] == side) {
						laneScroll[i] += steerAmount[side];
						if (laneScroll[i] > laneLimit[i]) {
							laneScroll[i] = laneLimit[i];
						}
					}
				}
				break;
			}
			case 702: {
				if (steerAmount[side] > 0) {
					steerAmount[side] = 0;
				}
				else {
					steerAmount[side] -= 1024;
					if (steerAmount[side] < -5120) {
						steerAmount[side] = -5120;
					}
				}
				for (int i = 0; i < 8; ++i) {
					if (laneSide[i] == side) {
						laneScroll[i] += steerAmount[side];
						if (laneScroll[i] < -laneLimit[i]) {
							laneScroll[i] = -laneLimit[i];
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Starts a four-tick wipe, but only when the target is mode 0 or the current mode is 0;
	 * otherwise it does nothing.
	 */
	public static void requestMode(final byte nextPending, final byte nextTarget, final boolean reverse) {
		if (nextTarget == 0 || mode == 0) {
			MainCanvas.setState((byte)3);
			transitioning = true;
			transitionReverse = reverse;
			transitionTimer = 4;
			prevMode = nextPending;
			nextMode = nextTarget;
		}
	}
	
	/**
	 * Routes to the target through the mode 7 loading screen, so sprites are loaded first.
	 */
	private static void queueMode(final int newMode, final int newSub) {
		pendingMode = newMode;
		pendingParam = newSub;
		setMode(7);
	}
	
	/**
	 * Changes the play stage; stage 1 also lays out a restart. The slot is saved at each stage
	 * change.
	 */
	private static void setUnit(final int unit) {
		subMode = unit;
		switch (unit) {
			case 1: {
				resetLanes();
				break;
			}
		}
		saveSlot();
		action = 0;
	}
	
	/**
	 * Stage order: 0 goes to 2, 2 to 1, and 1 to 3 then 0, unless a side has reached 3, in which
	 * case the match ends through finishMode.
	 */
	private static void advanceStep() {
		switch (subMode) {
			case 0: {
				setUnit(2);
				break;
			}
			case 1: {
				if (slotScores[slotIndex][0] != 3 && slotScores[slotIndex][1] != 3) {
					setUnit(3);
					break;
				}
				finishMode();
				break;
			}
			case 2: {
				setUnit(1);
				break;
			}
			case 3: {
				setUnit(0);
				break;
			}
		}
		action = 0;
	}
	
	/**
	 * Draws the field, the lanes, the point, the lane pieces, the end stops of each lane and the
	 * bottom score strip, then the message for the stage.
	 */
	private static void drawScene(final Graphics g) {
		final int minX = -130 - cameraX;
		final int minY = -86 - cameraY;
		final int camX = -cameraX;
		final int camY = -cameraY;
		SpriteBank.drawFrame(5, 5, 0, camX, camY, 2, g);
		SpriteBank.drawFrame(5, 5, 1, camX, camY, 2, g);
		SpriteBank.drawFrame(5, 5, 2, camX, camY, 2, g);
		SpriteBank.drawFrame(5, 5, 3, camX, camY, 2, g);
		for (int i = 0; i < 8; ++i) {
			final int laneX = laneScreenX[i] - cameraX;
			// Each lane's top or bottom fitting sits at pixel y 86 on side 0's lanes and -86 on
			// side 1's.
			final int laneY = -cameraY + ((laneSide[i] == 0) ? 86 : -86);
			// Lanes more than 32 px outside the 176 px screen are skipped.
			if (laneX + 32 >= 0 && laneX - 32 <= 176) {
				SpriteBank.drawFrame(1, 1, (laneSide[i] == 0) ? 2 : 1, laneX, laneY, 2, g);
			}
		}
		SpriteBank.drawFrame(5, 0, 0, camX, camY, 2, g);
		g.setColor(312324);
		g.fillRect(camX - 130, camY - 86, 261, 173);
		g.fillRect(camX - 130 - 12, camY - 23, 12, 46);
		g.fillRect(camX + 130, camY - 23, 12, 46);
		SpriteBank.drawFrame(5, 1, 0, camX, camY, 2, g);
		final int spriteX = (1 * carX >> 10) - cameraX;
		final int spriteY = -(1 * carY >> 10) - cameraY;
		g.setClip(minX - 10, minY, 281, 173);
		g.setClip(0, 0, 176, 208);
		SpriteBank.drawFrame(1, 2, carMoving ? 1 : 0, spriteX, spriteY, 2, g);
		SpriteBank.drawFrame(5, 1, 1, camX, camY, 2, g);
		g.setClip(minX, minY, 261, 173);
		g.setColor(255);
		g.setClip(0, 0, 176, 208);
		g.setColor(255);
		for (int j = 0; j < 8; ++j) {
			final int laneX2 = laneScreenX[j] - cameraX;
			if (laneX2 + 32 >= 0 && laneX2 - 32 <= 176) {
				SpriteBank.drawFrame(1, 1, 0, laneX2, camY, 2, g);
			}
		}
		for (int j = 0; j < 8; ++j) {
			final int laneCount = laneCounts[j];
			final int laneX3 = laneScreenX[j] - cameraX;
			if (laneX3 + 32 >= 0 && laneX3 - 32 <= 176) {
				for (int i = 0; i < laneCount; ++i) {
					// World y up becomes screen y down through negation.
					final int rodY = -(1 * (laneOffsets[j][i] + laneScroll[j]) >> 10) - cameraY;
					SpriteBank.drawFrame(2 + laneSide[j], 2 * laneFade[j] + laneSide[j], 0, laneX3, rodY, 2, g);
				}
			}
		}
		for (int j = 0; j < 8; ++j) {
			final int laneX4 = laneScreenX[j] - cameraX;
			if (laneX4 + 32 >= 0 && laneX4 - 32 <= 176) {
				// The end stops move with the lane and reach plus or minus 88576 exactly when
				// laneScroll is at its limit.
				SpriteBank.drawFrame(1, 3, 0, laneX4, -(1 * (laneScroll[j] + 88576 - laneLimit[j]) >> 10) - cameraY, 2, g);
				SpriteBank.drawFrame(1, 3, 0, laneX4, -(1 * (laneScroll[j] - 88576 + laneLimit[j]) >> 10) - cameraY, 2, g);
			}
		}
		final short iconIdx = SpriteBank.animFrames[5][2][0];
		final short iconW = SpriteBank.frameWidths[5][iconIdx];
		for (int groundCols = 1 + 176 / iconW, i = 0; i < groundCols; ++i) {
			SpriteBank.drawFrame(5, 2, 0, i * iconW, 208, 0, g);
		}
		SpriteBank.drawFrame(5, 2, 1, 0, 208, 0, g);
		SpriteBank.drawFrame(5, 2, 2, 88, 208, 0, g);
		SpriteBank.drawFrame(5, 2, 3, 176, 208, 0, g);
		switch (subMode) {
			case 1: {
				SpriteBank.drawFrame(5, 3, 0, 0, 208, 0, g);
				break;
			}
			case 2: {
				SpriteBank.drawFrame(5, 3, 0, 0, 208, 0, g);
				break;
			}
		}
		SpriteBank.drawFrame(5, 4, 0, 176, 208, 0, g);
		SpriteBank.drawFrame(1, 4, slotScores[slotIndex][0], 88, 208, 0, g);
		SpriteBank.drawFrame(1, 5, slotScores[slotIndex][1], 88, 208, 0, g);
		switch (subMode) {
			case 0: {
				return;
			}
			case 1: {
				if (slotScores[slotIndex][0] == 3 || slotScores[slotIndex][1] == 3) {
					drawMessage(12, g);
					break;
				}
				if (slotScores[slotIndex][0] != 0 || slotScores[slotIndex][1] != 0) {
					drawMessage(-1, g);
					return;
				}
				drawMessage(11, g);
				break;
			}
			case 2: {
				// The message frame depends on which end the point stopped at.
				final int frame = (carX < 0) ? 2 : 1;
				final int msgH = MainCanvas.textHeight(59);
				final int msgY = MainCanvas.boxY[1] + (MainCanvas.boxHeight[1] - msgH - SpriteBank.frameHeights[1][SpriteBank.animFrames[1][6][frame]]) / 2;
				MainCanvas.drawText(59, 0, msgY, g, 17);
				SpriteBank.drawFrame(1, 6, frame, 88, msgY + msgH, 0, g);
				break;
			}
		}
	}
	
	/**
	 * Centres an optional header (index + 45), entry 58, the score as "a-b" and a frame in box 1.
	 */
	private static void drawMessage(final int headerRef, final Graphics g) {
		final short x = MainCanvas.boxX[1];
		final short y = MainCanvas.boxY[1];
		final short w = MainCanvas.boxWidth[1];
		final short h = MainCanvas.boxHeight[1];
		final short gap = MainCanvas.lineSpacing[1];
		final short symbolH = SpriteBank.frameHeights[1][SpriteBank.animFrames[1][6][0]];
		final byte lineH = MainCanvas.fontHeights[0];
		int totalH = symbolH;
		int headerH = 0;
		if (headerRef != -1) {
			headerH = 0 + MainCanvas.textHeight(headerRef + 45) + (gap + lineH);
			totalH += headerH;
		}
		final int boardH = 0 + MainCanvas.textHeight(58) + gap;
		int currentY = y + (h - (totalH + boardH + lineH)) / 2;
		if (headerRef != -1) {
			MainCanvas.drawText(headerRef + 45, 0, currentY, g, 17);
			currentY += headerH;
		}
		MainCanvas.drawText(58, 0, currentY, g, 17);
		currentY += boardH;
		MainCanvas.drawTextBox(-1, new StringBuffer().append(" ").append(slotScores[slotIndex][0]).append("-").append(slotScores[slotIndex][1]).toString(), -1, 0, 0, currentY, x, y, w, h, g, 17);
		SpriteBank.drawFrame(1, 6, 0, 88, currentY + (lineH + gap), 0, g);
	}
	
	/**
	 * Draws a 5 px scroll track right of the box with a 3 px thumb. Example: h 100, content 200
	 * and offset -50 give a thumb 50 high, starting 26 px below the top.
	 */
	private static void drawProgressBar(final int x, final int y, final int w, final int h, final int contentHeight, final int offset, final Graphics g) {
		final int thickness = Math.max(1, 3);
		final int trackWidth = Math.max(thickness + 2, thickness + 2);
		final int railX = x + w + 2;
		g.setColor(255, 255, 255);
		g.fillRect(railX, y, trackWidth, h);
		g.setColor(68, 70, 252);
		g.drawRect(railX - 1, y - 1, trackWidth + 1, h + 1);
		g.setColor(68, 70, 252);
		final int thumbHeight = h * h / contentHeight;
		g.fillRect(railX - thickness + (trackWidth + thickness) / 2, y + 1 - offset * h / contentHeight, thickness, thumbHeight - 1);
	}
	
	/**
	 * Draws the mode 6 reel: the image for each position (15 + index), framing with the centre one
	 * highlighted, and the soft keys.
	 */
	private static void drawReel(final Graphics g) {
		final short x = MainCanvas.boxX[1];
		final short y = MainCanvas.boxY[1];
		final short w = MainCanvas.boxWidth[1];
		final short h = MainCanvas.boxHeight[1];
		final short symbolH = SpriteBank.imageHeights[0][15];
		final int blockH = MainCanvas.textHeight(49) + 2 * MainCanvas.fontHeights[0];
		final int startY = y + (h - (symbolH + blockH)) / 2;
		MainCanvas.drawTextClipped(49, 0, startY, x, y, w, h, g, 17);
		final int reelY = startY + blockH;
		final short symbolW = SpriteBank.imageWidths[0][15];
		final int packedStep = symbolW + symbolW / 2;
		// Enough images on each side to fill 176 px. Example: image width 30 gives step 45 and 1 +
		// (1 + 3) / 2 = 3 per side.
		final int countSide = 1 + (1 + 176 / packedStep) / 2;
		final short activeH = SpriteBank.imageHeights[0][15 + menuIndex];
		for (int offset = -countSide; offset <= countSide; ++offset) {
			int symbolIdx = menuIndex + offset;
			if (symbolIdx >= 9) {
				symbolIdx -= 9;
			}
			else if (symbolIdx < 0) {
				symbolIdx += 9;
			}
			int shiftX = offset * packedStep;
			if (bounceTimer != 0) {
				// At bounceTimer plus or minus 5 the reel is drawn one step shifted, so the old
				// selection starts centred and slides out over five frames.
				shiftX += bounceTimer * packedStep / 5;
			}
			SpriteBank.drawImage(0, symbolIdx + 15, shiftX + 88, reelY, 17, g);
			if (bounceTimer != 0 || offset != 0) {
				g.setColor(168, 170, 255);
			}
			else {
				g.setColor(68, 70, 252);
			}
			g.drawRect(88 - symbolW / 2 - 5 + shiftX, reelY - 5, symbolW + 5 * 2 - 1, activeH + 5 * 2 - 1);
			if (bounceTimer == 0 && offset == 0) {
				g.drawRect(88 - symbolW / 2 - 5 + shiftX - 1, reelY - 5 - 1, symbolW + 5 * 2 + 1, activeH + 5 * 2 + 1);
			}
		}
		if (bounceTimer == 0) {
			MainCanvas.drawLeftSoftKey(0, 1, g);
			MainCanvas.drawRightSoftKey(0, 4, g);
			return;
		}
		MainCanvas.drawRightSoftKey(-1, 4, g);
	}
	
	/**
	 * Adds a particle unless 100 are already live. Kind 0 rises at 4096 to 8191 for 8 frames, kind
	 * 1 flies out at angle param times 24 plus up to 23 degrees for 10 frames, and kind 2 drifts
	 * left for 5 frames.
	 */
	private static void spawnParticle(final int kind, final int x, final int y, final int param) {
		if (particleCount >= 100) {
			return;
		}
		particleKind[particleCount] = kind;
		particleX[particleCount] = x;
		particleY[particleCount] = y;
		switch (kind) {
			case 0: {
				particleVx[particleCount] = 0;
				particleVy[particleCount] = 1024 * 4 + randomInt(1024 * 4);
				particleLife[particleCount] = 8;
				break;
			}
			case 1: {
				final int angle = param * 360 / 15 + randomInt(24);
				final int speed = 1024 + randomInt(1024);
				// sin(angle - 90) equals -cos(angle), so this is a polar-to-vector conversion with
				// speed 1024 to 2047.
				particleVx[particleCount] = sinDegrees(angle - 90) * speed >> 10;
				particleVy[particleCount] = sinDegrees(angle) * speed >> 10;
				particleLife[particleCount] = 10;
				break;
			}
			case 2: {
				particleVx[particleCount] = -256;
				particleVy[particleCount] = 0;
				particleLife[particleCount] = 5;
				break;
			}
		}
		++particleCount;
	}
	
	private static void drawParticles(final Graphics g) {
		for (int i = 0; i < particleCount; ++i) {
			final int px = particleX[i] >> 8;
			// Particle y counts up from the screen bottom at 208.
			final int py = 208 - (particleY[i] >> 8);
			SpriteBank.drawFrame(1, 7, particleKind[i], px, py, 0, g);
		}
	}
	
	/**
	 * Returns 0 to bound - 1: the remainder's magnitude is below bound and abs removes its sign,
	 * so -13 % 6 = -1 gives 1.
	 */
	private static int randomInt(final int bound) {
		return Math.abs(rng.nextInt() % bound);
	}
	
	/**
	 * Only one wrap is applied, so inputs must lie from -360 to 719. Example: 210 gives
	 * -sineTable[30] = -512.
	 */
	public static final int sinDegrees(int angle) {
		if (angle < 0) {
			angle += 360;
		}
		else if (angle >= 360) {
			angle -= 360;
		}
		if (angle < 90) {
			return GameState.sineTable[angle];
		}
		if (angle < 180) {
			return GameState.sineTable[180 - angle];
		}
		if (angle < 270) {
			return -GameState.sineTable[angle - 180];
		}
		return -GameState.sineTable[360 - angle];
	}
	
	/**
	 * Estimates the length of (x, y) as about 0.96 times the larger part plus 0.40 times the
	 * smaller. Example: (3072, 4096) gives 5156, against an exact 5120.
	 */
	private static final int approxLength(int x, int y) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		int lenX, lenY;
		if (x - y > 0) {
			lenX = x * 1967;
			lenY = y * 815;
		}
		else {
			lenX = y * 1967;
			lenY = x * 815;
		}
		return lenX + lenY >> 11;
	}
	
	/**
	 * Copies the live fields into the slot's snapshot, saves the options, then stores the snapshot
	 * as the only record in the slot's store.
	 */
	public static void saveSlot() {
		GameState.slotValid[slotIndex] = GameState.slotSaved[slotIndex];
		GameState.savedMode[slotIndex] = (byte)mode;
		GameState.savedSelection[slotIndex] = selection;
		GameState.savedMenuIndex[slotIndex] = menuIndex;
		switch (mode) {
			case 0: {
				GameState.savedSubMode[slotIndex] = subMode;
				GameState.savedScores[slotIndex][0] = slotScores[slotIndex][0];
				GameState.savedScores[slotIndex][1] = slotScores[slotIndex][1];
				GameState.savedCarX[slotIndex] = carX;
				GameState.savedCarY[slotIndex] = carY;
				GameState.savedVelX[slotIndex] = velX;
				GameState.savedVelY[slotIndex] = velY;
				for (int i = 0; i < 8; ++i) {
					GameState.savedLanes[slotIndex][i] = laneScroll[i];
				}
				break;
			}
		}
		if (slotIndex == 1) {
			GameState.savedMaxBonus = maxBonus;
			GameState.savedBonus = bonus;
			GameState.savedRounds = rounds;
		}
		MainCanvas.saveOptions();
		final int s = slotIndex;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(output);
		RecordStore store = null;
		try {
			writeSlot(data, s);
			if (s == 0) {
				store = RecordStore.openRecordStore("kick1", true);
			}
			else {
				store = RecordStore.openRecordStore("kick2", true);
			}
			// Deleting the record with the newest ID before adding keeps one record per store.
			if (store.getNumRecords() != 0) {
				store.deleteRecord(store.getNextRecordID() - 1);
			}
			final byte[] buffer = output.toByteArray();
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			data.close();
			output.close();
		}
		catch (Exception ex) {
			// a failed delete or add still closes the store
			try {
				store.closeRecordStore();
			}
			catch (Exception ignored) {}
		}
	}
	
	/**
	 * Record layout: a boolean, then ints for mode, selection, menuIndex, subMode, two scores,
	 * position, velocity and eight lane shifts, plus bank, wager and rounds for slot 1. That is 73
	 * bytes for slot 0 and 85 for slot 1.
	 */
	private static void writeSlot(final DataOutputStream data, final int s) {
		GameState.writeCounter[s] = 0;
		try {
			data.writeBoolean(GameState.slotValid[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedMode[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedSelection[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedMenuIndex[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedSubMode[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedScores[s][0]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedScores[s][1]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedCarX[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedCarY[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedVelX[s]);
			++GameState.writeCounter[s];
			data.writeInt(GameState.savedVelY[s]);
			++GameState.writeCounter[s];
			for (int i = 0; i < 8; ++i) {
				data.writeInt(GameState.savedLanes[s][i]);
				++GameState.writeCounter[s];
			}
			if (s == 1) {
				data.writeInt(GameState.savedMaxBonus);
				++GameState.writeCounter[s];
				data.writeInt(GameState.savedBonus);
				++GameState.writeCounter[s];
				data.writeInt(GameState.savedRounds);
				++GameState.writeCounter[s];
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Reads the newest record of the slot's store back into the snapshot arrays and slotSaved. An
	 * empty store returns early and leaves the arrays as they were.
	 */
	public static void loadSave(final int s) {
		byte[] buffer = null;
		try {
			RecordStore store;
			if (s == 0) {
				store = RecordStore.openRecordStore("kick1", true);
			}
			else {
				store = RecordStore.openRecordStore("kick2", true);
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}
			buffer = store.getRecord(store.getNextRecordID() - 1);
			store.closeRecordStore();
		}
		catch (Exception ex_1) {}
		// If opening failed, buffer is null and the exception is caught here. A short record stops
		// partway, with earlier fields already replaced.
		try {
			final ByteArrayInputStream input = new ByteArrayInputStream(buffer);
			final DataInputStream data = new DataInputStream(input);
			GameState.readCounter[s] = 0;
			GameState.slotValid[s] = data.readBoolean();
			++GameState.readCounter[s];
			GameState.slotSaved[s] = GameState.slotValid[s];
			GameState.savedMode[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedSelection[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedMenuIndex[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedSubMode[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedScores[s][0] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedScores[s][1] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedCarX[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedCarY[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedVelX[s] = data.readInt();
			++GameState.readCounter[s];
			GameState.savedVelY[s] = data.readInt();
			++GameState.readCounter[s];
			for (int i = 0; i < 8; ++i) {
				GameState.savedLanes[s][i] = data.readInt();
				++GameState.readCounter[s];
			}
			if (s == 1) {
				GameState.savedMaxBonus = data.readInt();
				++GameState.readCounter[s];
				GameState.savedBonus = data.readInt();
				++GameState.readCounter[s];
				GameState.savedRounds = data.readInt();
				++GameState.readCounter[s];
			}
			data.close();
			input.close();
			// A completed read ends at 1000 or more, which tells a full load apart from a partial
			// one.
			GameState.readCounter[s] += 1000;
		}
		catch (Exception ex2) {}
	}
	
	static {
		rng = new Random();
		GameState.action = 0;
		scrollStep = 2;
		GameState.frameCount = 0;
		GameState.slotSaved = new boolean[2];
		scrollAccel = 1;
		maxVelocity = 2000;
		GameState.slotScores = new int[2][2];
		GameState.maxBonus = 0;
		GameState.bonus = 0;
		GameState.rounds = 0;
		GameState.stepDelays = new int[] { 10, 6, 3 };
		GameState.tierThresholds = new int[] { 200, 1000, 3000 };
		// Lane x values in world units, symmetric about 0 with a spacing of 33408, about 32.6 px.
		GameState.laneX = new int[] { -116928, -83520, -50112, -16704, 16704, 50112, 83520, 116928 };
		GameState.laneOffsets = new int[8][];
		GameState.laneScroll = new int[8];
		GameState.laneSide = new int[8];
		GameState.laneFade = new int[8];
		GameState.laneState = new int[8];
		GameState.laneLimit = new int[8];
		GameState.laneCounts = new int[] { 1, 3, 3, 4, 4, 3, 3, 1 };
		GameState.steerAmount = new int[2];
		GameState.tuning = new int[] { 8, 120, 90 };
		GameState.lastLane = 0;
		GameState.lastSlot = 0;
		// Pixel x of each lane, from laneX shifted right by 10.
		GameState.laneScreenX = new int[] { 1 * GameState.laneX[0] >> 10, 1 * GameState.laneX[1] >> 10, 1 * GameState.laneX[2] >> 10, 1 * GameState.laneX[3] >> 10, 1 * GameState.laneX[4] >> 10, 1 * GameState.laneX[5] >> 10, 1 * GameState.laneX[6] >> 10, 1 * GameState.laneX[7] >> 10 };
		GameState.transitioning = false;
		GameState.transitionReverse = false;
		GameState.particleCount = 0;
		GameState.particleX = new int[100];
		GameState.particleY = new int[100];
		GameState.particleKind = new int[100];
		GameState.particleLife = new int[100];
		GameState.particleVx = new int[100];
		GameState.particleVy = new int[100];
		sineTable = new int[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
		GameState.slotValid = new boolean[2];
		GameState.savedMode = new int[2];
		GameState.savedLanes = new int[2][8];
		GameState.savedCarX = new int[2];
		GameState.savedCarY = new int[2];
		GameState.savedVelX = new int[2];
		GameState.savedVelY = new int[2];
		GameState.savedScores = new int[2][2];
		GameState.savedMaxBonus = 0;
		GameState.savedBonus = 0;
		GameState.savedRounds = 0;
		GameState.savedSubMode = new int[2];
		GameState.savedSelection = new int[2];
		GameState.savedMenuIndex = new int[2];
		GameState.writeCounter = new int[2];
		GameState.readCounter = new int[2];
		final String[] storeNames = { "kick1", "kick2" };
	}
}
