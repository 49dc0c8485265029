import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {
    @Before
    public void setUp() throws Exception {
        Phone.restart();
    }

    @Test
    public void musicPromptOpensTheTitle() {
        Phone.screen();
        Phone.press(-6);
        assertEquals(40, GameScreen.phase2);
        assertEquals(21, GameScreen.state);
    }
}
