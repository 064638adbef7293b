/*
 * JUnit tests that start the sketch once on its own animation thread and drive it with posted
 * mouse and key events. Each test then polls the sketch's fields (boids, stars, pause,
 * currentPalette, frameCount) until the expected state shows up. All tests share the one static
 * sketch. The @Order(1) test runs first and sees the first drawing. Tests that need a live drawing
 * first start one with newDrawing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the real sketch once, full screen on the OpenGL 2D renderer, and acts on it as a user does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SketchTest {
  /**
   * The starting counts are taken at the first frame that has boids, before those boids die off.
   */
  static s038_deep_into_vector_space sketch;
  static int startBoids, startStars;

  @BeforeAll
  static void start() {
    sketch = new s038_deep_into_vector_space();
    PApplet.runSketch(new String[] { "s038_deep_into_vector_space" }, sketch);
    waitFor(() -> sketch.frameCount > 0 && sketch.boids.size() > 0);
    startBoids = sketch.boids.size();
    startStars = sketch.stars.size();
    // Lets draw run a few frames before any test posts events.
    waitFor(() -> sketch.frameCount > 3);
  }

  /** Bounded polling; reads that race the animation thread just try again. */
  static void waitFor(BooleanSupplier condition) {
    // Every wait is capped at 60 seconds, after which the test fails.
    long end = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < end) {
      try {
        // The animation thread changes the lists while this reads them, so a throw such as get(0)
        // on an empty list only means the check runs again.
        if (condition.getAsBoolean()) return;
      } catch (RuntimeException racing) {
      }
      sketch.delay(20);
    }
    fail("timed out");
  }

  static void click(int button) {
    // postEvent queues the click for the animation thread, so its effect shows up only on a later
    // frame; callers wait for it.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 10, 10, button, 1));
  }

  static void press(char key) {
    // The key code is the upper-case letter, so 'a' is sent with code 65.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, Character.toUpperCase(key)));
  }

  /** Left click, then waits for the new drawing to run: its first star is a new one. */
  static void newDrawing() {
    // A new drawing fills a new star list, so a different first star proves the click was handled.
    Object star = sketch.stars.get(0);
    click(PApplet.LEFT);
    // Also waits until the drawing is running with boids, so each test starts from a live drawing.
    waitFor(() -> sketch.stars.get(0) != star && !sketch.pause && sketch.boids.size() > 0);
  }

  static List<PVector> positions() {
    return sketch.boids.stream().map(boid -> boid.position).toList();
  }

  static void waitFrames(int frames) {
    // With frameCount 10 and frames 3, end is 13 and the wait ends at frame 14.
    int end = sketch.frameCount + frames;
    waitFor(() -> sketch.frameCount > end);
  }

  @Test
  @Order(1)
  void startLoadsPalettesAndDrawsUntilEveryBoidIsDead() {
    assertEquals(5, sketch.palettes.size());
    assertTrue(sketch.palettes.contains(sketch.currentPalette));
    assertTrue(startBoids >= 15 && startBoids <= 50, "boids " + startBoids);
    assertTrue(startStars >= 5 && startStars <= 20, "stars " + startStars);
    // The first drawing must end on its own once every boid has died.
    waitFor(() -> sketch.boids.isEmpty());
  }

  @Test
  void leftClickStartsANewDrawing() {
    newDrawing();
  }

  @Test
  void rightClickPausesAndASecondOneGoesOn() {
    newDrawing();
    click(PApplet.RIGHT);
    waitFor(() -> sketch.pause);
    List<PVector> positions = positions();
    // While paused, positions must stay the same for three frames.
    waitFrames(3);
    assertEquals(positions, positions());
    click(PApplet.RIGHT);
    waitFor(() -> !positions().equals(positions));
  }

  @Test
  void middleClickFinishesTheDrawingThenStartsANewOneWhenNoBoidIsLeft() {
    newDrawing();
    Object star = sketch.stars.get(0);
    click(PApplet.CENTER);
    // The first middle click finishes this drawing and keeps its stars.
    waitFor(() -> sketch.boids.isEmpty() && sketch.pause);
    assertSame(star, sketch.stars.get(0));
    click(PApplet.CENTER);
    // With no boid left, a second middle click starts and finishes a new drawing.
    waitFor(() -> sketch.stars.get(0) != star && sketch.boids.isEmpty() && sketch.pause);
  }

  @Test
  void keyAKeepsThePaletteAndFinishesANewDrawing() {
    newDrawing();
    // a copy in no list: a random pick can't land on it
    var palette = sketch.new Palette();
    // Every color gets weight 1.
    sketch.currentPalette.colors.forEach(c -> palette.addColor(c, 1));
    sketch.currentPalette = palette;
    Object star = sketch.stars.get(0);
    press('a');
    waitFor(() -> sketch.stars.get(0) != star && sketch.boids.isEmpty() && sketch.pause);
    // The key made a new drawing but kept the palette set above.
    assertSame(palette, sketch.currentPalette);
  }

  @Test
  void keySFinishesANewDrawing() {
    newDrawing();
    Object star = sketch.stars.get(0);
    press('s');
    waitFor(() -> sketch.stars.get(0) != star && sketch.boids.isEmpty() && sketch.pause);
  }

  @Test
  void spaceSavesTheFrameNamedAfterItsNumber() {
    int before = sketch.frameCount;
    press(' ');
    File[] saved = new File[1];
    waitFor(() -> (saved[0] = savedFrame()) != null && saved[0].length() > 0);
    String name = saved[0].getName();
    // The name ends in five digits and ".png", so with "-00042.png" this reads 42.
    int frame = Integer.parseInt(name.substring(name.length() - 9, name.length() - 4));
    // The file is deleted so a later run can't find an old frame.
    assertTrue(saved[0].delete());
    assertTrue(frame >= before && frame <= sketch.frameCount, "frame " + frame);
  }

  static File savedFrame() {
    File[] files = new File(sketch.sketchPath())
        .listFiles((dir, name) -> name.matches("s038_deep_into_vector_space-\\d{5}\\.png"));
    return files.length > 0 ? files[0] : null;
  }

  @Test
  void keyPPrintsTheCurrentTitle() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      press('p');
      // The whole output must be the palette name and one line break; any other printing keeps the
      // wait going until it times out.
      waitFor(() -> printed.toString().equals(sketch.currentPalette.name + System.lineSeparator()));
    } finally {
      // Restored even on timeout, so later output goes to the console again.
      System.setOut(out);
    }
  }

  @Test
  void unboundKeyChangesNothing() {
    newDrawing();
    Object palette = sketch.currentPalette, star = sketch.stars.get(0);
    press('x');
    waitFrames(3);
    assertSame(palette, sketch.currentPalette);
    assertSame(star, sketch.stars.get(0));
    assertFalse(sketch.pause);
    assertFalse(sketch.boids.isEmpty());
  }

  @Test
  void weightsAreReadWhenWidthsAreNotIgnored() {
    s038_deep_into_vector_space weighted = new s038_deep_into_vector_space();
    // This instance is never run, so its sketch path is set before palettes are loaded from disk.
    weighted.sketchPath();
    weighted.ignoreWidth = false;
    weighted.palettes = new ArrayList<>();
    weighted.loadPalettes();
    assertEquals(sketch.palettes.size(), weighted.palettes.size());
    for (var palette : weighted.palettes) {
      assertEquals(palette.colors.size(), palette.widths.size());
    }
    // At least one palette has a weight other than 1, so the weights were really read.
    assertTrue(weighted.palettes.stream().anyMatch(p -> p.totalWidth != p.colors.size()));
  }

  @Test
  void getAngleTurnsAroundTheCentreAndKeepsTheDistance() {
    var boid = sketch.new Boid(new PVector(10, 10));
    PVector centre = new PVector(100, 100), point = new PVector(130, 140);
    // mode 0: the point orbits the centre by 10 pixels of arc at distance 50
    PVector orbit = boid.getAngle(centre, centre, point, 10, true);
    assertEquals(50, PVector.dist(centre, orbit), 1e-3);
    // 10 pixels of arc at radius 50 is 10 / 50 = 0.2 radians.
    assertEquals(PApplet.atan2(40, 30) + 0.2f, PApplet.atan2(orbit.y - 100, orbit.x - 100), 1e-4);
    // mode 1: the centre seen from the point, turned 180.01 radians, placed at the centre
    PVector jump = boid.getAngle(centre, point, centre, 180.01f, false);
    assertEquals(50, PVector.dist(centre, jump), 1e-3);
    // The angle points from the point back to the centre, plus 180.01; the radius stays 50.
    float angle = PApplet.atan2(-40, -30) + 180.01f;
    assertEquals(100 + 50 * PApplet.cos(angle), jump.x, 1e-2);
    assertEquals(100 + 50 * PApplet.sin(angle), jump.y, 1e-2);
  }
}
