/*
 * Runs one enemy on its own thread: run calls update every 100 ms while the enemy is visible. Each
 * of six states takes one row of the level's path table (start x, start y, end x, step) and one
 * image set. Walking states move toward the end x, stop near a random target x to attack up to 20
 * times, then switch to a neighbouring state chosen in resetPath. While dying is true, update
 * plays the death frames before entering that next state. paint draws the current frame, mirrored
 * for states 2, 3 and 4, with an overlay image on the frames update uses for attacks.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite implements Runnable {
	private int frame = 0;
	private boolean ready = false;
	private boolean attacking = false;
	// 怪兽行进路线，每条路线依次为起点x、起点y、终点x、每步移动距离
	private int[][] currentPath = { {-7, 79, 148, 8}, {148, 79, -7, 8}, { 170,74, 170, 1 }, { 138, 75, 23, 10 },{ 23, 75, 138, 10 }, { 23, 64, 23, 1 } };
	/**
	 * The constructor picks one of these tables by level; they differ only in the y of the two
	 * horizontal runs and in where state 6 starts.
	 */
	private  int[][] pathA = { {-7, 79, 148, 8}, {148, 79, -7, 8}, { 170,74, 170, 1 }, { 138, 75, 23, 10 },{ 23, 75, 138, 10 }, { 23, 64, 23, 1 } };
	private  int[][] pathB = { {-7, 105, 148, 8}, {148, 105, -7, 8}, { 170,74, 170, 1 }, { 138, 75, 23, 10 },{ 23, 75, 138, 10 }, { 0, 64, 23, 1 } };
	private  int[][] pathC = {{-7, 80, 148, 8}, {148, 80, -7, 8}, { 170,74, 170, 1 }, { 138, 75, 23, 10 },{ 23, 75, 138, 10 }, { 28, 14, 28, 1 } };
	private Random random;
	/**
	 * Current state, 1 to 6; it indexes currentPath as kind - 1 and selects the image set, the
	 * walking direction and the mirroring.
	 */
	private int kind;
	private Image[] frames = null;
	private Image[] deathFrames = null;
	private Image[] effectFrames = null;
	private Image[] projectileDeathFrames = null;
	private Image[] corpseFrames = null;
	private Image[] deadFrames = null;
	private Image[] projectileFrames = null;
	private Image[] fireFrames = null;
	private Image[] runFrames = null;
	private int level;
	/**
	 * Both are copied from the path row: stepX is the pixels per move and limitX is the x at which
	 * the walk ends.
	 */
	private int stepX = 0;
	private int limitX = 0;
	/**
	 * For walking states, the x near which the enemy stops to attack; for states 3 and 6, a
	 * countdown of idle updates instead.
	 */
	private int targetX = 0;
	/**
	 * Attacks made in the current state, capped at 20 before the enemy moves on.
	 */
	private int shots = 0;
	/**
	 * Rolled once per state in resetPath, so a finished walk and a finished death both lead to the
	 * same state.
	 */
	private int nextState;
	private int effectIndex = 0;
	/**
	 * Index into deathFrames while dying; resetPath returns it to 0.
	 */
	private int deathIndex = 0;

	private Enemy(int level) {
		this.level = level;
		if (level == 2) {
			currentPath = pathB;
		} else if (level == 3) {
			currentPath = pathC;
		} else {
			currentPath = pathA;
		}
		// Each image group loads in its own try, so a missing file leaves only that group and any
		// later array in the same try unset, and prints a message instead of throwing.
		try {
			// The array has three slots, but only the first two are loaded; nextEffectFrame keeps
			// the index at 0 or 1.
			effectFrames = new Image[3];
			for (int i = 0; i < 2; i++) {
				effectFrames[i] = Image.createImage("/hua" + i + ".png");
			}
		} catch (Exception e) {
			System.out.println("The Error Image File Name is hua");
		}
		try {
			projectileFrames = new Image[5];
			for (int i = 0; i < 5; i++) {
				projectileFrames[i] = Image.createImage("/paom" + i + ".png");
			}
			projectileDeathFrames = new Image[2];
			for (int i = 0; i < 2; i++) {
				projectileDeathFrames[i] = Image.createImage("/diea" + i + ".png");
			}
		} catch (Exception e) {
			System.out.println("The Error Image File Name is paom!");
		}
		try {
			fireFrames = new Image[2];
			for (int i = 0; i < 2; i++) {
				fireFrames[i] = Image.createImage("/fe" + i + ".png");
			}
			corpseFrames = new Image[2];
			for (int i = 0; i < 2; i++) {
				corpseFrames[i] = Image.createImage("/diec" + i + ".png");
			}
		} catch (Exception e) {
			System.out.println("The Error Image File Name is fe!");
		}
		try {
			runFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				runFrames[i] = Image.createImage("/run" + i + ".png");
			}
			deadFrames = new Image[2];
			for (int i = 0; i < 2; i++) {
				deadFrames[i] = Image.createImage("/died" + i + ".png");
			}
		} catch (Exception e) {
			System.out.println("The Error Image File Name is run!");
		}
	}

	public Enemy(int state, int level) {
		// random has to exist before setState, because resetPath draws both targetX and nextState
		// from it.
		this(level);
		random = new Random();
		setState(state);
	}

	// 切换到指定路线
	private void setState(int state) {
		// kind is set before applyState because resetPath reads it to choose between the countdown
		// and a random target.
		this.kind = state;
		applyState(state);
	}

	private void applyState(int state) {
		resetPath(currentPath[state - 1]);
		if (frames != null) {
			frames = null;
		}
		if (deathFrames != null) {
			deathFrames = null;
		}
		// States 1 and 2 use the five-frame set, 3 and 6 the two-frame set, and 4 and 5 the
		// six-frame set; update derives the walking and attack frames from these lengths.
		switch (state) {
		case 1:
		case 2:
			frames = projectileFrames;
			deathFrames = projectileDeathFrames;
			break;
		case 3:
		case 6:
			frames = fireFrames;
			deathFrames = corpseFrames;
			break;
		default:
			frames = runFrames;
			deathFrames = deadFrames;
			break;
		}
	}

	// 转折 更改位置
	private void resetPath(int[] path) {
		frame = 0;
		deathIndex = 0;
		effectIndex = 0;
		x = path[0];
		y = path[1];
		limitX = path[2];
		stepX = path[3];
		targetX = 0;
		shots = 0;
		if (kind == 3 || kind == 6) {
			targetX = 15;
		} else {
			// Redraws until the value is at least 25: the abs of nextInt modulo 130 lies in
			// 0..129, so the target lands in 25..129.
			while (targetX < 25) {
				targetX = Math.abs(random.nextInt() % 130);
			}
		}
		// nextInt may be negative, so the remainder is in -2..2. Only 1 or 2 moves forward to kind
		// + 1; any other value goes back to kind - 1, wrapping 0 to 6 and 7 to 1. Example: kind 6
		// with remainder 2 gives 7, which becomes 1.
		nextState = random.nextInt() % 3 > 0 ? kind + 1 : kind - 1;
		if (nextState < 1) {
			nextState = 6;
		} else if (nextState > 6) {
			nextState = 1;
		}
	}

	// 本次更新中是否处于攻击动作
	public final boolean isAttacking() {
		return attacking;
	}

	// 设置可见属性
	public final void setVisible(boolean visible) {
		// Showing the enemy again clears dying, so it does not resume an unfinished death
		// sequence.
		if (visible) {
			dying = false;
		}
		super.setVisible(visible);
	}

	/**
	 * Returns true when the centre of other, measured with image's size, lies inside this enemy's
	 * current frame rectangle, edges included. Example: a 20x30 frame at (50,40) and a 10x10 image
	 * at (60,60) give the centre (65,65), which is inside. Any exception, such as a missing frame
	 * image, yields false.
	 */
	public final boolean collidesWith(Sprite other, Image image) {
		try {
			int height = frames[frame].getHeight();
			int width = frames[frame].getWidth();
			int height1 = image.getHeight();
			int width1 = image.getWidth();
			if (other.x + width1 / 2 < x || other.x + width1 / 2 > x + width || other.y + height1 / 2 < y || other.y + height1 / 2 > y + height) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out.println("Position:" + kind + " in:" + frame);
			return false;
		}
	}

	// 移动
	private void moveStep() {
		// States 1 and 5 walk right and states 2 and 4 walk left until x reaches limitX; other
		// states change state at once. Example: state 1 on pathA starts at -7 with step 8, reaches
		// 145, steps to 153, then calls setState.
		if (kind == 1 || kind == 5) {
			if (x < limitX) {
				x += stepX;
			} else {
				setState(nextState);
			}
		} else if (kind == 2 || kind == 4) {
			if (x > limitX) {
				x -= stepX;
			} else {
				setState(nextState);
			}
		} else {
			setState(nextState);
		}
	}

	// 绘制
	public final void paint(Graphics graphics) {
		try {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			// Each kind and frame pair below is an attack frame from update; it gets its own y
			// shift and an effectFrames overlay at a fixed offset.
			if (!dying) {
				if (kind == 1 && frame == 3) {
					graphics.drawImage(frames[frame], x, y + 10, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(effectFrames[effectIndex], x + 8,y + 26, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 1 && frame == 4) {
					graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(effectFrames[effectIndex],x + 9, y + 20, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 2 && frame == 3) {
					directGraphics.drawImage(frames[frame], x, y + 10,Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
					graphics.drawImage(effectFrames[effectIndex], x + 5,y + 24, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 2 && frame == 4) {
					directGraphics.drawImage(frames[frame], x, y,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
					graphics.drawImage(effectFrames[effectIndex],x + 8, y + 20, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 3 && frame == 1) {
					directGraphics.drawImage(frames[frame], x, y,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
					graphics.drawImage(effectFrames[effectIndex],x + 7, y + 10, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 4 && frame == 4) {
					directGraphics.drawImage(frames[frame], x, y - 12,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
					graphics.drawImage(effectFrames[effectIndex], x + 5,y - 9, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 4 && frame == 5) {
					directGraphics.drawImage(frames[frame], x, y - 4,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
					graphics.drawImage(effectFrames[effectIndex], x + 4,y + 5, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 5 && frame == 4) {
					graphics.drawImage(frames[frame], x, y - 12, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(effectFrames[effectIndex], x + 4,y - 9, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 5 && frame == 5) {
					graphics.drawImage(frames[frame], x, y - 4, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(effectFrames[effectIndex], x + 4,y + 5, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 6 && frame == 1) {
					graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(effectFrames[effectIndex], x + 5,y + 10, Graphics.TOP | Graphics.LEFT);
				} else if (kind == 1 || kind == 5 || kind == 6) {
					graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					directGraphics.drawImage(frames[frame], x, y,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
				}
			} else if (deathIndex == 0) {
				graphics.drawImage(deathFrames[deathIndex], x, y - 5,Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(deathFrames[deathIndex], x, y + 20,Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			System.out.println("Pos:" + kind + ",in:" + frame);
		}
	}

	/**
	 * Thread body: it sets visible, then updates every 100 ms; clearing visible is the only way
	 * the loop ends.
	 */
	public final void run() {
		this.visible = true;
		while (this.visible) {
			update();
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	private void updateDeath() {
		// This sleep adds to the 100 ms in run, so each death step lasts about 200 ms.
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
			System.out.println("Hit Error!");
		}
		// With the two-frame death sets, one update moves to frame 1, and the next update ends the
		// death and enters nextState with a fresh path.
		if (deathIndex < deathFrames.length - 1) {
			deathIndex++;
		} else {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				System.out.println("Hit Error!");
			}
			dying = false;
			setState(nextState);
		}
	}

	private void nextEffectFrame() {
		// effectFrames has length 3, so the index alternates 0, 1, 0, 1.
		effectIndex = effectIndex < effectFrames.length - 2 ? effectIndex + 1: 0;
	}

	private void update() {
		// Cleared on every update so that isAttacking reports only the update that fired.
		attacking = false;

		if (dying)
		{
			updateDeath();
			return;
		}

		if (kind == 3 || kind == 6)
		{
			// targetX counts 15, 13, ... 1, -1, giving eight idle updates. Then up to 20 shots are
			// fired from a fixed spot, then the state advances. On level 3, state 6 fires from
			// higher up.
			if (targetX > -1) {targetX = targetX - 2;frame = 0;}
			else if (shots < 20) {frame = frames.length - 1; nextEffectFrame(); attacking = true;shots = shots + 1; if (kind == 3){x = 148; y = 89; } else if (kind == 6){ x = 28; y = 74; if  (level == 3){ y = 24;}}}
			else {frame = frame < frames.length - 3 ? frame + 1 : 0; moveStep();}
		}
		else
	    {	
				// Attacks while x is strictly within 4 of targetX. x does not change during an
				// attack, so the enemy fires 20 times in place and then walks on.
				if (x > targetX - 4 && x < targetX + 4 && shots < 20)
				{
					// The attack frame is the last or second-to-last image, chosen by the parity
					// of targetX; with the six run frames that is 5 or 4.
					frame = targetX % 2 == 0 ?   frames.length - 1 : frames.length - 2;
					nextEffectFrame();
					shots = shots + 1;
					attacking = true;
				}
				else
				{
					// Walking cycles through frames 0..length-3: 0 to 3 for six images, 0 to 2 for
					// five, and only 0 for the two-image set.
					frame = frame < frames.length - 3 ? frame + 1 : 0;
					moveStep();
				}	
		}
	}

	public final int getState() {
		return kind;
	}
}
