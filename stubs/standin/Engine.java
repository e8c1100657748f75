/*
 * Stand-in for the native engine's side of the bridge (not rebuilt here). The shadows in this
 * folder hand every engine call to Engine, which records it in order for the tests and the
 * launcher, and answer the engine's getters from the settings a game configures
 * (engine.properties beside this file). A test or the launcher may override any setting, and tells
 * it when the engine stops running or a request is being cancelled. It never calls back into the
 * app on its own.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class Engine {
  /** One call the app made into the engine. */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      return name + Arrays.deepToString(args);
    }
  }

  private static final List<Call> calls = new ArrayList<>();
  private static final Properties settings = new Properties();
  private static final Set<Integer> cancelling = new HashSet<>();
  private static volatile boolean running = true;

  static {
    reset();
  }

  private Engine() {
  }

  /** Back to the configured settings, an empty record and a running engine. */
  public static synchronized void reset() {
    calls.clear();
    cancelling.clear();
    settings.clear();
    try (InputStream in = Engine.class.getResourceAsStream("engine.properties")) {
      settings.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("engine.properties missing", e);
    }
    running = true;
  }

  static synchronized void call(String name, Object... args) {
    calls.add(new Call(name, args));
  }

  /** Every call so far, in order. */
  public static synchronized List<Call> calls() {
    return new ArrayList<>(calls);
  }

  /** The arguments of every call of that name, in order. */
  public static synchronized List<Object[]> calls(String name) {
    List<Object[]> found = new ArrayList<>();
    for (Call call : calls) {
      if (call.name.equals(name)) {
        found.add(call.args);
      }
    }
    return found;
  }

  public static synchronized void set(String key, String value) {
    settings.setProperty(key, value);
  }

  static synchronized String text(String key) {
    if (key.equals("google_public_key") && !settings.containsKey(key)) {
      return LicensingService.publicKey();
    }
    return settings.getProperty(key);
  }

  static int number(String key) {
    return Integer.parseInt(text(key));
  }

  static boolean flag(String key) {
    return Boolean.parseBoolean(text(key));
  }

  /** The engine stops running: utopiaIsAppRunning answers false from now on. */
  public static void stop() {
    running = false;
  }

  static boolean running() {
    return running;
  }

  /** The engine starts cancelling that HTTP request. */
  public static synchronized void cancel(int requestHandle) {
    cancelling.add(requestHandle);
  }

  static synchronized boolean cancelling(int requestHandle) {
    return cancelling.contains(requestHandle);
  }
}
