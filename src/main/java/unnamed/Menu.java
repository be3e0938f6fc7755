/*
 * Keeps a list of item labels and a selected index that wraps at both ends, and draws the items as
 * a column of button images with the selected one highlighted. The no-argument constructor loads
 * the images; the others call it and fill in the items. MainCanvas reads getSelected(), getMode()
 * and itemCount to decide what a confirm press does, and rewrites a label through setItem().
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{

    /**
     * Image load failures are ignored and leave the images null; items stays unset here, so the
     * other constructors fill it.
     */
    public Menu()
    {
        selected = 0;
        mode = 1;
        image = null;
        selectedImage = null;
        normalImage = null;
        try
        {
            image = Image.createImage("/btns_bg.gif");
            selectedImage = Image.createImage("/btns_O.png");
            normalImage = Image.createImage("/btns.png");           
            
        }
        catch(Exception e)
        {
        }
    }

    public Menu(int width, int height)
    {
        this();
        items = (new String[] {
            "\u5F00\u59CB\u6E38\u620F", "\u64CD\u4F5C\u6307\u5357", "\u58F0\u97F3(\u5F00\u542F)", "\u79EF\u5206\u6392\u884C", "\u5168\u7403\u9AD8\u5206\u699C ", "\u5173\u4E8E\u5236\u4F5C", "\u9000\u51FA\u6E38\u620F"
        });
        itemCount = items.length;
    }

    public Menu(int width, int height, int mode)
    {
        this();
        this.mode = mode;
        // Mode 0 gives a three-item list; any other mode gives seven items, the same count as the
        // main menu, so the last index is the exit in both.
        items = mode != 0 ? (new String[] {
            "\u7EE7\u7EED\u6E38\u620F", "\u64CD\u4F5C\u6307\u5357", "\u58F0\u97F3(\u5F00\u542F)", "\u79EF\u5206\u6392\u884C", "\u5168\u7403\u9AD8\u5206\u699C ", "\u5173\u4E8E\u5236\u4F5C", "\u9000\u51FA\u6E38\u620F"
        }) : (new String[] {
            "\u5173\u5361 1", "\u5173\u5361 2", "\u5173\u5361 3"
        });
        itemCount = items.length;
    }

    public final void paint(Graphics g)
    {       
        g.setColor(0x666666);
        Font f = Font.getFont(0, 1, 8);
        g.setFont(f);        
        g.drawImage(image, 0, 0, 20);
        for(int i = 0; i < itemCount; i++)
            if(i == selected)
            {
                g.setColor(0xffffff);
                // Rows are 22 px apart, starting at y 42 for item 0; item 6 sits at y 174, and
                // each label is 3 px below its image.
                g.drawImage(selectedImage, 65, 20 + 2 * 11 * (i + 1), 20);
                g.drawString(items[i], 80, 23 + 2 * 11 * (i + 1), 20);
                g.setColor(0x666666);
            } else
            {
                g.drawImage(normalImage, 65, 20 + 2 * 11 * (i + 1), 20);
                g.drawString(items[i], 80, 23 + 2 * 11 * (i + 1), 20);
            }
    }

    public final void moveUp()
    {
        int i;
        // Wraps upward: from index 0 the selection goes to itemCount - 1, for example 0 to 6 with
        // seven items.
        if(selected > 0) i = selected;else i = itemCount;
        selected = i - 1;
    }

    public final void moveDown()
    {
        int i;
        // Wraps downward: from the last index back to 0.
        if(selected < itemCount - 1) i = selected + 1;else i = 0;
        selected = i;
    }

    public final int getSelected()
    {
        return selected;
    }

    public final void setItem(int itemIndex, String itemText)
    {
        items[itemIndex] = itemText;
    }

    public final int getMode()
    {
        return mode;
    }

    public String items[];
    public int itemCount;
    private int selected;
    private int mode;
    private Image image;
    private Image selectedImage;
    private Image normalImage;
}
