/*
 * From the menu, UP wraps the selection to item 3, and holding fire there destroys the MIDlet.
 */
package Renvalor;

import static Renvalor.Phone.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void item3EndsTheMidlet() {
        startAtMenu();
        press(UP);
        hold(FIRE);
        waitForTheEnd();
    }
}
