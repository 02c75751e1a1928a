/*
 * Runs a text script against BluetoothSppPlugin under Robolectric. Each line is echoed and split
 * into words, then either sent as a Dart-side call through Host or acted out on the Radio. After
 * each line the main looper runs, so replies and events print under that line. After a write, the
 * text the remote side received is printed too.
 */
package example;

import android.app.Activity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: loads BluetoothSppPlugin as the Flutter engine would and runs a script of Dart-side
 * calls and radio events, printing each reply and event as it arrives (see README.md).
 * Run: mvn -B test -Dtest=ExampleHost -Dscript=example/script.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  private final Host host = new Host(System.out::println);
  private final Radio radio = new Radio();
  /**
   * Every reply from the whole script stays here, so one call that never answers makes each later
   * line wait the full second.
   */
  private final List<Host.Reply> replies = new ArrayList<>();

  @Test
  public void run() throws IOException {
    String script = System.getProperty("script", "example/script.txt");
    for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      step(line.trim().split("\\s+"));
      // The wait lasts at least 100 ms even when all replies are in, so events fired just after a
      // reply still print under their line.
      long start = System.currentTimeMillis();
      // Replies and events come on the main looper: run it until every reply is in, or a second.
      Host.until(() -> System.currentTimeMillis() - start > 1000
          || System.currentTimeMillis() - start > 100 && replies.stream().allMatch(r -> r.done));
      if (line.startsWith("call write ")) {
        // Only the id argument is read here, and nothing is printed once that connection is no
        // longer open.
        String id = (String) arguments(line.split("\\s+")).get("id");
        if (host.plugin.connectionRegistry.connections.containsKey(id)) {
          // received drains what the remote has got, so each write line prints only the bytes sent
          // since the previous read.
          System.out.println("remote " + id + " received \"" + Radio.received(
              host.plugin.connectionRegistry.connections.get(id).socket) + "\"");
        }
      }
    }
  }

  private void step(String[] words) throws IOException {
    switch (words[0]) {
      case "call" -> replies.add(host.call(words[1], arguments(words)));
      case "listen" -> host.listen(words[1]);
      case "cancel" -> host.cancel(words[1]);
      case "detach" -> host.detach();
      case "radio" -> radio(words);
      default -> throw new IllegalArgumentException("Unknown script word: " + words[0]);
    }
  }

  private void radio(String[] words) throws IOException {
    switch (words[1]) {
      case "on", "off" -> radio.power(words[1].equals("on"));
      // Permission names get the android.permission. prefix, so "radio grant BLUETOOTH_SCAN"
      // grants android.permission.BLUETOOTH_SCAN.
      case "grant" -> radio.grant(Arrays.stream(words, 2, words.length)
          .map(name -> "android.permission." + name).toArray(String[]::new));
      case "pair" -> radio.pair(words[2]);
      case "bondable" -> radio.bondable(words[2]);
      // Any word other than bonded settles the bond as none.
      case "bond" -> radio.settleBond(words[2], words[3].equals("bonded"));
      case "scan" -> radio.scan(words[2].equals("started"));
      case "found" -> radio.found(words[2], words[3], Short.parseShort(words[4]));
      case "enable" -> {
        // On yes the adapter is powered on before the result is delivered, so it is already on
        // when the plugin answers.
        if (words[2].equals("yes")) {
          radio.power(true);
        }
        host.activityResult(words[2].equals("yes") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
      }
      // Words from the third on are rejoined with single spaces, so runs of spaces in the script
      // collapse.
      case "send" -> radio.send(host.plugin, words[2],
          String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
      case "hangup" -> radio.hangUp(host.plugin, words[2]);
      default -> throw new IllegalArgumentException("Unknown radio word: " + words[1]);
    }
  }

  /**
   * key=value words after the method: true/false, whole numbers, else text ("quoted" is always
   * text); bytes= is sent as the UTF-8 bytes of its text.
   */
  private static Map<String, Object> arguments(String[] words) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 2; i < words.length; i++) {
      // Each word must contain '=', or indexOf gives -1 and substring throws; only the first '='
      // splits, so the value may hold more of them.
      String key = words[i].substring(0, words[i].indexOf('='));
      String text = words[i].substring(key.length() + 1);
      Object value = text;
      // Quotes are checked first, so "true" stays text and bytes="x" is the text x, not bytes.
      if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
        value = text.substring(1, text.length() - 1);
      } else if (key.equals("bytes")) {
        value = text.getBytes(StandardCharsets.UTF_8);
      } else if (text.equals("true") || text.equals("false")) {
        value = Boolean.parseBoolean(text);
      } else if (text.matches("-?\\d+")) {
        long number = Long.parseLong(text);
        // A value that fits an int becomes an Integer, e.g. 200, while 3000000000 stays a Long;
        // digits beyond Long's range make parseLong throw.
        value = number == (int) number ? (Object) (int) number : (Object) number;
      }
      arguments.put(key, value);
    }
    return arguments;
  }
}
