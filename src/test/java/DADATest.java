/*
 * Runs the DADA sketch in a real window and drives it with posted mouse events, played audio and
 * OS-level clicks. It checks loading, the title screen, playback, listening, moving pictures and
 * exit, then the Textes movement and tint rules. All tests share one sketch that is started once,
 * and name-ascending order makes each job rely on what the one before it left, such as the
 * recording already playing. Reads and writes of sketch state are queued in onDraw and run on the
 * animation thread by Hook, while the test thread blocks on a FutureTask.
 */
import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Runs DADA as its main does, under Xvfb and the stand-in sound card (.ci/run). The jobs follow
 * the sketch's life in order: start, title screen, release, listening, pictures, end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DADATest {
  /**
   * Set once in start() and shared by every test.
   */
  static DADA sketch;
  static final ConcurrentLinkedQueue<Runnable> onDraw = new ConcurrentLinkedQueue<>();

  /**
   * Registered on the sketch: runs the queued work on its animation thread, after draw(). It also
   * rewinds the recording before its end, as the sketch would exit, and the tests' JVM with it.
   * Minim's own loop() would not do: its wrap on the audio thread shows isPlaying() false to draw.
   */
  public static class Hook {
    public void draw() {
      if (sketch.player.position() > sketch.player.length() - 3000) sketch.player.rewind();
      // Taking the count first means a task that queues itself again runs once per frame instead
      // of looping within one draw().
      for (int n = onDraw.size(); n > 0; n--) onDraw.poll().run();
    }
  }

  /**
   * Blocks the test thread until the animation thread has run the work. If frames stop, it fails
   * with a TimeoutException after 20 s, and exceptions thrown by the work come back as an
   * ExecutionException.
   */
  static <T> T inDraw(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work);
    onDraw.add(task);
    return task.get(20, TimeUnit.SECONDS);
  }

  static void await(Callable<Boolean> condition, int seconds) throws Exception {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    // Each poll costs at least one frame. The deadline is checked only after a false result, so a
    // condition that is already true passes at once.
    while (!inDraw(condition)) {
      assertTrue("not within " + seconds + " s", System.nanoTime() < end);
    }
  }

  static void release() {
    // The event is handed to the sketch and handled on its side, not on the test thread.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0,
        512, 384, PApplet.LEFT, 1));
  }

  @BeforeClass
  public static void start() throws Exception {
    sketch = new DADA();
    PApplet.runSketch(new String[] { "--present", "--window-color=#FFFFFF",
        "--stop-color=#cccccc", "DADA" }, sketch);
    // Waits up to 600 × 100 ms = 60 s for a first frame without failing; if none comes, the inDraw
    // below times out.
    for (int i = 0; i < 600 && sketch.frameCount < 1; i++) Thread.sleep(100);
    sketch.registerMethod("draw", new Hook());
    // An empty task proves that Hook runs before any test starts.
    inDraw(() -> true);
  }

  @Test
  public void job1Start() {
    assertEquals(35, sketch.tableauIm.length);
    assertEquals(35, sketch.listeObj.size());
    for (int i = 0; i < 35; i++) {
      assertEquals(200, sketch.tableauIm[i].width);
      // Each Textes holds the very same image object as the array, in the same order.
      assertSame(sketch.tableauIm[i], sketch.listeObj.get(i).img);
    }
    assertEquals(1024, sketch.fond.width);
    assertNotNull(sketch.police.getGlyph('é'));
    assertEquals(2048, sketch.in.bufferSize());
    assertTrue(sketch.player.length() > 9000);
  }

  @Test
  public void job2TitleScreen() throws Exception {
    int frame = sketch.frameCount;
    // More than ten frames pass with no click.
    await(() -> sketch.frameCount > frame + 10, 30);
    assertFalse(sketch.player.isPlaying());
    assertEquals(0, sketch.nbreO);
  }

  @Test
  public void job3FirstReleaseStartsTheRecording() throws Exception {
    release();
    // A position past 500 ms shows playback is advancing, not just flagged as playing.
    await(() -> sketch.player.isPlaying() && sketch.player.position() > 500, 20);
    int before = sketch.player.position();
    release();
    int frame = sketch.frameCount;
    await(() -> sketch.frameCount > frame + 2, 20);
    assertTrue(sketch.player.isPlaying());
    // The second release must neither stop nor rewind the recording.
    assertTrue(sketch.player.position() >= before);
  }

  @Test
  public void job4Listening() throws Exception {
    // Le son joué est un silence : tous les pics sont à 0 et la plus haute fréquence gagne.
    float[] silent = inDraw(() -> new float[] { sketch.frequency, sketch.volGauche, sketch.volDroit });
    assertEquals(22049, silent[0], 0);
    Thread tone = new Thread(() -> {
      try (SourceDataLine line = AudioSystem.getSourceDataLine(new AudioFormat(44100, 16, 2, true, false))) {
        line.open();
        line.start();
        // 44100 frames × 4 bytes × 4 is four seconds of 16-bit stereo; each 4-byte frame holds the
        // same little-endian sample for left and right.
        byte[] b = new byte[44100 * 4 * 4];
        for (int i = 0; i < b.length / 4; i++) {
          short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
          b[4 * i] = b[4 * i + 2] = (byte) s;
          b[4 * i + 1] = b[4 * i + 3] = (byte) (s >> 8);
        }
        line.write(b, 0, b.length);
        line.drain();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    tone.start();
    // The tolerance is one FFT bin, 44100 / 2048 ≈ 21.5 Hz, and both channel volumes must rise
    // above their silent readings.
    await(() -> Math.abs(sketch.frequency - 440) <= 44100f / 2048
        && sketch.volGauche > silent[1] && sketch.volDroit > silent[2], 20);
    tone.join(20000);
  }

  @Test
  public void job5Pictures() throws Exception {
    StringBuilder added = new StringBuilder();
    int[] last = { sketch.nbreO };
    onDraw.add(new Runnable() {
      public void run() {
        // Each change is recorded as frameCount % 120 followed by the change in count, so "0101"
        // means two single additions, each on a frame that is a multiple of 120.
        if (sketch.nbreO != last[0]) added.append(sketch.frameCount % 120).append(sketch.nbreO - last[0]);
        last[0] = sketch.nbreO;
        // The task queues itself again until two records, four characters, exist.
        if (added.length() < 4) onDraw.add(this);
      }
    });
    await(() -> added.length() >= 4, 120);
    assertEquals("0101", added.toString());
    DADA.Textes first = sketch.listeObj.get(0);
    assertNotEquals(512, first.posX, 0);
    int notWhite = inDraw(() -> {
      sketch.loadPixels();
      int n = 0;
      // Masking off alpha counts pixels that are not pure white; more than 1000 means pictures
      // were drawn.
      for (int p : sketch.pixels) if ((p & 0xFFFFFF) != 0xFFFFFF) n++;
      return n;
    });
    assertTrue(notWhite > 1000);
  }

  @Test
  public void job6ExitsWhenTheRecordingEnds() throws Exception {
    // A separate JVM with the same classpath is used, since the sketch's exit would end this test
    // JVM.
    Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "DADA")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
    Robot robot = new Robot();
    robot.mouseMove(512, 384);
    // Clicks the window centre once per second, for up to 120 s, until the child process ends.
    for (int i = 0; i < 120 && !child.waitFor(1, TimeUnit.SECONDS); i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    assertFalse("still running", child.isAlive());
    assertEquals(0, child.exitValue());
  }

  @Test
  public void ruleDeplaceHoldsWithinBounds() {
    DADA.Textes t = sketch.new Textes(512, 100, 0, sketch.tableauIm[0], 2, 1, 0, 0, 1);
    t.deplace(3, 1);
    // From (512, 100), deplace(3, 1) lands at (544, 111); large steps stop at (724, 368) and
    // negative ones at (0, 0).
    assertEquals(544, t.posX, 0.001);
    assertEquals(111, t.posY, 0.001);
    t.deplace(100, 100);
    assertEquals(724, t.posX, 0.001);
    assertEquals(368, t.posY, 0.001);
    t.deplace(-100, -100);
    assertEquals(0, t.posX, 0.001);
    assertEquals(0, t.posY, 0.001);
  }

  @Test
  public void ruleLimiteTurnsBackAtTheEdges() {
    DADA.Textes t = sketch.new Textes(512, 300, 0, sketch.tableauIm[0], 2, 1, 0, 0, 1);
    t.limite();
    assertEquals(2, t.speedX, 0);
    assertEquals(1, t.speedY, 0);
    // Each row holds posX, posY, then the expected speedX and speedY; x at 724 or 300 flips
    // speedX, and y at 0 or 968 flips speedY.
    float[][] edges = { { 724, 300, -2, 1 }, { 300, 300, -2, 1 }, { 512, 0, 2, -1 }, { 512, 968, 2, -1 } };
    for (float[] e : edges) {
      t.posX = e[0];
      t.posY = e[1];
      t.speedX = 2;
      t.speedY = 1;
      t.limite();
      assertEquals(e[2], t.speedX, 0);
      assertEquals(e[3], t.speedY, 0);
    }
  }

  @Test
  public void ruleAfficheTintsByPitch() throws Exception {
    int tint = inDraw(() -> {
      // Setting frequency inside the queued work keeps the value from being seen by a normal frame
      // before affiche reads it.
      sketch.frequency = 325;
      sketch.listeObj.get(0).affiche(0);
      return sketch.g.tintColor;
    });
    // tintColor is packed ARGB; pitch 325 gives red 255, green about 152.5 and blue 0.
    assertEquals(255, tint >> 16 & 0xFF);
    assertEquals(152.5, tint >> 8 & 0xFF, 1);
    assertEquals(0, tint & 0xFF);
  }
}
