/*
 * Drives the whole game through the Phone helpers on a windowless emulator, one scenario per test.
 * Each test begins with Phone.start, which ends the game before it, resets the shared statics and
 * refills the record store, so no test relies on another's order. Taps go through Phone.press on
 * the display's event thread. Keys that must stay down while the test polls are sent straight to
 * keyPressed and keyReleased. Private level fields such as timeLeft, shooter and kills are read or
 * written by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {

    @Test
    public void startShowsTheCanvasAndAResumeShowsTheSameCanvasAgain() throws Exception {
        Hero_N60 hero = Phone.start();
        MainCanvas canvas = hero.canvas;
        assertSame(canvas, Phone.current(hero));
        assertFalse(canvas.introActive);

        // A Form takes the display, as another application would, before the pause and restart.
        // The canvas already exists, so the restart must show that same canvas again and keep
        // hero.canvas rather than build a new game.
        Display.getDisplay(hero).setCurrent(new Form("call"));
        hero.pauseApp();
        hero.startApp();
        // Polled rather than asserted at once, since the canvas reaches the display only after the
        // host handles the request.
        Phone.waitFor(() -> Phone.current(hero) == canvas);
        assertSame(canvas, hero.canvas);
    }

    @Test
    public void menuWrapsBothWaysAndFireOrLeftSoftKeyActs() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        // UP on item 0 wraps to index 6, and DOWN from there wraps back to 0, so the menu has
        // seven items.
        Phone.press(canvas, Canvas.UP);
        assertEquals(6, canvas.menu.getSelected());
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(0, canvas.menu.getSelected());

        Phone.select(canvas, 1);
        // The left soft key on item 1 opens its page and sets paused. While the page is open, DOWN
        // leaves the selection at 1, and FIRE closes the page.
        Phone.press(canvas, Phone.LEFT_SOFT);
        assertTrue(canvas.paused);
        Phone.press(canvas, Canvas.DOWN);
        assertEquals("the open page holds the menu", 1, canvas.menu.getSelected());
        Phone.press(canvas, Canvas.FIRE);
        assertFalse(canvas.paused);
    }

    @Test
    public void playAimsShootsAndKills() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        // With an empty store, FIRE on item 0 first shows the loading screen. The level loads on
        // its own, so the test waits for state 4, the level's text. A second FIRE starts play,
        // state 2.
        Phone.press(canvas, Canvas.FIRE);
        assertTrue(canvas.loadingScreen);
        Phone.waitFor(() -> canvas.levelActive && canvas.level.getState() == 4);
        GameScreen level = canvas.level;
        assertEquals(1, level.getLevel());
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor(() -> level.getState() == 2);

        int x = level.crosshair.x;
        int time = (Integer) Phone.get(level, "timeLeft");
        // RIGHT is held with keyPressed alone, since Phone.press would let it go at once. A
        // falling timeLeft shows the level clock runs during play.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        Phone.waitFor(() -> level.crosshair.x > x);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        Phone.waitFor(() -> (Integer) Phone.get(level, "timeLeft") < time);

        Player shooter = (Player) Phone.get(level, "shooter");
        // Holding FIRE spends shots, which count down from 20.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> shooter.shots < 20);
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));

        // One kill marks one of the two enemies as dying and sets sound 1 playing.
        Phone.kill(canvas, 1);
        assertTrue(level.enemies[0].dying || level.enemies[1].dying);
        Phone.waitFor(() -> SoundManager.sounds[1].getState() == Sound.SOUND_PLAYING);
    }

    @Test
    public void enemyAttacksCostHealthAndNoHealthEndsTheGame() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        GameScreen level = Phone.play(canvas);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Phone.waitFor(() -> level.healthBarWidth < 40);
        assertEquals(2, level.getState());

        ((Player) Phone.get(level, "shooter")).health = 1;
        // With health forced to 1 by reflection, the next attack ends the game: state 5 and a bar
        // of width 0.
        Phone.waitFor(() -> level.getState() == 5);
        assertEquals(0, level.healthBarWidth);
    }

    @Test
    public void aHitEnemyCountsOnceUntilItsDeathEnds() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        GameScreen level = Phone.play(canvas);
        Enemy enemy = level.enemies[0];
        boolean[] dying = new boolean[2];
        int deaths = 0;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // For 2.5 seconds with FIRE held, the crosshair is pinned on enemy 0. FIRE is then let go,
        // and the loop runs 300 ms more so a death in progress can finish.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end + 300; Thread.sleep(5)) {
            if (System.currentTimeMillis() < end) {
                level.crosshair.x = enemy.x + 4;
                level.crosshair.y = enemy.y + 10;
            } else {
                canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
            }
            // Counts each change from not dying to dying, polled every 5 ms. If hits on an enemy
            // that is already dying raised kills again, kills would run ahead of deaths and the
            // last assertion would fail.
            for (int i = 0; i < 2; i++) {
                if (level.enemies[i].dying && !dying[i]) {
                    deaths++;
                }
                dying[i] = level.enemies[i].dying;
            }
        }
        // At least two deaths means enemy 0 came back and was killed again inside the window.
        assertTrue(deaths >= 2);
        assertEquals(deaths, (int) (Integer) Phone.get(level, "kills"));
    }

    @Test
    public void theShooterReloadsAfterTwentyShots() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        Player shooter = (Player) Phone.get(Phone.play(canvas), "shooter");
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // Holding FIRE spends all 20 shots, after which the shooter enters state 1. Once FIRE is
        // released it returns to state 0 with 20 shots.
        Phone.waitFor(() -> shooter.shots == 0);
        Phone.waitFor(() -> shooter.getState() == 1);
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> shooter.shots == 20 && shooter.getState() == 0);
    }

    @Test
    public void aWonLevelSumsItsSummaryThenFireOpensTheNextLevel() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        GameScreen level = Phone.play(canvas);
        Phone.kill(canvas, 15);
        Phone.waitFor(() -> level.getState() == 3 && GameScreen.canAdvance);
        int timeLeft = (Integer) Phone.get(level, "timeLeft");
        // The score is 10 per kill plus 5 per second left: with 40 seconds left, 15 * 10 + 40 * 5
        // = 350. Winning level 1 unlocks level 2.
        assertEquals(15 * 10 + timeLeft * 5, level.totalScore);
        assertEquals(2, GameScreen.unlockedLevel);

        Phone.press(canvas, Canvas.FIRE);
        // FIRE on the summary opens the next level's text, state 4, on the same GameScreen object.
        assertEquals(4, level.getState());
        assertEquals(2, level.getLevel());
    }

    @Test
    public void timeUpShowsTheScoreScreenThenTheUploadPrompt() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        GameScreen level = Phone.play(canvas);
        // Forcing timeLeft to 0 ends level 1 on time. The score screen comes without the win text,
        // and FIRE from it drops the level and shows the upload prompt.
        Phone.set(level, "timeLeft", 0);
        Phone.waitFor(() -> level.getState() == 5 && GameScreen.canAdvance);
        assertFalse("score screen, not the win text", GameScreen.showWinText);
        Phone.press(canvas, Canvas.FIRE);
        assertTrue(canvas.showUpload);
        assertNull(canvas.level);
    }

    /** With a record whose score unlocks that level, "开始游戏" opens the level map. */
    private static MainCanvas openTheLevelMap(String unlocked) throws Exception {
        // The record's score string carries the unlocked level. With it stored, FIRE on item 0
        // opens the level map, state 1, whereas from an empty store play() goes straight to state
        // 4.
        MainCanvas canvas = Phone.start(new ScoreRecord("a::b::c::", 0, unlocked)).canvas;
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor(() -> canvas.levelActive && canvas.level.getState() == 1);
        return canvas;
    }

    /** On the level map FIRE tries level 3. */
    private static MainCanvas tryLevelThree(String unlocked) throws Exception {
        MainCanvas canvas = openTheLevelMap(unlocked);
        // Two DOWNs from the map's first entry reach level 3.
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        return canvas;
    }

    @Test
    public void theLastLevelWonShowsTheWinTextThenTheScoreScreen() throws Exception {
        MainCanvas canvas = tryLevelThree("3");
        GameScreen level = canvas.level;
        assertEquals(3, level.getLevel());
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor(() -> level.getState() == 2);
        // As the last level, winning level 3 ends in state 5 with the win text first. The next
        // FIRE swaps it for the score screen, and a second FIRE leads to the upload prompt.
        Phone.kill(canvas, 35);
        Phone.waitFor(() -> level.getState() == 5 && GameScreen.canAdvance);
        assertTrue(GameScreen.showWinText);

        Phone.press(canvas, Canvas.FIRE);
        assertFalse(GameScreen.showWinText);
        Phone.press(canvas, Canvas.FIRE);
        assertTrue(canvas.showUpload);
    }

    @Test
    public void theLevelMapRefusesALockedLevel() throws Exception {
        MainCanvas canvas = tryLevelThree("2");
        GameScreen level = canvas.level;
        // With only level 2 unlocked, FIRE on level 3 leaves the map in state 1, while level 2
        // opens.
        assertEquals(1, level.getState());

        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(4, level.getState());
        assertEquals(2, level.getLevel());
    }

    @Test
    public void anEarlierLevelChosenOnTheMapKeepsTheLaterLevelsUnlocked() throws Exception {
        MainCanvas canvas = openTheLevelMap("3");
        GameScreen level = canvas.level;
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(1, level.getLevel());
        // Choosing level 1 from the map keeps unlockedLevel at 3. Winning level 1, which from a
        // fresh start sets it to 2, does not lower it.
        assertEquals(3, GameScreen.unlockedLevel);

        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor(() -> level.getState() == 2);
        Phone.kill(canvas, 15);
        Phone.waitFor(() -> level.getState() == 3 && GameScreen.canAdvance);
        assertEquals(3, GameScreen.unlockedLevel);
    }

    @Test
    public void pauseMenuAndRightSoftKeyResumeTheSameLevel() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        GameScreen level = Phone.play(canvas);
        Phone.press(canvas, Phone.LEFT_SOFT);
        // In play, the left soft key opens the pause menu, mode 2. FIRE on its item returns to the
        // same level, still in state 2.
        assertTrue(canvas.menuActive);
        assertFalse(canvas.levelActive);
        assertEquals(2, canvas.menu.getMode());
        Phone.press(canvas, Canvas.FIRE);
        assertTrue(canvas.levelActive);
        assertSame(level, canvas.level);
        assertEquals(2, level.getState());
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.press(canvas, Phone.LEFT_SOFT);
        assertTrue("the left soft key on 继续游戏 resumes too", canvas.levelActive);

        // The right soft key switches between play and the menu, keeping the same GameScreen.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        assertFalse(canvas.levelActive);
        Phone.press(canvas, Phone.RIGHT_SOFT);
        assertTrue(canvas.levelActive);
        assertSame(level, canvas.level);
    }

    @Test
    public void soundToggleAndTheInfoPages() throws Exception {
        MainCanvas canvas = Phone.start().canvas;
        Phone.select(canvas, 2);
        // Each FIRE on item 2 flips GameScreen.soundEnabled and rewrites item 2's label to the
        // escaped text asserted.
        Phone.press(canvas, Canvas.FIRE);
        assertFalse(GameScreen.soundEnabled);
        assertEquals("\u58F0\u97F3(\u5173\u95ED)", canvas.menu.items[2]);
        Phone.press(canvas, Canvas.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertEquals("\u58F0\u97F3(\u5F00\u542F)", canvas.menu.items[2]);

        Image screen = Image.createImage(canvas.width, canvas.height);
        // Painting each open page onto an off-screen image the size of the canvas runs that page's
        // drawing code, which must not throw.
        for (int page : new int[] {1, 3, 5}) {
            Phone.select(canvas, page);
            Phone.press(canvas, Canvas.FIRE);
            assertTrue(canvas.paused);
            canvas.paint(screen.getGraphics());
            Phone.press(canvas, Canvas.FIRE);
            assertFalse(canvas.paused);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Hero_N60 hero = Phone.start();
        MainCanvas canvas = hero.canvas;
        Phone.select(canvas, 6);
        // Item 6 ends the MIDlet: hero.canvas is cleared and the canvas's running flag drops.
        Phone.press(canvas, Canvas.FIRE);
        assertNull(hero.canvas);
        assertFalse(canvas.running);
    }
}
