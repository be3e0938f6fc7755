/*
 * Draws the /zx1.png image, loaded once at construction, at the sprite's x and y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite 
{
	public Image image;
	
	public ImageSprite(int x, int y)
	{
		try 
		{
			this.x = x;
			this.y = y;
			image = Image.createImage("/zx1.png");
		}
		catch (Exception e) {}
	}
		
	public final void draw(Graphics g)
	{
		// Anchor 20 means TOP|LEFT.
		g.drawImage(image, x, y, 20);
	}
}
