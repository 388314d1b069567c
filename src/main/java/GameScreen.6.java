import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] colors;

	private static int animPhase;

	private static int baseOffset;

	private static byte[] chunkPlte = "PLTE".getBytes();

	private static byte[] iendChunk = "IEND".getBytes();

	private static byte[] idatChunkType = "IDAT".getBytes();

	private static boolean initialized = false;

	private static byte[] readBuffer = new byte[4096];

	private static int bitDepth;

	private static int clipState;

	private static byte[] backBuffer = new byte[33790];

	private static int iconFrame;

	private static Image[] frameImages = new Image[126];

	private static int animTick;

	private static PlayerListener playerListener = new SoundPlayerListener();

	private static int currentSoundIndex;

	private static Sound[] sounds;

	private static int cameraX2;

	private static Font smallFont = Font.getFont(64, 1, 8);

	private static Font largeFont = Font.getFont(64, 1, 16);

	private static int cameraY2;

	private static int cachedFontKey = -1;

	private static int cachedFontVersion = -1;

	private static Graphics activeGraphics = null;

	private static int clipX = 0;

	private static int screenWidth = 352;

	private static int screenHeight = 416;

	private static int clock;

	private static int cameraX3;

	private static int lifeCount;

	private static int elapsed;

	private static boolean paused;

	private static boolean paused2;

	private static int gameTimer;

	private static byte[] saveData;

	private static short[] shortTable;

	private static String[] labels = new String[163];

	private static int[] activeKeys = new int[20];

	private static Graphics graphics;

	private static boolean overlayMode;

	private static boolean menuVisible;

	private static boolean finished2;

	private static int[] menuStack = new int[5];

	private static int menuDepth;

	private static int titleIndex;

	private static int[] recordData;

	private static int cursorMax;

	private static int cursorIndex;

	private static int timeOfDay;

	private static int dateDay;

	private static int dateMonth;

	private static int dateYear;

	private static String dateText;

	private static int[] sinTable;

	private static int[] cosTable2;

	private static int[] mainLayout;

	private static int[] bonusLayout;

	private static int[] extraLayout;

	private static int waveX;

	private static int waveY;

	private static int cameraY;

	private static int cameraX;

	private static int smoothX;

	private static int smoothY;

	private static int cameraLimitX;

	private static int[] depthTable;

	private static int cameraDepth;

	private static int sinValue;

	private static int cosValue;

	private static Random random;

	private static boolean iconVisible;

	private static byte[] difficultyLevels;

	private static int activeSlot;

	private static int displayedSlot;

	private static int cycleLength;

	private static int activeValue;

	private static int startTime;

	private static int animStep;

	private static int scrollDirection;

	private static boolean moreBelow;

	private static boolean moreAbove;

	private static boolean atBoundary;

	private static int[] slotScores;

	private static byte[] neighbourPairs;

	private static Actor[] actors = new Actor[5];

	private static int phase;

	private static int accelerationLimit;

	private static int comboIndex;

	private static boolean moveCursor(final int direction) {
		// Direction 2 moves forward and 4 back, clamped to 0..cursorMax. False means the cursor
		// was already at that end; other directions change nothing and return true.
		if (direction == 2) {
			++cursorIndex;
			if (cursorIndex > cursorMax) {
				cursorIndex = cursorMax;
				return false;
			}
		} else if (direction == 4) {
			--cursorIndex;
			if (cursorIndex < 0) {
				cursorIndex = 0;
				return false;
			}
		}

		return true;
	}

	// Splits a count of seconds into the time of day and a calendar date.
	private static void setDateFromSeconds(final int timeInSeconds) {
		dateDay = timeInSeconds / 86400;
		dateDay += 718812;

		dateDay += 730;
		dateDay -= 28;
		dateDay -= 31;

		// A negative input gives a negative timeOfDay, because % keeps the sign.
		timeOfDay = timeInSeconds % 86400;

		// Whole four-year cycles of 1461 days. Adding 3 before dividing lands a cycle's last,
		// longer year inside that cycle.
		dateYear = (dateDay << 2) + 3;
		dateYear /= 1461;
		dateDay -= dateYear * 1461 / 4;
		// Months are counted from March in five-month runs of 153 days, so February's length never
		// enters the sum.
		dateMonth = (dateDay * 5) + 2;
		dateMonth /= 153;
		dateDay += 1 - (dateMonth * 153 + 2) / 5;
		// Month counts 10 and 11 are January and February of the next year. This and the next line
		// turn the count into 1..12, e.g. count 0 becomes 3 and count 10 becomes 1.
		dateYear += dateMonth / 10;
		dateMonth += 3 - (dateMonth / 10) * 12;
	}

	private static void appendNumber(final int ordinal,
			final int numberToAppend) {
		final String intString = new StringBuffer().append(numberToAppend)
				.toString();
		dateText = replacePlaceholder(dateText, intString, ordinal);
	}

	private static void initTrigTables() {
		if (sinTable != null) {
			return;
		}

		sinTable = new int[360];
		cosTable2 = new int[360];
		// Cosines of whole degrees in 16.16 fixed point, built with the
		// recurrence cos(n + 1) = 2 cos(1) cos(n) - cos(n - 1).
		long cos1 = (long) (1 << 30);
		// The fixed-point values here are scaled by 2^30; the 16.16 table entries are these
		// shifted right by 14, e.g. 1 << 30 gives 65536.
		long cos2 = (long) 1073578287;
		cosTable2[0] = (int) (cos1 >> (30 - 16));
		cosTable2[1] = (int) (cos2 >> (30 - 16));

		for (int i = 2; i < 90; i++) {
			final long temp = cos2;
			// The multiplier is 2 cos(1) in the same 2^30 scale, so the product is shifted back by
			// 30.
			cos2 = ((cos2 * 2147156574L) >> 30) - cos1;
			cosTable2[i] = (int) (cos2 >> (30 - 16));
			cos1 = temp;
		}

		// Set exactly so rounding error from the recurrence cannot leave a non-zero value at 90
		// degrees.
		cosTable2[90] = 0;

		// Fills 91..179 as the negated mirror of 89..1.
		for (int i = 89; i > 0; i--) {
			final int cos = cosTable2[i];
			cosTable2[90 + (90 - i)] = -cos;
		}

		cosTable2[180] = -65536;

		// Fills 181..359 as the mirror of 179..1, since cosine is symmetric about 180.
		for (int i = 179; i > 0; i--) {
			final int sin = cosTable2[i];
			cosTable2[180 + (180 - i)] = sin;
		}

		// The sine table is the cosine table shifted by 270 degrees.
		for (int i = 359; i >= 0; i--) {
			sinTable[i] = cosTable2[(i + 270) % 360];
		}
	}

	private static int hashInt(int val) {
		int hash = 0;

		hash = val << 13 ^ val;
		// & binds looser than +, so the mask clears the sign of the whole sum; the result is
		// always 0..0x7FFFFFFF.
		hash = hash * (hash * hash * 15731 + 789221) + 1376312589 & 0x7FFFFFFF;

		return hash;
	}

	private static void fillGradientBar(final int left, final int top,
			final int width, final int height, final int firstColor,
			final int secondColor, final int steps, final boolean vertical) {
		// Band height keeps 8 fractional bits; steps must be above zero.
		final int stepHeight = (height << 8) / steps;
		int yf = top << 8;

		for (int i = 0; i < steps; i++) {
			// Example: steps 4, i 2 gives weight 128, an even mix of both colours.
			final int weight = i * 256 / steps;
			final int inverse = 256 - weight;
			graphics.setColor(((firstColor & 0xff) * inverse + (secondColor & 0xff) * weight >> 8)
					+ ((firstColor >> 8 & 0xff) * inverse + (secondColor >> 8 & 0xff) * weight >> 8 << 8)
					+ ((firstColor >> 16 & 0xff) * inverse + (secondColor >> 16 & 0xff) * weight >> 8 << 16));
			// Rounding the band height up keeps rounding from leaving gaps between bands.
			graphics.fillRect(0, yf >> 8, 352, stepHeight + 255 >> 8);
			yf += stepHeight;
		}
	}

	private static void updateTitleFlags() {
		if (saveData[22] != 0) {
			shortTable[324] = 0;
			setSlot(1, 3, 1);
		} else {
			shortTable[324] = 2;
			setSlot(1, 3, 0);
		}
	}

	private static void updateNeighbourFlags() {
		if (!hasFlag(1)) {
			shortTable[408] = 1;
			return;
		}

		shortTable[408] = 0;
		// Starts at saveData[22] - 4 because flag 1 is already known to be set and adds 4 below.
		int neighbourCount = -4 + saveData[22];

		for (int i = 1; i < 7; i++) {
			if (hasFlag(i)) {
				neighbourCount += 4;
			}
		}

		if (saveData[22] == 0) {
			++neighbourCount;
		}

		if (neighbourCount > neighbourPairs.length) {
			neighbourCount = neighbourPairs.length;
		}

		for (int i = 0; i < neighbourCount; i++) {
			// Pairs start at index 2 of neighbourPairs; each entry n selects the table slot 322 +
			// (22 + n) * 4 + 2.
			shortTable[322 + ((22 + neighbourPairs[i + 1 << 1] << 2) + 2)] = 0;
			shortTable[322 + ((22 + neighbourPairs[(i + 1 << 1) + 1] << 2) + 2)] = 0;
		}
	}

	private static String buildScoreSummary() {
		final String[] values = new String[7];
		int totalScore = 0;

		for (int i = 1; i < 7; i++) {
			loadRecord(i);
			values[i - 1] = new StringBuffer().append(recordData[0]).toString();
			totalScore += recordData[0];
		}

		values[6] = new StringBuffer().append(totalScore).toString();
		return replaceAllPlaceholders(labels[76], values);
	}

	private static void drawHud() {
		drawPanelWithDefaults(22, 40, 308, 332, 45527, 16758091,
				31931, 16745238, 31931, true, !overlayMode);

		int dcount;
		if ((dcount = menuStack[menuDepth] - 11) >= 0 && dcount < 10) {
			drawSprite(58 + dcount, 308, 36, 40, 0);
			drawDifficultyIcons(44, 18, dcount);
		} else {
			boolean drawHeart = false;

			if (overlayMode) {
				graphics.setColor(16777215);
				drawText(513, labels[titleIndex], 176, 26,
						17);
			} else {
				if (!overlayMode && iconVisible) {
					drawHeart = true;
				}
			}

			if (drawHeart) {
				drawSprite(13, 176, 2, 17, 0);
			}
		}
	}

	private static void drawPolyline(final int[] data, int color,
			final int x1, final int y1, final int p1, final int p2,
			int scale, final boolean flag) {
		if (data != null) {
			graphics.setColor(color);

			for (int i = 0; i < data.length / 6; i++) {
				final int xa = i * 6;
				final int xe = data[xa + 4];
				final int ye = data[xa + 5];
				final int xs = data[xa];
				final int ys = data[xa + 1];
				final int xm = xs + xe >> 1;
				final int ym = ys + ye >> 1;
				final int yc = data[xa + 3] - ym;
				final int xc = data[xa + 2] - xm;
				int aFlying = p1;
				int bFlying = p2;

				if (flag) {
					// The first segment stays still, the others sway
					// alternately at half strength.
					if (i == 0) {
						bFlying = aFlying = 0;
					} else {
						if ((i & 1) == 0) {
							final int temp = aFlying;
							aFlying = bFlying;
							bFlying = temp;
						}
					}
					aFlying >>= 1;
					bFlying >>= 1;
				}

				// Each segment is six ints: start, control and end points in units of 1/128 of the
				// screen width. The sway adds the control's offset from the segment midpoint times
				// the wave value over 1024, so a wave of 256 adds a quarter of it.
				fillTriangle(x1 + ((xs * 352) >> 7), y1
						+ ((ys * 352) >> 7),
						x1
								+ (((xc + xm) * 352) >> 7)
								+ (xc * aFlying * 352 >> 17),
						y1
								+ (((yc + ym) * 352) >> 7)
								+ (yc * bFlying * 352 >> 17),
						x1 + ((xe * 352) >> 7),
						y1 + ((ye * 352) >> 7));
			}
		}
	}

	private static void drawOutlinedPanel(final int sideColor, final int x,
			final int y, final int x2, final int v) {
		final int x0 = waveX;
		final int y0 = waveY;

		drawPolyline(mainLayout, sideColor, x, y, x0, y0, 352, false);
		drawPolyline(bonusLayout, sideColor, x2, y + 208, x0, y0, 352, false);
		drawPolyline(extraLayout, sideColor, 11, 338 + (v - 416), x0,
				y0, 352, true);
	}

	private static void drawPanelWithDefaults(final int x, final int y,
			final int width, final int height, final int color, final int color1,
			final int color2, final int color3, final int color4, boolean decorated, boolean highlighted) {
		drawPanel(x, y, width, height, color, color1, color2, color3,
				color4, true, 0, 0, 352, 416);
	}

	private static void drawPanel(final int x, final int y, final int width,
			final int height, final int color, final int color1, final int color2,
			final int color3, final int color4, final boolean flag,
			final int x2Side, final int v0, final int w, final int v) {
		if (sinTable == null) {
			initTrigTables();
		}

		// Values run from -256 to 256.
		waveX = sinTable[(cameraX3 * 19 >> 8) % 360] >> 8;
		waveY = sinTable[(cameraX3 * 23 >> 8) % 360] >> 8;
		setClipRect(0, 0, 352, 416);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 352, 338);

		// The panel interior is redrawn under its own clip with different colours, so the fills
		// and decorations must stay in this order.
		if (flag) {
			drawOutlinedPanel(color2, x2Side, 0, w, v);
		}
		
		setClipRect(x, y, width, height);
		graphics.setColor(color1);
		graphics.fillRect(x, y, width, height);
		
		if (flag) {
			drawOutlinedPanel(color3, x2Side, 0, w, v);
		}
		
		setClipRect(0, 0, 352, 416);
		graphics.setColor(color2);
		graphics.fillRect(0, 338 + (v - 416), 352, 78);
		setClipRect(x, y, width, height);
		graphics.setColor(color3);
		graphics.fillRect(0, 338 + (v - 416), 352, 78);
		graphics.setColor(color4);
		setClipRect(0, 0, 352, 416);
		graphics.drawRect(x, y, width, height);
	}

	// Fixed-point length of the vector (x, y, z), found by Newton's iterations.
	private static int computeShade(final int x, final int y, final int z) {
		// Example: x = 65536 (1.0), y = z = 0 gives sum 65536, and every iteration keeps root at
		// 65536. A zero sum only halves root, so the divisor never reaches zero.
		final int sum = mulFixed(x, x) + mulFixed(y, y) + mulFixed(z, z);
		int root = sum + 65536 >> 1;

		for (int i = 0; i < 8; i++) {
			// One Newton step, root = (root + sum / root) / 2 in 16.16. Splitting the scale into
			// << 14 and << 2 keeps headroom, but sum must stay below 131072 or the shift
			// overflows.
			root = root + ((sum << 14) / root << 2) >> 1;
		}

		return root;
	}

	private static int mulFixed(final int a, final int b) {
		// Drops 8 low bits from each factor so the product of two 16.16 values stays 16.16 without
		// a long. 65536 * 65536 gives 65536.
		return (a >> 8) * (b >> 8);
	}

	private static void updateCamera(int targX, int targY) {
		if (targX > cameraLimitX) {
			targX = cameraLimitX;
		}
		if (targX < -(cameraLimitX)) {
			targX = -(cameraLimitX);
		}

		// Shifted by half the 416-pixel screen height before clamping.
		targY = targY + 208;
		if (targY < 32) {
			targY = 32;	
		}
		
		// smoothY carries 8 fractional bits; 8192 is the 32-pixel floor in that scale. smoothX has
		// no fractional bits.
		if (smoothY < 8192) {
			smoothY = 8192;
		}

		cameraDepth = 140;

		int sx = 1;
		int sy = 1;
		final int sy2 = targY << 8;
		int dx = targX - smoothX;
		int dy = sy2 - smoothY;

		if (dx < 0) {
			dx = -dx;
			sx = -sx;
		}

		if (dy < 0) {
			dy = -dy;
			sy = -sy;
		}

		// The camera closes accelerationLimit/256 of the remaining distance per call. Example: dy
		// of 1000 << 8 with a limit of 64 moves 250 pixels. A limit of 256 or more snaps.
		final int maxdx = (dx * accelerationLimit) >> 8;
		final int maxdy = (dy * accelerationLimit) >> 8;

		if (dx > maxdx) {
			dx = maxdx;
		}
		if (dy > maxdy) {
			dy = maxdy;
		}

		smoothX += (sx * dx);
		smoothY += (sy * dy);

		cameraX = smoothX;
		cameraY = smoothY >> 8;
	}

	private static void followMarker(final int id, final int ignored) {
		updateCamera(actors[id].posX, (32 + (actors[id].posY >> 7)) - 406);
	}

	private static int projectedY(final int index) {
		int z = (cosValue * depthTable[index]) >> 16;
		z = 230 + z;
		// Guards the division below against a zero divisor.
		if (z == 0) {
			z = 1;
		}
		
		return 176 + (-cameraX) / z - 352;
	}

	private static void drawRepeatedTile(final int imgId, final int x1, final int y1) {
		final int w = getFrameWidth(imgId);
		int x = x1;

		// The frame width must be above zero or these loops never end.
		while (x < -w) {
			x += w;
		}

		while (x < 352) {
			drawSprite(imgId, x, y1, 36, 0);
			x += w;
		}
	}

	private static void drawSideIcons(final int x, final int y) {
		drawSprite(87, x + 352, y, 17, 0);
		drawSprite(88, x + 352, y, 33, 0);
	}

	private static void projectPoint(final int x1, final int y1, final int z1, final int[] coords, final int index) {
		final int selectedY = y1;
		final int z = 2560 + z1;
		final int x = cosValue * y1 - sinValue * z >> 8;
		int z2 = (cosValue * z + sinValue * selectedY) >> 16;
		z2 = 230 + z2;
		// Guards the division below against a zero divisor.
		if (z2 == 0) {
			z2 = 1;
		}

		coords[index] = 176 + (((x1 - cameraX)
				* 448 >> 8) / z2);
		coords[index + 1] = 288 + cameraY + (x << 1) / z2;
	}

	private static int absValue(final int value) {
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}

	private static int nextRandomPositive() {
		if (random == null) {
			random = new Random();
		}

		final int value = random.nextInt();
		return absValue(value);
	}

	private static boolean hasFlag(final int whichFlag) {
		boolean val = false;

		// Flag 0 is always set; flags 1 and up are bits of saveData[16].
		if (whichFlag == 0) {
			val = true;
		} else {
			if (((saveData[16] & (1 << whichFlag)) != 0)) {
				val = true;
			}
		}

		return val;
	}

	private static void startLevel(final int screen) {
		resetLevelState();

		if (screen == 8) {
			activeSlot = saveData[21];

			for (int i = 0; i < 4; i++) {
				saveData[i + 17] = 0;
			}

			for (int i = 1; i < 7; i++) {
				// Each of the six slot pairs is reset to -127.
				saveData[4 + (i - 1 << 1)] = -127;
				saveData[4 + (i - 1 << 1) + 1] = -127;
			}

			saveData[22] = 0;
			saveData[23] = -127;
			saveData[24] = -127;
			activeValue = 0;
			saveOptions();
			stopAllSounds();
			playSound(1, 1);
		}

		for (int i = 0; i < 7; i++) {
			loadRecord(i);
			slotScores[i] = recordData[0];
		}

		cycleLength = (hasFlag(6) ? 1 : 0) + 6;
		startTime = cameraX3;
	}

	private static void resetLevelState() {
		loadStrings(1);
		loadGroup(3);
		loadGroup(11);
		atBoundary = false;
	}

	private static void handleLevelKeys(final int keyMask, final int screen) {
		if (screen == 8) {
			final int[] code = { 92, 85, 104, 105, 102, 85 };

			// Entering the whole key sequence unlocks every slot.
			if (!hasFlag(1) || !matchesCode(keyMask, code[comboIndex++])) {
				comboIndex = 0;
			} else {
				if (comboIndex == 6) {
					// Sets every bit, so hasFlag is true for all slots.
					saveData[16] = -1;
					cycleLength = 7;
					comboIndex = 0;
				}
			}

			if (matchesCode(keyMask, 262148)
					&& hasFlag(activeSlot % cycleLength)) {
				if (activeSlot % cycleLength != 0) {
					pushMenu(9);
					phase = 3;
				} else {
					phase = 4;
					finished2 = true;
					launchLevel();
				}
			} else if (matchesCode(keyMask, 43)) {
				activateItem(13, 1);
				phase = -1;
			} else if (matchesCode(keyMask, 131089)) {
				// A new slot is accepted only after the display has caught up with the previous
				// one.
				if (activeSlot == displayedSlot) {
					--activeSlot;
					startTime = cameraX3;
				}
			} else if (matchesCode(keyMask, 131087)) {
				if (activeSlot == displayedSlot) {
					++activeSlot;
					startTime = cameraX3;
				}
			}
		} else if (screen == 9) {
			if (matchesCode(keyMask, 262148)) {
				phase = 4;
				finished2 = true;
			} else if (matchesCode(keyMask, 131072)
					|| matchesCode(keyMask, 131074)) {
				atBoundary = true;
			} else if (!overlayMode && matchesCode(keyMask, 43)) {
				activateItem(13, 1);
				phase = 2;
			} else if (overlayMode && matchesCode(keyMask, 131080)) {
				menuVisible = false;
				loadMenu();
			}
		}
	}

	private static void updateScroll(final int screen) {
		if (screen == 8 || phase == 2) {
			// activeSlot may run negative from key presses; this wraps both slots back into range.
			while (activeSlot < 0 || displayedSlot < 0) {
				activeSlot += cycleLength;
				displayedSlot += cycleLength;
			}

			// The displayed slot follows the chosen one 500 time units after the last change.
			if (cameraX3 - startTime > 500) {
				displayedSlot = activeSlot;
			}
		} else if (screen == 9 || phase == 3) {
			moreAbove = moreBelow = true;

			if (isActionHeld(131072)) {
				scrollDirection = 1;
			} else if (isActionHeld(131074)) {
				scrollDirection = -1;
			} else {
				scrollDirection = 0;
			}

			if (!atBoundary) {
				if (animStep >> 8 < -(getFontHeight(0) * 3) * activeValue) {
					scrollDirection = 1;
				} else if (animStep >> 8 > -(getFontHeight(0) * 3) * activeValue) {
					scrollDirection = -1;
				}
			}

			// animStep carries 8 fractional bits; the target scroll is three font heights per
			// activeValue.
			animStep += scrollDirection * (elapsed << 4);

			if (!atBoundary) {
				if (scrollDirection == 1) {
					if (animStep >> 8 > -(getFontHeight(0) * 3) * activeValue) {
						animStep = (-(getFontHeight(0) * 3))
								* activeValue << 8;
						scrollDirection = 0;
						atBoundary = true;
					}
				} else if (scrollDirection == -1
						&& animStep >> 8 < -(getFontHeight(0) * 3)
								* activeValue) {
					animStep = -(getFontHeight(0) * 3) * activeValue << 8;
					scrollDirection = 0;
					atBoundary = true;
				}
			}

			int limit = -((getFontHeight(0) * 3 << 2) - 286) << 8;
			int margin = -53 << 8;

			if ((limit += margin) >= 0) {
				limit = 0;
				moreBelow = false;
			}

			if (animStep <= limit) {
				animStep = limit;
				moreBelow = false;
			}

			if (animStep >= 0) {
				animStep = 0;
				moreAbove = false;
			}
		}
	}

	private static int blendColor(final int topColor, final int bottomColor,
			final int val, final int ignored) {
		final int quantifier = 500;
		// val is capped at 500: 0 gives topColor, 500 bottomColor, 250 the midpoint.
		final int val3 = val > quantifier ? quantifier : val;
		final int r = topColor >> 16 & 255;
		final int g = topColor >> 8 & 255;
		final int b = topColor & 255;
		final int temp = b + ((bottomColor & 255) - b) * val3 / quantifier;
		return r + ((bottomColor >> 16 & 255) - r) * val3 / quantifier << 16
				| g + ((bottomColor >> 8 & 255) - g) * val3 / quantifier << 8
				| temp;
	}

	private static void drawDifficultyIcons(int icoX, final int icoY,
			final int currentComplexity) {
		final byte info = difficultyLevels[currentComplexity];

		for (int i = 0; i < 5; i++) {
			int index = 56;
			// The first info icons use the next sprite; five icons are drawn 28 pixels apart.
			if (info > i) {
				++index;
			}
			drawSprite(index, icoX, icoY, 6, 0);
			icoX += 28;
		}
	}
}
