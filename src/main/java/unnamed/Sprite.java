/*
 * Shared position plus visibility and dying flags for sprites like Enemy.
 */
package unnamed;

public abstract class Sprite {

    public int x;
    public int y;
    public boolean visible = true;
    public boolean dying = false;

    public void setVisible(boolean flag) {
        this.visible = flag;
    }
}
