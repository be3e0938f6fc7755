package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

    @Test
    public void startShowsTheCanvasThenTheMenu() throws Exception {
        final Hero_N60 hero = Phone.start();
        assertSame(hero.canvas, Phone.current(hero));
    }
}
