package standins;

import com.valbetor.ht_ydt.lib.KeyMapping;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the stand-ins (web API, FTP config folder, label print server) and then the app on the
 * handheld stand-in, under Robolectric, and drives it from standard input, a command a line:
 * tap ID, type ID TEXT, choose ID TEXT, row N, scan TEXT, key P1..P4, back, answer BUTTON, quit.
 * After each command it shows the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        WebApi.start();
        ConfigFtp.start();
        PrintServer.start();
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void terminal() throws Exception {
        Handheld handheld = Handheld.start();
        System.out.print(handheld.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "tap": handheld.tap(word[1]); break;
                    case "type": handheld.type(word[1], word.length > 2 ? word[2] : ""); break;
                    case "choose": handheld.choose(word[1], word[2]); break;
                    case "row": handheld.row(Integer.parseInt(word[1])); break;
                    case "scan": handheld.scan(line.trim().substring(5)); break;
                    case "key": handheld.key(KeyMapping.valueOf(word[1])); break;
                    case "back": handheld.back(); break;
                    case "answer": handheld.answer(line.trim().substring(7)); break;
                    default: System.out.println("? " + line); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println("> " + line.trim());
            System.out.print(handheld.screen());
        }
    }
}
