package com.caltaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The start command (see README): runs the app on Robolectric as its host, feeds it the input
 * given in the file named by -Dstart.input (one item a line: a KeyEvent key name, "wait N" for N
 * seconds, "app PACKAGE LABEL" to install an app, or text to type) and prints the activity in
 * front and its texts; -Dstart.png names the picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = Host.launch();
        String input = System.getProperty("start.input");
        List<String> lines = Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.matches("wait \\d+")) {
                host.waitFor(Duration.ofSeconds(Long.parseLong(line.substring(5))));
            } else if (line.matches("app \\S+ .+")) {
                String[] app = line.split(" ", 3);
                Host.install(app[1], app[2]);
            } else if (Host.keyCode(line) != android.view.KeyEvent.KEYCODE_UNKNOWN) {
                host.press(line);
            } else {
                host.type(line);
            }
        }
        StringBuilder out = new StringBuilder("==== screen ====\n");
        out.append("activity: ").append(host.front() == null ? "none" : host.front().getClass().getName()).append('\n');
        for (android.content.Intent intent : host.handedOff) {
            out.append("handed to the host: ").append(intent).append('\n');
        }
        for (String command : host.recoveryCommands) {
            out.append("recovery command: ").append(command.replace('\n', ' ')).append('\n');
        }
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        for (String reason : shadowOf(power).getRebootReasons()) {
            out.append("reboot: ").append(reason).append('\n');
        }
        for (String text : host.texts()) {
            out.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        String png = System.getProperty("start.png");
        if (png != null) {
            host.screenshot(png);
            out.append("picture: ").append(png).append('\n');
        }
        System.out.print(out);
        Files.write(Paths.get(input).resolveSibling("start-screen.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
