/*
 * Counts a value down from its start to zero, one step every 100 ms while run executes on a
 * thread, and drawProgress reads that value: the loading image and a red bar show first, then the
 * front image once the count falls below half the start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingBar implements Runnable 
{
	private int progress;
	private int total;
	private boolean running = true;
	private Image frontImage;
	private Image loadingImage;

	
	public LoadingBar(int p, String s) 
	{
		progress = p;
		total = p;
		try 
		{
			frontImage = Image.createImage("/" +s+ ".png");
			loadingImage = Image.createImage("/loading.gif");
		}
		catch (Exception e) 
		{
			System.out.println(s+" wrong");
		}
	}
	
	
	public final void drawProgress(Graphics g)
	{
		// first half of the countdown shows the front image, second half the loading bar
		if(progress<total/2)	g.drawImage(frontImage, 88, 0, Graphics.TOP|Graphics.HCENTER);
		else
		{
			g.drawImage(loadingImage, 88, 40, Graphics.TOP|Graphics.HCENTER);
			g.setColor(0xFF,0,0);
			// Width grows 4 px for every two steps done; with total 100 and progress 60, (40/2)*4
			// gives 80.
			g.fillRect(38, 196,  (total-progress)/2 * 4, 8); 
			g.setColor(0);
			g.drawRect(37, 195, 102, 9);
		}
	}
	
	public void run() 
	{
		while(running)
		{
			try
			{
				if (progress > 0) 
				{ 
					progress--; 
				} 
				else { running = false; }	
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}				
	}

		
}
