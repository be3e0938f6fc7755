/*
 * Drives the game's full-screen display as a set of screens chosen by boolean flags: an intro
 * progress bar, the menu, a loading screen and the running GameScreen, with info pages and an
 * upload prompt drawn over them. The constructor starts the intro on its own thread. run()
 * repaints in a loop, switches from intro to menu once that thread has ended, builds the level
 * when the loading flag is set and copies the level's state into levelState. Key events reach the
 * menu or the level according to the flags, and confirm() makes most screen changes, reading the
 * levelState that run() last stored.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

import app.Navigator;

public final class MainCanvas extends FullCanvas
    implements Runnable
{
    /**
     * Screen size read once in the constructor; used for layout and passed to every Menu built
     * here.
     */
    public int width;
    public int height;
    public Thread introThread;
    /**
     * Loop condition of run(); stop() clears it.
     */
    public boolean running;
    /**
     * paint() tests introActive, loadingScreen, menuActive and levelActive in that order and draws
     * only the first that holds.
     */
    public boolean introActive;
    public boolean menuActive;
    public boolean levelActive;
    public boolean loadingScreen;
    /**
     * Set and cleared by confirm() for the menu's info pages; while true, run() stops repainting
     * and menu navigation is ignored.
     */
    public boolean paused;
    /**
     * Set after a completed level; paint() then draws the upload prompt and both soft keys pass
     * savedLevel to the save form.
     */
    public boolean showUpload;
    /**
     * Copy of level.getState() taken in run(); confirm() treats 5 as a finished level, and 2
     * shortens the loop pause. It keeps its last value after level is set to null.
     */
    public short levelState;
    public Hero_N60 midlet;
    public LoadingBar intro;
    public Menu menu;
    public GameScreen level;
    /**
     * Raised in confirm() to GameScreen.unlockedLevel whenever that is higher; the code here never
     * lowers it.
     */
    public static int bestScore = 0;
    /**
     * Level number passed to the GameScreen that startLevel() builds; starts as the midlet's
     * lastLevel and is set by setLevel() or after a completed level.
     */
    public int currentLevel;
    public int savedLevel;
    public Image loadingImage;
    public Image backgroundImage;
    public MainCanvas(Hero_N60 midlet)
    {
        width = getWidth();
        height = getHeight();
        introThread = null;
        running = true;
        introActive = true;
        menuActive = false;
        levelActive = false;
        loadingScreen = false;
        paused = false;
        level = null;
        // A failed image load is ignored and leaves that image field null.
        try
        {
            loadingImage = Image.createImage("/loading.gif");           
            backgroundImage = Image.createImage("/lvbg.png");
            
        }
        catch(Exception exception)
        {
        }        
        this.midlet = midlet;
        currentLevel = midlet.lastLevel;
        intro = new LoadingBar(70, "intro");
        menu = new Menu(width, height);
        // The intro runs on its own thread from construction; run() ends the intro phase once this
        // thread is no longer alive.
        introThread = new Thread(intro);
        introThread.start();
    }

    public final void paint(Graphics g)
    {
        // Only one base screen is drawn, chosen in the order intro, loading, menu, level; the info
        // page and upload prompt are then drawn on top.
        if(introActive)
            intro.drawProgress(g);
        else
            if(loadingScreen){
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                // Anchor 17 is HCENTER|TOP, so the image and the text are centred on x 88.
                g.drawImage(loadingImage, 88, 30, 17);
                g.setColor(0x333333);
                g.drawString("读取中", 88, 192, 17);
                
                }else if(menuActive && !loadingScreen)
                menu.paint(g);               
            else
                if(levelActive)
                    level.paint(g);
        // Info pages show only while paused with an item other than the first selected; confirm()
        // sets paused only for items 1, 3, 4 and 5, since item 2 is caught first as the sound
        // toggle.
        if(menu.getSelected() > 0 && paused==true)
           {
        	try {
        		 // Anchor 20 is TOP|LEFT; the background drawn at 0,0 covers the base screen
        		 // behind the page.
        		 g.drawImage(backgroundImage,0,0,20);
        		switch(menu.getSelected())
                {

                default:
                    break;

                case 3: // '\003'
                    drawScores(g);
                    break;

                case 4: // '\004'
                	g.setColor(255,0,0);
                	// Font arguments are face, style and size: 0, 1, 0 is system face, bold,
                	// medium size.
                	g.setFont(Font.getFont(0, 1, 0));
                	g.drawString("全球积分榜", width/2, 25, 17);
                    g.setColor(255,255,255);
                	g.setFont(Font.getFont(0, 0, 0));
                	g.drawString("检索全球积分榜", width/2, height/2-20, 17); 
                	g.drawString("将取决于网络运营商", width/2, height/2-5, 17);
                	g.drawString("以及手机兼容性", width/2, height/2+10, 17);
                    // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, placing the two labels in the
                    // bottom corners; for item 4 the left soft key calls midlet.initScreens and
                    // the right soft key calls confirm().
                    g.drawString("返回", width-8, height-25, 24);
                    g.drawString("继续", 8, height-25, 20);                   
                	break;
                case 5: // '\005'
                	g.setColor(255,0,0);
                	g.setFont(Font.getFont(0, 1, 0));
                	g.drawString("关于制作", width/2, 30, 17);
                    g.setColor(255,255,255);
                	g.setFont(Font.getFont(0, 0, 0));
                	g.drawString("你可知道Nimbus公司", width/2, height/2-50, 17);
                	g.drawString("出品的游戏都是精品!", width/2, height/2-35, 17);
                	g.drawString("现在就来体验一下", width/2, height/2-20, 17);
                	g.drawString("这同样激动人心", width/2, height/2-5, 17);
                	g.drawString("而又极美味的游戏.", width/2, height/2+10, 17);
                	g.drawString("更多精彩尽在", width/2, height/2+25, 17);
                	g.drawString("www.kite.example", width/2, height/2+40, 17);
                	g.drawString("Kite汉化组出品", width/2, height/2+55, 17);
                	g.drawString("tester汉化", width/2, height/2+70, 17);
                	break;
                case 1: // '\001'

                    g.setColor(255,0,0);
                	// Face 64 is the proportional face, used in bold for the title and plain for
                	// the text.
                	g.setFont(Font.getFont(64, 1, 0));
                	g.drawString("操作指南", 88, 25, 17);
                	g.setFont(Font.getFont(64, 0, 0));
                    g.setColor(255,255,255);
                    g.drawString("操纵杆:上-下-左-右", width / 2, height / 2 - 36, 17);
                    g.drawString("数字键:2-8-4-6     ", width / 2, height / 2 - 18, 17);
                    g.drawString("监视或锁定目标.", width / 2, height / 2 , 17);
                    g.drawString("-------------------------", width / 2, height / 2 + 18, 17);
                    g.drawString("确定键/5: 射击", width / 2, height / 2 + 36, 17);  
                    break;
                }
        		
        	} catch (Exception e) {
        	}
              
            
        }
        // Drawn last, so the prompt covers any screen or page drawn earlier in this method.
        if(showUpload)
        {
    		g.drawImage(backgroundImage,0,0,20);
            g.setColor(255,255,255);
        	// Size 8 is the small font size.
        	g.setFont(Font.getFont(0, 0, 8));
        	g.drawString("上传你的得分", width/2, 60, 17);
        	g.drawString("和全球游戏玩家", width/2, 75, 17);
        	g.drawString("来参与竞争.", width/2, 90, 17);
        	g.drawString("〔这主要取决于", width/2, 105, 17);
        	g.drawString("您的网络运营商", width/2, 120, 17);
        	g.drawString("以及手机的", width/2, 135, 17);
        	g.drawString("兼容性〕", width/2, 150, 17);
        	// The two answers sit at the left and right edges above the soft keys: the left soft
        	// key sends true to showSaveForm and the right one sends false.
        	g.drawString("是", 11, 180, 20);
        	g.drawString("否", width-11, 180, 24);               
        }
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Game actions go to the press handlers, each of which checks the flags itself; the raw
        // soft-key codes are tested after the switch.
        switch(getGameAction(keyCode))
        {
        case UP:
        case KEY_NUM2:
        	pressUp();
            break;

        case DOWN:
        case KEY_NUM8:
            pressDown();
            break;

        case RIGHT:
        case KEY_NUM6:
            pressRight();
            break;

        case LEFT:
        case KEY_NUM4:
            pressLeft();
            break;

        case FIRE:
        case KEY_NUM5:
            confirm();
            break;

        default:
            break;
        }
        // -6 is the left soft key on Nokia devices; it is handled apart from the game actions. A press
        // that acts on the menu does not also act on the level it may have just resumed.
        if(keyCode == -6){
        	if (menuActive)
        	{
                // On item 4 the left soft key hands the canvas to midlet.initScreens; on any other
                // item it acts like confirm().
                if (menu.getSelected()== 4)
                
                {
                	this.midlet.initScreens(this);                    
                } else {
                	this.confirm();
                }
        	}
        	else if (levelActive)
        	{
        		// Opens the pause menu in mode 2 while keeping level, so item 0 of that menu
        		// resumes the same level in confirm() instead of loading a new one.
        		this.levelActive = false;
                this.menuActive = true;
                menu = null;
                this.menu = new Menu(width, height, 2);
        	}
        	if(showUpload)
        	{
        		this.midlet.showSaveForm(this.savedLevel, true);
        	}
        };
        // The other soft key: outside the menu it toggles levelActive, which stops level drawing
        // and input without dropping level; in the menu it confirms item 4; on the upload prompt
        // it answers no.
        if(keyCode == -7){
        	if (level != null && menuActive != true)
            {
                levelActive = !levelActive;
            }
        	if((menuActive) && (menu.getSelected()==4))
        	{
        		confirm();
        	}
        	if(showUpload)
        	{
        		this.midlet.showSaveForm(this.savedLevel, false);
        	}
        };
    }

    /**
     * Repeats are ignored; level movement lasts from a press until the matching release calls
     * level.stop().
     */
    public final synchronized void keyRepeated(int i)
    {
    }

    public final synchronized void keyReleased(int code)
    {
        switch(getGameAction(code))
        {
        default:
            break;

        case UP:
        case KEY_NUM2:
        	releaseUp();
            break;

        case DOWN:
        case KEY_NUM8:
            releaseDown();
            break;

        case RIGHT:
        case KEY_NUM6:
            releaseRight();
            break;

        case LEFT:
        case KEY_NUM4:
            releaseLeft();
            break;

        case FIRE:
        case KEY_NUM5:
            releaseFire();
            break;
        }
    }

    /**
     * Every direction release stops the level's movement, whichever direction was held.
     */
    private void releaseUp()
    {
        if(levelActive)
            level.stop();
    }

    private void releaseDown()
    {
        if(levelActive)
            level.stop();
    }

    private void releaseLeft()
    {
        if(levelActive)
            level.stop();
    }

    private void releaseRight()
    {
        if(levelActive)
            level.stop();
    }

    private void releaseFire()
    {
        if(levelActive)
            level.releaseFire();
    }

    /**
     * Menu moves are blocked while paused, so the info page on screen stays tied to the selected
     * item.
     */
    private void pressUp()
    {
        if(menuActive && !paused)
            menu.moveUp();
        if(levelActive)
            level.moveUp();
    }

    private void pressDown()
    {
        if(menuActive && !paused)
            menu.moveDown();
        if(levelActive)
            level.moveDown();
    }

    private void pressRight()
    {
        if(levelActive)
            level.moveRight();
    }

    private void pressLeft()
    {
        if(levelActive)
            level.moveLeft();
    }

    /**
     * Takes the first matching case: start or resume from item 0, fire in a running level, leave a
     * finished level, then the exit, sound and info-page items.
     */
    private void confirm()
    {
        if(menu.getSelected() == 0 && !levelActive && menuActive)
            try
            {
                // Mode 2 is the pause menu built in keyPressed(), whose level still exists, so
                // play resumes at once; otherwise the loading flag makes run() build a new level.
                if(menu.getMode() == 2)
                {
                    loadingScreen = false;
                    menuActive = false;
                    levelActive = true;
                } else
                {
                    loadingScreen = true;
                    menuActive = false;
                }
            }
            catch(Exception exception)
            {
            }
       else if(levelActive && levelState != 5)
            {
                // bestScore keeps the highest unlockedLevel seen.
                if(bestScore < GameScreen.unlockedLevel)
                {
                    bestScore = GameScreen.unlockedLevel;
                }
                level.onFire();
        }
        else if(levelState == 5 && levelActive && GameScreen.canAdvance)
        {
            if(bestScore < GameScreen.unlockedLevel)
            {
                bestScore = GameScreen.unlockedLevel;
            }
            // Without win text the level is left: a fresh main menu is built, the upload prompt is
            // shown and the level is dropped; with win text the press goes to the level instead.
            if(!GameScreen.showWinText)
            {
                                System.out.println((new StringBuffer("level")).append(level.getLevel()).toString());
                menu = null;
                            menu = new Menu(width, height);
                            showUpload = true;
                // Before level is dropped, savedLevel receives the level's total score, which is
                // then passed to showSaveForm.
                currentLevel = level.getLevel()-1;
                savedLevel = level.totalScore;
                // menuActive stays false here, so paint() draws only the upload prompt until a
                // soft key answers it.
                levelActive = false;
                level.pause();                                         
                                              level = null;
            } else
            {
                level.onFire();
            }
        } else
            if(menu.getSelected() == menu.itemCount - 1)
            {
                if(levelActive)
                    level.release();
                midlet.destroyApp(false);
                Navigator.exit(4);
            } else
                if(menu.getSelected() == 2)
                {
                    // After toggling, the label of item 2 is rewritten to match the new
                    // soundEnabled value.
                    GameScreen.toggleSound();
                    if(!GameScreen.soundEnabled)
                        menu.setItem(menu.getSelected(), "\u58F0\u97F3(\u5173\u95ED)");
                    else
                        menu.setItem(menu.getSelected(), "\u58F0\u97F3(\u5F00\u542F)");
                } else
                if(menu.getSelected()==2||menu.getSelected()==4||menu.getSelected()==5||menu.getSelected()==1||menu.getSelected()==3)
                {
                    // A first press pauses and shows the page for the selected item; a second
                    // press unpauses.
                    if(!paused)
                    {
                        paused = !paused;
                        // run() skips repaint while paused, so this call draws the page once.
                        repaint();
                    } else
                    {
                        paused = !paused;
                    }
                }
    }
    /**
     * Called by run() while loadingScreen is set and no level exists; clearing loadingScreen here
     * stops run() from building a second level.
     */
    private void startLevel()
    {
        level = new GameScreen(this, currentLevel);
                System.out.println((new StringBuffer("new GameCanvas ")).append(currentLevel).toString());
        level.onFire();
        levelActive = true;
        loadingScreen = false;
    }

    public final void stop()
    {
        running = false;
    }

    public final void setLevel(int levelVal)
    {
        currentLevel = levelVal;
    }

    public final void run()
    {
        
        // Each pass repaints unless paused, builds a pending level, ends the intro once its thread
        // has finished, reads the level state and sleeps 100 or 200 ms.
        while(running)
        {
            if(!paused)
                repaint();
            if(loadingScreen && level == null){
                               System.out.println((new StringBuffer("bef:")).append(Runtime.getRuntime().freeMemory()).toString());
                // Memory is collected before the new GameScreen is built, with free memory printed
                // before and after.
                System.gc();
                               System.out.println((new StringBuffer("aft:")).append(Runtime.getRuntime().freeMemory()).toString());
                startLevel();
                
                }
            if(!introThread.isAlive() && introActive)
                try
                {
                    introActive = false;
                    menuActive = true;
                }
                catch(Exception exception)
                {
                }
            // A local copy is tested and used, so a key event setting the level field to null
            // between the test and the call does not reach getState().
            GameScreen current = level;
            if(current != null)
            {
                levelState = current.getState();
            }
            try
            {
                // State 2 doubles the loop rate: 100 ms between passes instead of 200.
                if(levelState == 2) {
                    Thread.sleep(100L);
                }
                else
                {
                    Thread.sleep(200L);
                }
            }
            catch(Exception exception1)
            {
            }
        }
    }

    /**
     * Lists stored scores in enumeration order inside a rounded frame, one row every 20 px from y
     * 75; a row whose y passes 170 ends the method, so at most five rows show (75, 95, 115, 135,
     * 155).
     */
    private void drawScores(Graphics graphics)
    {
        RecordEnumeration recordEnumeration = midlet.enumerateRecords();
        int i = 75;
        graphics.setColor(255,0,0);
    	graphics.setFont(Font.getFont(0, 1, 0));
        graphics.setColor(255,255,255);
    	graphics.setFont(Font.getFont(0, 1, 8));
    	graphics.drawString("积分排行", 88, 25, 17);
        graphics.drawRoundRect(10, 45, width-20, height-55, 30, 25);
        // This line marks the bottom of the row area, matching the y 170 limit below.
        graphics.drawLine(10, 170, width-10, 170);
    	graphics.drawString("名字", 60, 55, 17);
    	graphics.drawString("  得分", 115, 55, 17);
        while(recordEnumeration.hasNextElement()) 
        {
            try
            {                  
                   ScoreRecord  scoreRecord = ScoreRecord.fromBytes(recordEnumeration.nextRecord());                 
                
                // Rows use the monospace face (0x20).
                graphics.setFont(Font.getFont(0x20, 0, 0));
                if(i > 170) return;
                                
                graphics.drawString((new StringBuffer(String.valueOf(ScoreRecord.getName()))).append("     ").append(scoreRecord.getScore()).toString(), 88, i, 17);
                // Each row gets a separator 3 px above its text.
                graphics.drawLine(10, i-3, width-10, i-3);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                System.out.println();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                
                               System.out.println(ex.toString());
            }
            
            // The row position advances even when a record fails to read, so a failed record
            // leaves an empty row.
            i +=20;
        }
    }
}
