/*
 * Models the player's gun: a lane chosen from an x position, a stock of 20 shots with a reload,
 * health, and a red hit flash. Callers set the lane with chooseLane() and flag a shot with
 * requestAttack(). run() loops every 100 ms while the inherited visible flag is set: it turns a
 * pending shot into a pose and a frame animation, forces the reload state when shots reach zero
 * and counts down the hit flash. render() draws from the same fields (currentImage, frame,
 * animating, state, shots, hit) that the run() thread writes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Sprite
    implements Runnable
{

    /**
     * Image load failures are printed and leave the remaining images unloaded; reset() then sets
     * the starting health and shots.
     */
    public Player()
    {
        animating = false;
        hit = false;
        alive = true;
        attackPending = false;
        state = 0;
        lane = 1;
       
        
                leftFrames = null;
        middleFrames = null;
        rightFrames = null;
       
        try
        {
            leftFrames = new Image[2];
            leftFrames[0] = Image.createImage("/lh0.png");
            leftFrames[1] = Image.createImage("/lh1.png");
            middleFrames = new Image[2];
            middleFrames[0] = Image.createImage("/mh0.png");
            middleFrames[1] = Image.createImage("/mh1.png");
            rightFrames = new Image[2];
            rightFrames[0] = Image.createImage("/rh0.png");
            rightFrames[1] = Image.createImage("/rh1.png");
            
            reloadFrames = new Image[3];
            reloadFrames[0] = Image.createImage("/goodman4.png");
            reloadFrames[1] = Image.createImage("/goodman5.png");            
            reloadFrames[2] = Image.createImage("/goodman4.png");
            
            walkFrames = new Image[3];
            walkFrames[0] = Image.createImage("/goodman0.png");  
            walkFrames[1] = Image.createImage("/goodman1.png");
            walkFrames[2] = Image.createImage("/goodman2.png");                          
            idleImage = Image.createImage("/goodman3.png");
            redFlash = Image.createImage("/red.png");  
            ball = Image.createImage("/ball.png");           
        }        
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        reset();
    }

    public final void reset()
    {
        health = 20;
        shots = 20;
    }

    public final void setState(int newState)
    {
        // State 1 (the reload animation) cannot be changed from outside; playReload sets state
        // back to 0 when it finishes.
        if(state != 1)
            state = newState;
    }

    public final void requestAttack()
    {
        attackPending = true;
    }

    /**
     * Maps x to a lane: under 65 is 0, between 65 and 105 is 1, over 105 is 2. An x of exactly 65
     * or 105 matches none, so the lane from the last call is kept and returned.
     */
    public final int chooseLane(int posX)
    {
        if(posX > 65 && posX < 105)
            lane = 1;
        if(posX < 65)
            lane = 0;
        if(posX > 105)
            lane = 2;
        return lane;
    }

    /**
     * Runs on the run() thread and blocks it for 100 ms per frame; the animating guard makes a
     * call during an animation do nothing. Each lane has its own frames and draw position.
     */
    private void cycleFrames()
    {
        if(!animating)
        {
            currentFrames = new Image[2];
            animating = true;
            switch(lane)
            {
            default:
                break;

            case 0: // '\0'
                currentFrames = leftFrames;
                imageX=55;
                imageY=120;
                break;
           	case 1: // '\001'
                currentFrames = middleFrames;
                imageX=96;
                imageY=112;
                break;
            case 2: // '\002'
                imageX=128;
                imageY=115;
                currentFrames = rightFrames;
                break;
            }
            // With no shots left nothing is spent or animated; run() then moves to the reload
            // state.
            if (shots != 0)
            {
                shots--;
            for(int i = 0; i < currentFrames.length; i++)
            {
                frame = currentFrames[i];
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception)
                {
                }
            }
            }
            animating = false;
        }
    }

    /**
     * States 0 (idle) and 1 (reloading) count as active.
     */
    public final boolean isActive()
    {
        return state == 0 || state == 1;
    }

    /**
     * Shows three frames 400 ms apart, blocking the run() loop for about 1.2 s, then refills to 20
     * shots and returns to state 0, which setState() cannot do while state is 1.
     */
    private void playReload()
    {
        animating = true;
        for(int i = 0; i < reloadFrames.length; i++)
        {
            frame = reloadFrames[i];
            try
            {
                Thread.sleep(400L);
            }
            catch(Exception exception)
            {
            }
        }

        shots = 20;
        state = 0;
        animating = false;
    }

    /**
     * The base image is hidden during reload; reload frames draw at 25, 105 and shot frames at the
     * lane position set by cycleFrames().
     */
    public final void render(Graphics graphics)
    {
        if(state != 1)
            graphics.drawImage(currentImage, 40, 110,20);
        if(animating)
            if(state == 1)
                graphics.drawImage(frame, 25, 105, 20);
            else
                graphics.drawImage(frame, imageX, imageY, 20);
        graphics.setColor(0xff9933);
        graphics.setFont(Font.getFont(0, 1, 0));
        // Single-digit counts start 8 px further right so they end near the X at 155: 5 draws at x
        // 145, 15 at x 137.
        if(shots<10)
    	graphics.drawString(String.valueOf(shots), 145, 187,20);
        else graphics.drawString(String.valueOf(shots), 137, 187,20);
    	graphics.drawString("X", 155, 187,20);
        graphics.drawImage(ball, 165, 185,20);	
        if(hit)
            graphics.drawImage(redFlash, 0, 0,20);
    }

    public final void run()
    {
        while (this.visible)
        {
        	 // Running out of shots while alive forces the reload state, and setState cannot
        	 // change it until playReload ends.
        	 if ((shots == 0) && (this.alive))
             {
                 this.state = 1;
             }
             // A pending shot sets the lane pose, plays the animation and clears the flag, so
             // several requestAttack() calls before this point give one shot.
             if (this.attackPending)
             {
                 switch (this.lane)
                 {
                 default:
                     break;
                 case 0: 
                     this.currentImage = this.walkFrames[0];
                     break;
                 case 1: 
                     this.currentImage = this.walkFrames[1];
                     break;
                 case 2: 
                     this.currentImage = this.walkFrames[2];                     
                 }
                 cycleFrames();
                 this.attackPending = false;
             
             }
             // In state 0 the idle image replaces the shot pose once the animation has ended;
             // state 3 keeps the lane pose instead.
             if (this.state == 0) {
                 this.currentImage = this.idleImage;
             } else if (this.state == 1) {
                 playReload();
             } else if (this.state == 3) {
                 switch (this.lane)
                 {
                 default:
                     break;
                 case 0: 
                     this.currentImage = this.walkFrames[0];
                     break;
                 case 1: 
                     this.currentImage = this.walkFrames[1];
                     break;
                 case 2: 
                     this.currentImage = this.walkFrames[2];
                     break;
                 }
             }
             // takeDamage() sets hitTimer to 3, so the flash lasts three passes of this loop,
             // about 300 ms plus any animation time spent in them.
             if (this.hit)
             {
                 this.hitTimer -= 1;
                 if (this.hitTimer == 0) {
                     this.hit = false;
                 }
             }
             try
             {
                 Thread.sleep(100L);
             }
             catch (Exception e) {}
        }
    }

    public final int getHealth()
    {
        return health;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * Each hit restarts the three-pass flash, even if one is already showing.
     */
    public final void takeDamage(int damage)
    {
        health -= damage;
        hit = true;
        hitTimer = 3;
    }

    public boolean animating;
    public boolean hit;
    public boolean alive;
    public boolean attackPending;            
    public int state;
    /**
     * Lane 0, 1 or 2 from chooseLane(); starts at 1, the middle.
     */
    public int lane;
   	public int imageX;
   	public int imageY;
    public int health;
    public int hitTimer;
    public int shots;
    public Image currentImage;
    public Image idleImage;    
    public Image frame;
    public Image redFlash;
    public Image ball;
    public Image leftFrames[];
    public Image middleFrames[];
    public Image rightFrames[];    
    public Image reloadFrames[];
    public Image walkFrames[];
    public Image currentFrames[];
   
}
