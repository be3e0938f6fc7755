/*
 * Runs an aim-and-shoot game on a canvas. onFire and the move methods set flags and switch the
 * phase held in state. paint, called once per frame, draws the current phase and calls update,
 * which advances the timer, shots, enemy attacks and the level-end check. loadLevel resets the
 * counters and starts each enemy slot on its own thread; checkLevelEnd then moves play to a
 * summary phase, where drawSummary tallies points one frame at a time into levelScores and
 * totalScore. The static flags canAdvance, soundEnabled, showWinText and unlockedLevel are shared
 * by every instance.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game logic runs on the painting thread: update only advances when paint is called with
 * levelActive true and a phase other than 1 or 4.
 */
public final class GameScreen
{
	/**
	 * Set by drawSummary and drawEndScreen once the tally is finished; onFire only advances from
	 * phase 3 while it is true, and checkLevelEnd clears it when a level ends.
	 */
	public static boolean canAdvance = false;
	public static boolean soundEnabled = true;
	/**
	 * Chooses the victory text over the score screen in drawEndScreen; resetDefaults sets it,
	 * while leaving the intro or firing in phase 5 clears it, so a lost game shows the score
	 * screen.
	 */
	public static boolean showWinText = true;

	public Thread gameThread;

	/**
	 * Fixed layout size used to centre the intro and end texts; the crosshair bounds use centerX
	 * and centerY, taken from the real canvas, instead.
	 */
	public int screenWidth = 176;
	public int screenHeight = 208;

    /**
     * Screen phase: 0 just loaded, 1 level map, 2 playing, 3 level won with another to follow, 4
     * level intro, 5 game over or final level won.
     */
    private short state;

	public Enemy[] enemies;
	/**
	 * Exact kill count that wins the level; kills grows by one at a time, so checkLevelEnd can
	 * test it for equality.
	 */
	private int killTarget;
	private int enemySlots = 2;

	private int centerX;
	private int centerY;

	private int hitsPerLife;

	public boolean levelActive;
	private int kills;
	/**
	 * Upper bound for nextRandom, so enemy types are drawn from 1 to 6.
	 */
	private int spawnRange;
	/**
	 * -1 for no result, 0 for a miss and 1 for a hit; update resets it to -1 every third tick, so
	 * a repeated result can trigger its sound again.
	 */
	private int aimTarget;
	/**
	 * Last value seen by trackTarget; starting at -1 means a first -1 plays nothing.
	 */
	private int lastTarget = -1;
	/**
	 * Decremented once per ten update calls and stopped at -1, which checkLevelEnd reads as time
	 * up.
	 */
	private int timeLeft;

	/**
	 * Units still to be tallied by drawSummary, one per frame; killPoints and timePoints hold the
	 * running totals that are shown.
	 */
	private int killPointsPending;
	private int timePointsPending;

	private int killPoints;
	private int timePoints;

	public int totalScore;
	/**
	 * Score of each level, indexed by level-1; replaying a level overwrites its entry, so
	 * totalScore counts each level once.
	 */
	private int[] levelScores;


	private FullCanvas canvas;

	private SoundManager sound;

	private String message;


	private int cooldown;

	public Image background;
	public Image wall;
	public Image car;
	public Image levelBanner;

	public Image levelBackground;
	public Image topBar;
	public Image scorePanel;
	public Image livesIcon;
	public Image timeIcon;
	public Image scoreIcon;
	public Image killsIcon;
	public Image playerIcon;

	/**
	 * Loaded only by level 1, and paint only calls drawWalkFrame on level 1.
	 */
	public Image[] spriteFrames;
	private Image gameOverImage;

	/**
	 * Exists only in phase 1; onFire drops it once a level is chosen.
	 */
	private Menu levelMap;

	/**
	 * Loads the shared screen images, creates the crosshair, the enemy slots
	 * and the shooter, then loads the starting level.
	 */
   public GameScreen(FullCanvas canvas,int level) {     
	// Level 0 is treated as 1, so unlockedLevel and the starting level are at least 1.
	if(level==0){
	unlockedLevel=level+1;}else{
	unlockedLevel=level;}
	random = new Random();
    centerX = (canvas.getWidth() / 2);     
    centerY = (canvas.getHeight() / 2);     
    this.level = unlockedLevel;
    spawnRange = 6;     
    this.canvas = canvas;
    setLevelBg();
    crosshair = new ImageSprite(centerX, centerY);
    crosshair.setVisible(true);     
    // enemySlots and levelCount, declared further down, already hold their values here because
    // field initializers run before the constructor body, so this makes two slots and three
    // levelScores entries.
    enemies = new Enemy[enemySlots];
    shooter = new Player();
    sound = new SoundManager();
    levelScores = new int[levelCount];
    // Leaves state at 0 and every slot filled, ready for the first onFire.
    loadLevel(this.level);
	}	
	

   /**
    * Loads the images shared by all levels; a missing image only prints a stack trace and leaves
    * its field null.
    */
   private void setLevelBg(){
    try{
    	this.gameOverImage = Image.createImage("/gover.png");
    	this.topBar = Image.createImage("/m_top.png");
    	this.levelBackground = Image.createImage("/lvbg.png");
    	this.playerIcon = Image.createImage("/p.png");
    	this.scorePanel = Image.createImage("/tals.png");
    	this.livesIcon = Image.createImage("/lvs.png");
    	this.timeIcon = Image.createImage("/tbnus.png");
    	this.scoreIcon = Image.createImage("/score.png");
    	this.killsIcon = Image.createImage("/kills.png");
    	
    }catch(Exception e){e.printStackTrace();}
    }
   
   

	/**
	 * Resetting showWinText here is what lets the final-level path in checkLevelEnd show the
	 * victory text.
	 */
	private void resetDefaults(){
		 
		 this.cooldown = 3;
		 this.spawnX = 20;
		 this.spawnY = 50;
		 showWinText = true;
		 	}
	
	/**
	 * Resets the per-level counters, refills the enemy slots and loads that level's background,
	 * wall and car. Levels other than 1 to 3 match no case, so the slots stay null. It returns
	 * false and clears levelActive only if an exception escapes; failed image loads are caught
	 * inside and leave fields null.
	 */
	private boolean loadLevel(int level){
		resetDefaults();
		update();
		int i;
		// Clearing every slot makes spawnEnemies build fresh Enemy objects for the new level
		// instead of restarting old ones.
		for ( i = 0; i < enemies.length; i++) {
    		if (enemies[i] != null) {
    	  	  enemies[i] = null;
    		}
    	}
		try{
			switch(level){
			case 1:
			{
				message="A preemptive neutralization drill has stirred up the members of the Kill4Thrills terrorist Unit! The Hero must take them down or else succumb to their anarchy! \n\n Use the joystick to set your aim and hit fire to shoot or use 2,4,5,6 and 8 on the number pad.";
				killTarget = 15;
				kills = 0;
				// The lower hitsPerLife is on later levels, the fewer enemy hits it takes
				// to lose a life.
				hitsPerLife = 15;
				healthBarWidth = 40;
				hitCount = 1;
				levelActive = true;
				timeLeft = 120;
				this.level = 1;
				// Spawning comes after this.level is set, because each new Enemy is built with the
				// current level.
				spawnEnemies();
				
				spriteFrames = new Image[3];
					try {
						background = Image.createImage("/bg.png");
						wall = Image.createImage("/wall.png");
						car = Image.createImage("/car.png");
						int index=0;
						for (; index < spriteFrames.length;index++) {
							spriteFrames[index] = Image.createImage("/s"+index+".png");
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						
					}
					break;
				}
			
			case 2:
			{
				message="If you've reached this far, you're still alive! For how long, only time will tell, the terrorists have replenished their forces and are coming down heavily! A true Hero shall emerge….";
				killTarget = 25;
				kills = 0;
				hitsPerLife = 10;
				healthBarWidth = 40;
				hitCount = 1;
				levelActive = true;
				timeLeft = 120;
				this.level = 2;
				spawnEnemies();
				
				try {
					background = Image.createImage("/bg2.png");
					wall = Image.createImage("/wall2.png");
					car = Image.createImage("/car2.png");
				} catch (Exception e1) {
					e1.printStackTrace();
					
				}
			
				break;
			}
			case 3:
			{
				message="Congrats Hero! That’s what the kids, the news journals, and the TV stations are calling you! You’ve earned your title but will you be able to retain it? The enemy forces have come together for one last strike…the last for whom is the question?";
				killTarget = 35;
				kills = 0;
				hitsPerLife = 5;
				healthBarWidth = 40;
				hitCount = 1;
				levelActive = true;
				timeLeft = 120;
				this.level = 3;
				spawnEnemies();
				
				try {
					background = Image.createImage("/bg3.png");
					
					wall = Image.createImage("/wall3.png");
					car = Image.createImage("/car3.png");
				} catch (Exception e1) {
					e1.printStackTrace();
					
				}
								
				break;
			}
	  	}    	
  	
            // Empty tallies keep the previous level's summary out of drawSummary.
            killPointsPending = 0;
            timePointsPending = 0;
            killPoints = 0;
            timePoints = 0;
            // Never lowers the unlock: replaying level 1 with unlockedLevel 3 leaves it at 3.
            unlockedLevel = Math.max(unlockedLevel, this.level);
            this.summaryTicks = 0;
            // Callers that start play overwrite this with 4 straight after.
            state = 0;
  	    // The banner name is built from the requested level, e.g. level 2 reads /level2.png.
  	    try {levelBanner = Image.createImage(new StringBuffer().append("/level").append(level).append(".png").toString());}
		catch(Exception e){e.printStackTrace();}
  		
  		return true;
    	}catch(Exception e){
    		e.printStackTrace();levelActive=false; return false;
    	}
  	}

	//
	// Navigation and action methods

		
	public void moveLeft() {
		// Direction 2 makes update shift the crosshair 8 pixels left per tick until stop clears
		// moving; chooseLane gets the crosshair x from before the move.
		shooter.setState(3);
		shooter.chooseLane(this.crosshair.x);
		moveDirection = 2;
		moving=true;
				

			}
		 

		/**
		 * Direction 1 moves the crosshair 8 pixels right per tick.
		 */
		public void moveRight() {
			shooter.setState(3);
			shooter.chooseLane(this.crosshair.x);
			moveDirection = 1;
			moving=true;
		}

		
		/**
		 * Direction 4 moves the crosshair up; on the level map it also moves the selection.
		 */
		public void moveUp() {
				
			shooter.setState(3);
			moveDirection = 4;
			moving = true;
			if (state == 1) {
				levelMap.moveUp();
			}
			
		}

		/**
		 * Direction 3 moves the crosshair down, with the same map handling as moveUp.
		 */
		public void moveDown() {
			shooter.setState(3);
			moveDirection = 3;			
			moving = true;
			if (state == 1) {
				levelMap.moveDown();
				}
		}


	/**
	 * Ends crosshair movement and the shooter's move pose; fire is released separately, so it can
	 * stay held.
	 */
	public void stop(){
		shooter.setState(0);
		moving = false;
		}


	/**
	 * Drives the phases from the fire key: 0 goes to the intro on the first level or to the map, 1
	 * loads a selected unlocked level, 4 starts play, 2 requests a shot, 3 advances once the tally
	 * is done, and 5 turns the end screen into the score view.
	 */
	public void onFire() {
				   // no level map on the first level
		    if(state==0)
		    {
			if(unlockedLevel==1)
		    {
				// A shooter thread starts only when leaving phase 0 or 1; advancing from phase 3
				// starts none and calls shooter.reset instead.
				this.gameThread = new Thread(shooter);
				this.gameThread.start();
				// At 3, drawWalkFrame shows sprite 0 once and then moves on to sprite 1.
				this.animFrame=3;
				state=4;
		    }
				// otherwise show the level map
				else{
				
				levelMap = new Menu( 2 * centerX, 2 *centerY,state);
				
		    	state=1;
			}
		    }
			else if(state==3 && canAdvance){
				// Incremented before loadLevel, so from level 2 this loads 3; the final level
				// never reaches phase 3, since checkLevelEnd sends it to 5.
				this.level++;
				loadLevel(level);
				shooter.reset();
				this.animFrame=3;
				state=4;
				return;
			}
			else if(state==4){
				
				// Also turns off the victory text, so a later loss shows the score screen.
				state=2; showWinText=false;return;
				
			}
			
			else if(state==2 ){fireRequested=true;}
			
			else if(state==5){
				// A press in phase 5 switches drawEndScreen from the victory text to the game-over
				// image with the score.
				showWinText=false; canAdvance=true;
				
				return;
			}

			else if(state==1){
				// The map selection is 0-based, so only levels up to unlockedLevel can be chosen.
				if(this.levelMap.getSelected()<=unlockedLevel-1){
					
					// Selection 0 loads level 1, selection 1 loads level 2, and so on.
					loadLevel( this.levelMap.getSelected()+1);
					levelCount=3;
					this.gameThread = new Thread(shooter);
					this.gameThread.start();
					state=4;
					// moveUp and moveDown only touch the map in phase 1, so dropping it here is
					// enough.
					levelMap=null;
				}
			}
		}

			

	/**
	 * Clearing fireRequested stops update from shooting again on every tick.
	 */
	public void releaseFire() {
			fireRequested = false;
				shooter.setState(0);
	}

	//
	// Game logic

	private void update() {
		// One game tick, driven by paint; nothing happens outside phase 2 or after pause clears
		// running.
		if(running && state==2){
			if (state != 5 && timeLeft != -1) {
				// Trace: tickCounter starts at 10, so the first tick decrements timeLeft and
				// resets it. It then counts 1 to 10, decrementing once every ten ticks and
				// clearing aimTarget at 3, 6 and 9.
				if (tickCounter == 10) {
					tickCounter = 0;
					timeLeft--;
				} else if (tickCounter % 3 == 0) {
					aimTarget = -1;
				}
				tickCounter++;
			}

			// check if fired and not already attacking...
			if (fireRequested) {
				// fireRequested stays true until releaseFire, so a held key shoots again on every
				// tick in which the shooter's state is not 1.
				if (shooter.getState() != 1) {
					shooter.requestAttack();
					shooter.setState(3);
					// The hit test runs right after requestAttack, so hitThisTick is ready for
					// updateAimTarget later in this tick.
					checkPlayerHits();
				}
			}

			// Enemy attacks are counted on every tick, whether or not the player fired.
			checkEnemyHits();

				// crosshair movement

			if (moving) {
									// if moving left or right
				if(moveDirection == 1 || moveDirection == 2){

						if(moveDirection == 2) moveStep = -8;
						if(moveDirection == 1) moveStep = 8;

						// prevent crosshair from going off-screen

						if((crosshair.x + moveStep) >= centerX * 2 || (crosshair.x + moveStep) <= 0){
							moveStep = 0;
						}

						crosshair.x += moveStep;

					// if moving up or down
				}
				else {
				
					if(moveDirection == 4) moveStep = -8;
					if(moveDirection == 3) moveStep = 8;

					// keep the crosshair inside the playfield rows
					if((crosshair.y + moveStep) >= 145 || (crosshair.y + moveStep) <= 14){
						moveStep = 0;
					}

					crosshair.y += moveStep;
				}
			}

			// play a sound when the aim target changes

			if (trackTarget(updateAimTarget())) {
				playSound(aimTarget);
			}

			// Run last, so it sees this tick's kills, time and health.
			checkLevelEnd();
			
		}
	}
	
	/**
	 * Draws the level intro, the level map or the running level,
	 * then the level summary once its countdown has run out.
	 */
	public final void paint(final Graphics graphics){		
		// levelActive is false after a won level, so the summary below draws alone.
		if(levelActive){
			if(state==4){
				graphics.drawImage(levelBackground,0 ,0, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255,255,255);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				switch(level){
				case 1:
					graphics.drawString("先发制人的中立训练", screenWidth/2, screenHeight/2 - 80, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("激起红色革命", screenWidth/2, screenHeight/2 - 65, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("恐怖分子的叛乱! ", screenWidth/2, screenHeight/2 - 50, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("英雄必须站出来", screenWidth/2, screenHeight/2 - 35, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("与他们进行对抗", screenWidth/2, screenHeight/2 - 20, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("使他们屈服于", screenWidth/2, screenHeight/2 - 5, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("政府控制之内.", screenWidth/2, screenHeight/2 + 10, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("使用操作杆上下左右", screenWidth/2, screenHeight/2 + 25, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("或者数字键 2.8.4.6", screenWidth/2, screenHeight/2 + 40, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("监视或瞄准你的目标", screenWidth/2, screenHeight/2 + 55, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("按确定键/'5' 键开火", screenWidth/2, screenHeight/2 + 70, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(playerIcon, screenWidth/2,screenHeight/2 + 85,Graphics.TOP | Graphics.HCENTER);
					
					break;
				case 2:
					graphics.drawString("假如你过了这关", screenWidth/2, screenHeight/2 - 60, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("还仍然活着!", screenWidth/2, screenHeight/2 - 45, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("能活多久,", screenWidth/2, screenHeight/2 - 30, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("只有时间才可以证明", screenWidth/2, screenHeight/2 - 15, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("那些恐怖分子们", screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("他们已经加强了武装", screenWidth/2, screenHeight/2 + 15, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("你的处境越来越危险!", screenWidth/2, screenHeight/2 + 30, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("真正的英雄就此产生!", screenWidth/2, screenHeight/2 + 45, Graphics.TOP | Graphics.HCENTER);					
					graphics.drawImage(playerIcon, screenWidth/2,screenHeight/2 + 85,Graphics.TOP | Graphics.HCENTER);
					break;
				case 3:
					graphics.drawString("英雄,祝贺你! ", screenWidth/2, screenHeight/2 - 80, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("孩子们,新闻记者们", screenWidth/2, screenHeight/2 - 65, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("和电视台就是这样", screenWidth/2, screenHeight/2 - 50, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("称呼你的!", screenWidth/2, screenHeight/2 - 35, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("你出名了!", screenWidth/2, screenHeight/2 - 20, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("下面的问题是,", screenWidth/2, screenHeight/2 - 5, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("你能保住这个名头么?", screenWidth/2, screenHeight/2 + 10, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("各种敌对力量联合起来", screenWidth/2, screenHeight/2 + 25, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("准备孤注一掷", screenWidth/2, screenHeight/2 + 40, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("作最后的挣扎,", screenWidth/2, screenHeight/2 + 55, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("目标是谁不得而知.", screenWidth/2, screenHeight/2 + 70, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(playerIcon, screenWidth/2,screenHeight/2 + 85,Graphics.TOP | Graphics.HCENTER);
					break;
				}
			}
			
			else if(state==1)
					drawLevelLocked(graphics);
			else{

				// These null checks matter because checkLevelEnd drops the level images when a
				// level ends.
				if (background != null && wall != null) {
					graphics.drawImage(background, 0 ,10, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(wall, 0 ,0, Graphics.TOP | Graphics.LEFT);
				}
				if(level==1)
				drawWalkFrame(graphics);
				// draw the on-screen stuff
				drawHud(graphics);
				if(levelActive){
					drawEnemies(graphics);
				}
				if (crosshair.visible) crosshair.draw(graphics);
				
				if(car!=null) {
					graphics.drawImage(car,0 ,118, Graphics.TOP | Graphics.LEFT);
				}
				
				this.shooter.render(graphics);
				

				// Logic advances after drawing, so each frame shows the results of the previous
				// tick.
				update();

}
}

		// summaryTicks is set to 2 when a level ends; that frame and the next only count down, and
		// the tally first draws on the frame after.
		if (summaryTicks==0 ) {
		if (state == 3 || state == 5) {
		
	    drawHud(graphics);
		
					
		drawSummary(graphics);
		
		return;
		}
		}else {countdownSummary();}
		}
	
	
	// draws the enemies back to front: types 4/5, then 6/3, then 1/2
private void drawEnemies(Graphics graphics){
	// enemiesLeft lets the later passes stop once every slot has been painted.
	int enemiesLeft=enemies.length;
		int i=0;
		for(i=0; i<enemies.length;i++){
		// Every slot must hold an Enemy; spawnEnemies fills them after loadLevel for levels 1 to
		// 3.
		if(enemies[i].getState()==4 || enemies[i].getState()==5){
				enemies[i].paint(graphics);enemiesLeft--;
			}
		}
		for(i=0; i<enemies.length && enemiesLeft>0;i++){
		if(enemies[i].getState()==6 || enemies[i].getState()==3){
			enemies[i].paint(graphics);enemiesLeft--;
			}
		}
		for(i=0; i<enemies.length && enemiesLeft>0;i++){
		if(enemies[i].getState()==1 ||enemies[i].getState()==2){
			enemies[i].paint(graphics);
			}
		}
		
	}

	// Counts enemy hits and takes a life once hitsPerLife is reached
	private boolean checkEnemyHits() {
		int i;
			lifeLost = false;
	
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i].isAttacking()){
												// count it while the shooter is not active
					if (!shooter.isActive())
					hitCount++;
				}
				// hitCount starts at 1, so with hitsPerLife 15 the 14th counted attack costs a
				// life; it rises by at most one before each check, so equality is not skipped.
				if (hitCount == hitsPerLife) {// if hitCount equals hitsPerLife knock
												// off 1 life and reset hitCount to 1
					shooter.takeDamage(1);
					hitCount = 1;
					lifeLost = true;
				
					// At most one life is lost per tick.
					break;
				}
			}
				return lifeLost;
		}

	/**
	 * Adds at most one kill per call because of the break. The dying flag keeps an enemy that
	 * stays under the crosshair from being counted on later frames.
	 */
	private boolean checkPlayerHits() {
		int i;
		
			// hitThisTick is only set here, so it keeps the last shot's result between shots for
			// updateAimTarget.
			hitThisTick = false;
			for (i = 0; i < enemies.length; i++) {
				// check if enemy was hit
				if (enemies[i].collidesWith(crosshair, crosshair.image)) {
					if (!enemies[i].dying) {
						// mark the enemy as scored and count the kill
						enemies[i].dying = true;
						kills++;
						hitThisTick = true;
						break;
					}
				}
			}

			return hitThisTick;
		}
  	
	/**
	 * Fills each null or hidden slot with a type that no visible enemy reports from getState, then
	 * starts that slot's Enemy on a new thread.
	 */
	private void spawnEnemies() {
		int i;
			// spawn a new enemy in each empty or inactive slot
		
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i] == null || !enemies[i].visible) {
					int type =0;
	
					// pick a new enemy type to spawn (randomly)
		boolean needNewType = true;
		// With two slots, only the other slot can block a type, so at least five of the six
		// candidates pass.
		while (needNewType){
	
						type = nextRandom(spawnRange);
	
						// if an enemy of this type is currently active, pick again
	
						needNewType = isTypeActive(type);
					}
					if (enemies[i] == null) {
						enemies[i] = new Enemy(type, level);
					} else {
						if (enemies[i].visible)
							enemies[i].setVisible(true);
					}
	
					(new Thread(enemies[i])).start();
				}
			}
		}
	
		/**
		 * Compares the candidate type with each visible enemy's getState value.
		 */
		private boolean isTypeActive(int checkType) {
			// check if specified type is currently active
			int i;
			boolean isActive = false;
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i] != null && enemies[i].visible) {
					if (checkType == enemies[i].getState()) {
						isActive = true;
						break;
					}
				}
			}
			return isActive;
		}
	
		/**
		 * Trace for upperBound 6: nextInt -13 gives -13 % 6 = -1, which flips to 1 and becomes 2;
		 * results span 1 to 6. The remainder is smaller than upperBound, so negating it cannot
		 * overflow, even for Integer.MIN_VALUE.
		 */
		private int nextRandom(int upperBound) {
			int newNum;
			// get a random number between 1 and upperBound
			if ((newNum = random.nextInt() % upperBound) < 0) {
				newNum = -newNum;
			}
			newNum++;
			return newNum;
		}
	
		/**
		 * Called only from update in phase 2, so the trailing blocks run once, on the tick the
		 * phase changes to 3 or 5.
		 */
		private void checkLevelEnd(){
		if(this.state==2){
  			// A loss zeroes the time bonus, but the phase-5 block below still queues the kills, so
  			// a lost level scores 10 per kill.
  			if (timeLeft == -1 && kills < killTarget){
				timePointsPending = 0;
				this.summaryTicks=2;
				state=5;
			    }  else if(healthBarWidth == 0 && kills<killTarget){timePointsPending = 0;
			    this.summaryTicks=2;
				state=5;
			}else if (kills == killTarget) {
		  		int newLocked; 
		  		// Winning the last level ends the game in phase 5 with the victory text, since
		  		// resetDefaults sets showWinText again.
		  		if (level == this.levelCount) {
		  	
					message="The city is safe! Tomorrow morning the school kids will be back on their buses, lovers will take to the parks, bakers will seduce hungry bellies and the city will stand tall. But the Hero won’t rest as long as crime casts its shadows…the Hero will be there!";
		  				resetDefaults();		  			
		  				levelActive = false;
		  				timePointsPending = timeLeft;
					  	killPointsPending = kills;
				  	  	this.summaryTicks=2;	
						state=5;

					newLocked = levelCount;
				} else {
					timePointsPending = timeLeft;
				 	killPointsPending = kills;
					this.summaryTicks=2;
					levelActive = false;
					canAdvance=false;
					this.summaryTicks=2;
					state=3;
					// Unlocks the next level: winning level 1 with unlockedLevel 1 makes it 2.
					newLocked = Math.max(unlockedLevel, level + 1);
			  	}
			  		  
			unlockedLevel = newLocked;
	  		}
		}

			// Hides every enemy and the shooter once the game is over.
			if (state == 5) {
			  		killPointsPending = kills;
			for (int i = 0; i < enemies.length; i++) {
					enemies[i].setVisible(false);
			  	}
			 	this.shooter.setVisible(false);
			  	        	canAdvance=false;
		} if (state == 5 || state == 3) {
				// unlockedLevel never falls below the level just played, so the map keeps every
				// level reached.
				if (unlockedLevel < level)
				unlockedLevel = level;
				// Level images are dropped here; loadLevel reloads them, and the null checks in
				// paint keep the playfield drawable meanwhile.
				background=wall=car=null;
				System.gc();
			}
			}
	

			/**
			 * Tallies one unit per frame, kills first at 10 points each, then the time left at 5
			 * each. With 15 kills and 42 left, 15 frames reach 150 and 42 more reach 210, so the
			 * level scores 360. Once both counts are spent it stores the level score, sums
			 * totalScore and sets canAdvance.
			 */
			private void drawSummary(Graphics graphics) {
				graphics.drawImage(levelBackground, 0, 0, 20);
				graphics.drawImage(levelBanner, 88, 20, 17);
				graphics.setColor(0xffffff);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (killPointsPending > 0) {
					killPointsPending--;
					killPoints += 10;
						graphics.drawImage(killsIcon, 15, 65, 20);
						graphics.drawString(new StringBuffer().append("").append(kills).toString(), 120, 65, 20);
						graphics.drawImage(scoreIcon, 15, 85, 20);
						graphics.drawImage(timeIcon, 15, 105, 20);
						graphics.drawString(new StringBuffer().append("").append(formatTime(timeLeft)).toString(), 120, 105, 20);
						graphics.drawImage(scoreIcon, 15, 125, 20);
					graphics.drawString(new StringBuffer().append("").append(killPoints).toString(), 120, 85, 20);
				} else if (timePointsPending > 0) {
					timePointsPending--;
					timePoints += 5;
						graphics.drawImage(killsIcon, 15, 65, 20);
						graphics.drawString(new StringBuffer().append("").append(kills).toString(), 120, 65, 20);
						graphics.drawImage(scoreIcon, 15, 85, 20);
						graphics.drawString(new StringBuffer().append("").append(killPoints).toString(), 120, 85, 20);
						graphics.drawImage(timeIcon, 15, 105, 20);
						graphics.drawString(new StringBuffer().append("").append(formatTime(timeLeft)).toString(), 120, 105, 20);
						graphics.drawImage(scoreIcon, 15, 125, 20);
					graphics.drawString(new StringBuffer().append("").append(timePoints).toString(), 120, 125, 20);
				} else if (killPointsPending == 0 && timePointsPending == 0) {
					// Runs on every frame after the tally, rewriting the same values.
					levelScores[level - 1] = killPoints + timePoints;
					totalScore = 0;
					for (int i = 0; i < levelScores.length; i++) totalScore += levelScores[i];
						graphics.drawImage(livesIcon, 30, 65, 20);
						graphics.drawString(new StringBuffer().append("").append(levelScores[level - 1]).toString(), 70, 80, 20);
						graphics.drawImage(scorePanel, 30, 105, 20);
					graphics.drawString(new StringBuffer().append("").append(totalScore).toString(), 70, 120, 20);
					if (state == 5) drawEndScreen(graphics);
					if (state == 3) 	graphics.drawImage(playerIcon, screenWidth/2,screenHeight/2 + 85,Graphics.TOP | Graphics.HCENTER);
					canAdvance = true;
				}
			
		}
		

	    /**
	     * Used in phase 5 only: the victory text while showWinText holds, otherwise the game-over
	     * image with totalScore.
	     */
	    private void drawEndScreen(Graphics graphics){
	    	if(showWinText){
	    		graphics.drawImage(levelBackground,0 ,0, Graphics.TOP | Graphics.LEFT);
			try{
			
			graphics.setColor(255,0,0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.drawString("胜利完成任务!", screenWidth/2, screenHeight/2 - 85, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(255,255,255);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("这个城市安全啦!", screenWidth/2, screenHeight/2 - 65, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("明早孩子们将重返学校", screenWidth/2, screenHeight/2 - 50, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("情侣们将来到公园", screenWidth/2, screenHeight/2 - 35, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("面包师们又开始", screenWidth/2, screenHeight/2 - 20, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("勾引饥肠辘辘的人们", screenWidth/2, screenHeight/2 - 5, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("整个城市安如磐石", screenWidth/2, screenHeight/2 + 10, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("但我们的英雄不会休息", screenWidth/2, screenHeight/2 + 25, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("哪里有恐怖威胁", screenWidth/2, screenHeight/2 + 40, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("的阴影那里就有", screenWidth/2, screenHeight/2 + 55, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("我们的英雄在!", screenWidth/2, screenHeight/2 + 70, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(playerIcon, screenWidth/2,screenHeight/2 + 85,Graphics.TOP | Graphics.HCENTER);

			}catch(Exception e){e.printStackTrace();}
	    	}else{
	    		graphics.drawImage(gameOverImage, 0, 0, 20);
				graphics.setColor(0xffffff);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				graphics.drawString("你的得分", 55, 165, 20);
				graphics.drawString(new StringBuffer().append("").append(totalScore).toString(), 55, 185, 20);
				canAdvance = true;
				message =null;
	    	}
		}
		//
		// Drawing
	    
	    private void drawLevelLocked(Graphics graphics) {

			// Draws the map, and a locked notice when the selection is past unlockedLevel-1, the
			// same test onFire uses.
			graphics.setColor(0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			
			levelMap.paint(graphics);
			if (levelMap.getSelected() > (unlockedLevel-1)) graphics.drawString("关卡被锁",64, 155, 20);
	    
	    }

		/**
		 * Besides drawing, this updates healthBarWidth during play, which checkLevelEnd reads for
		 * the health loss.
		 */
		private void drawHud(Graphics graphics) {
			// top bar with kills, time and the health bar
			
			graphics.drawImage(topBar, 0, 0, 20);
			
			graphics.setColor(0x333333);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("杀死" + kills, 8, 2, 20);
			graphics.drawString("用时:" + formatTime(timeLeft), 129, 2, 20);
			graphics.drawString("生命:", 50, 2, 20);

			graphics.drawRect(81, 3, 41, 8);
			graphics.setColor(0xff3300);
			if (state == 2) {
				// Two pixels per health point; the outline is 41 wide, so a width of 40 fills it.
				healthBarWidth = shooter.getHealth() * 2;
			}
			graphics.fillRect(82, 4, healthBarWidth, 7);
			graphics.setColor(0xffffff);
		}

		private int animFrame=0;

		/**
		 * Each of the three sprites shows for four calls, and animFrame wraps at 12: 0-3 give
		 * sprite 0, 4-7 sprite 1 and 8-11 sprite 2.
		 */
		private void drawWalkFrame(Graphics graphics){
			
		
			if((animFrame/4)>2){
				animFrame=0;
				}
			
				graphics.drawImage(spriteFrames[(animFrame/4)%3], 76, 4, 20);
				animFrame++;
		}	

		public final short getState() {
			return state;
		}

		//
		// Shutdown

		public final void pause() {
			// Clearing running first stops update from moving anything before the sprites are
			// released.
			running = false;
			release();
		}

		//
		// Support methods

		private int updateAimTarget() {
			// while an attack is pending, the aim target is 1 on a hit, else 0
			if (shooter.attackPending && shooter.getState() == 3) {
				aimTarget = hitThisTick ? 1 : 0;
			}
			return aimTarget;
		}

		/**
		 * E.g. 75 gives 1:15, 65 gives 1:05 and -1 gives 0:00.
		 */
		private static String formatTime(int time) {
			if (time < 0) time = 0;
			String minutes = new StringBuffer().append("").append(time / 60).toString();
			String seconds = (time % 60) < 10 ? 
					new StringBuffer().append("0").append(time % 60).toString() :
					new StringBuffer().append("").append(time % 60).toString();
			return new StringBuffer().append(minutes).append(":").append(seconds).toString();
		}

		public int spawnX;
		public int spawnY;
		public int moveStep;


		/**
		 * Starts at 1 and returns to 1 after each lost life.
		 */
		public int hitCount = 1;

		public boolean lifeLost;
		public boolean hitThisTick;

		public boolean moving = false;
		public boolean running = true;
		public boolean fireRequested;

		public int healthBarWidth = 40;
		private int level;
		/**
		 * Number of levels; winning this level ends the game.
		 */
		private int levelCount = 3;
		public ImageSprite crosshair;
		private int moveDirection;
		private Player shooter;
		public Random random;
	

	/**
	 * Starting at 10 makes the first tick decrement timeLeft at once.
	 */
	private int tickCounter = 10;

		/**
		 * Once this has run, crosshair and shooter are null and every enemy slot is cleared.
		 */
		public void release() {
			crosshair.setVisible(false);
			crosshair = null;
			shooter.setVisible(false);
			shooter = null;
			// Every slot must hold an Enemy here, since each one is dereferenced.
			if(enemies.length>0){
			
	  		for(int i=0; i<enemies.length; i++){
	      	enemies[i].setVisible(false);
	      	enemies[i] = null;
	  	    }}
		}

		
		/**
		 * E.g. with lastTarget 1, a 1 returns false, while a -1 returns true and stores -1.
		 */
		private boolean trackTarget(int targetType) {
			// return true if target different from just previous target (hence if a sound should be played)
			boolean changeTarget = false;
			if (targetType == lastTarget)
			changeTarget = false;
			else {
			changeTarget = true;
			lastTarget = targetType;
			}
			return changeTarget;
		}

	private int summaryTicks;

		private void countdownSummary(){
			this.summaryTicks--;
		}

		private void playSound(int type) {
			// stop and replay the sound for this type unless muted; types 3 and 4 are skipped
			if (type != -1) {
				// The type must be below SoundManager.getSoundId(); the sound calls are static, so
				// they act for every screen.
				if (soundEnabled && type < SoundManager.getSoundId()) {
					if(type==3 || type==4) return;
					SoundManager.stopSound(type);
					SoundManager.playSound(type, 1);
				}
			}
		}

		/**
		 * Static, so it mutes or unmutes every GameScreen.
		 */
		public static void toggleSound() {
			soundEnabled = !soundEnabled;
		}
		
		public final int getLevel(){
			return level;
		}
		
		/**
		 * Highest level selectable on the map; it is static and outlives a GameScreen, but each
		 * constructor overwrites it from its level argument.
		 */
		public static int unlockedLevel;

}
