/*
 * Draws generative line art in a Processing sketch: palettes are read once from an XML file, and
 * each reset picks a palette, scatters boids and stars, clears the screen and picks one of two
 * motion modes. Each boid is spawned off-screen on a line toward the screen centre. Each frame it
 * is moved around its nearest star and drawn as an additively blended segment. A boid stops once
 * its new position lands on a lit pixel. draw snapshots the pixel buffer before updating boids,
 * and it empties the boid list when all are dead, which is what ends drawUntilDead's loop.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.XML;

public class s038_deep_into_vector_space extends PApplet {

String paletteFileName = "selected2";

ArrayList<Boid> boids = new ArrayList<Boid>();
ArrayList<Star> stars = new ArrayList<Star>();
boolean pause;
float hueOffset;

int boidCountMin = 15;
/**
 * reset truncates random(min, max + 1), so counts run from 15 to 50 inclusive.
 */
int boidCountMax = boidCountMin + 35;

int starCountMin = 5;
int starCountMax = starCountMin + 15;

boolean ignoreWidth = true;
ArrayList<Palette> palettes;
Palette currentPalette;


int steps = 200;
float maxSpeedMin = 5;
float maxSpeedMax = maxSpeedMin * 2;
float maxSpeedDecay = 1;

int mode = 0;

public void setup() {
  blendMode(ADD);

  // Palettes are loaded only while the list has not been created, so setup never reloads or
  // duplicates them.
  if (palettes == null) {
    palettes = new ArrayList<Palette>();
    loadPalettes();
  }

  reset(false);
}

public void keyPressed() {
  if (key == 'a' || key == 's') {
    // 'a' keeps the current palette and 's' picks a new one; the whole piece is then rendered at
    // once and paused so draw adds nothing more.
    reset(key == 'a');
    drawUntilDead();
    pause = true;
  }

  if (key == ' ') saveFrame("s038_deep_into_vector_space-#####.png");
  if (key == 'p') System.out.println(currentPalette.name);
}

public void drawUntilDead() {
  while (boids.size() > 0) {
    draw();
  }
}

public void mouseClicked() {
  if (mouseButton == LEFT) reset(false);

  else if (mouseButton == CENTER) {
    // Restarts first if the previous run already finished, since drawUntilDead does nothing with
    // an empty list.
    if (boids.size() == 0) reset(false);
    pause = false;
    drawUntilDead();
    pause = true;
  }
  
  else if (mouseButton == RIGHT) pause = !pause;
}

public void reset(boolean keepHue) {
  if (!keepHue) {
    int paletteIndex = (int) random(palettes.size());
    currentPalette = palettes.get(paletteIndex);
  }

  int boidCount = (int) random(boidCountMin, boidCountMax + 1);
  boids.clear();
  for (int i = 0; i < boidCount; i++) {
    boids.add(new Boid(new PVector(random(0, width), random(0, height))));
  }

  int starCount = (int) random(starCountMin, starCountMax + 1);
  stars.clear();
  for (int i = 0; i < starCount; i++) {
    stars.add(new Star(new PVector(random(0, width), random(0, height))));
  }

  background(0);
  stroke(255, 5);
  pause = false;

  // Yields 0 or 1, choosing one of the two motion rules in Boid.update.
  mode = (int) random(0, 2);
}

public void draw() {
  if (pause || boids.size() == 0) return;

  // Boid.update reads pixels, so the buffer must be loaded before any boid moves this frame.
  loadPixels();

  strokeWeight(2.0f);

  boolean anyBoidAlive = false;

  for (Boid boid : boids) {
    boid.update();
    boid.draw();
    
    if (!boid.dead) anyBoidAlive = true;
  }

  if (!anyBoidAlive) boids.clear();
}

public void loadPalettes() {

  XML xml = loadXML(paletteFileName + ".xml");

  XML[] children = xml.getChildren("palette");

  for (XML child : children) {
    Palette palette = new Palette();
    XML[] xcolors = child.getChild("colors").getChildren("hex");
    String[] widths = null;

    // With widths ignored, every colour gets weight 1.
    if (!ignoreWidth) widths = child.getChild("colorWidths").getContent().split(",");

    palette.name = child.getChild("title").getContent();

    int widthIndex = 0;

    for (XML xcolor : xcolors) {
      // Prefixing FF turns a six-digit hex colour into an opaque ARGB int.
      int col = unhex("FF" + xcolor.getContent() );

      float width = 1;
      if (widths != null) {
        width = Float.parseFloat(widths[widthIndex]);
      }

      widthIndex++;

      palette.addColor(col, width);
    }

    palettes.add(palette);
  }
}

class Star {
  PVector position;

  Star(PVector position) {
    this.position = position;
  }
}

class Boid {
  PVector velocity;
  PVector position;
  PVector previousPosition;

  float index;

  int colorIndex;
  int c;

  boolean dead;

  float maxSpeed;
  float maxSpeedMultiplier = 1.0f;

  float jumpWidth;
  boolean jumpScaleToDistance;

  ArrayList<PVector> positions = new ArrayList<PVector>();

  Boid(PVector position) {
    this.position = position;
    velocity = new PVector();

    // Reads currentPalette, so reset must choose a palette before creating boids.
    colorIndex = (int) random(0, currentPalette.colors.size());
    c = currentPalette.colors.get(colorIndex);

    maxSpeed = random(maxSpeedMin, maxSpeedMax);
    maxSpeed *= maxSpeedMultiplier;

    PVector delta = new PVector(width/2 - position.x, height/2 - position.y);
    delta.normalize();

    // A boid exactly at the centre gets a zero delta, so it falls back to moving along x.
    if (delta.x == 0 && delta.y == 0) delta.x = 1.0f;

    velocity = PVector.mult(delta, maxSpeed);

    // walk backwards away from the center until the boid is outside the screen
    while (position.x > 0 && position.x < width && 
      position.y > 0 && position.y < height) {
      position.x -= delta.x;
      position.y -= delta.y;
    }

    // This is a separate copy, so the first drawn segment starts at the off-screen spawn point.
    previousPosition = new PVector(position.x, position.y);

    index = random(0, 1000000);
    jumpWidth = random(1.0f, 100.0f);
    jumpScaleToDistance = true;

    positions.add(position);
  }

  /**
   * Measures the angle and distance from 'from' to 'to', adds addAngle radians (divided by the
   * distance when requested and the distance exceeds 0.1), and returns the point at that angle and
   * distance from center. For example, jumpWidth 50 at distance 100 turns the boid by 0.5 rad
   * around the star.
   */
  public PVector getAngle(PVector center, PVector from, PVector to, float addAngle, boolean divideByDistance) {
    PVector delta = PVector.sub(to, from);

    float distance = delta.mag();
    delta.div(distance);
    float currentAngle = atan2(delta.y, delta.x);

    float angleSpeed = addAngle;
    
    if ( divideByDistance && distance > 0.1f) angleSpeed /= distance;    
    float newAngle = currentAngle + angleSpeed;
    
    return PVector.add(center, new PVector(cos(newAngle) * distance, sin(newAngle) * distance));
  }

  public boolean update() {
    if (dead) return false;

    Star closestStar = null;
    float closestDistance = Float.MAX_VALUE;
    for (Star star : stars) {
      float distance = PVector.dist(star.position, position);
      if (distance < closestDistance) {
        closestDistance = distance;
        closestStar = star;
      }
    }
    
    if (mode == 0) {
      position = getAngle(closestStar.position, closestStar.position, position, jumpWidth, jumpScaleToDistance);
    } else {
      // The boid is placed on a circle around the star at its current distance, at the
      // boid-to-star direction plus 180.01 radians.
      position = getAngle(closestStar.position, position, closestStar.position, 180.01f, false);
    }

    // Pixels are stored row-major; clamping keeps off-screen positions inside the buffer.
    int pixelIndex = clamp((int)position.x + (int)position.y * width, 0, width*height-1); 
    int pixelColor = pixels[pixelIndex];

    // the boid dies once it hits an already drawn pixel
    if (brightness(pixelColor) != 0) {
      dead = true;
    }

    // Returns true even on the frame the boid dies; draw ignores the result.
    return true;
  }

  public void draw() {
    if (dead) return;

    float weight = 2.0f;
    float alpha = 200.0f;

    strokeWeight(weight);
    stroke(c, alpha);

    line(previousPosition.x, previousPosition.y, position.x, position.y);
    // The next segment starts where this one ended.
    previousPosition.x = position.x;
    previousPosition.y = position.y;
  }

  public void finalDraw() {

    float weight = 2.0f;
    float alpha = 200.0f;

    noFill();
    beginShape();

    strokeWeight(weight);
    stroke(c, alpha);

    for (PVector pos : positions) {
      vertex(pos.x, pos.y);
    }

    endShape();
  }

  /**
   * Moves h1 toward h2 the short way around a 360 wheel: h1=350, h2=10, amt=0.75 gives 365, which
   * wraps to 5.
   */
  public float lerpHue(float h1, float h2, float amt) {
    float h, dh12, dh21, z;
    z = 360;

    dh12 = (h1 >= h2) ? h1-h2 : z - h2 + h1;
    dh21 = (h2 >= h1) ? h2-h1 : z - h1 + h2;

    h = (dh21 < dh12) ? h1+dh21*amt : h1-dh12*amt;
    if (h < 0) h += z;
    else if (h > z) h -= z;

    return h;
  }
}

class Palette {
  ArrayList<Integer> colors = new ArrayList<Integer>();
  ArrayList<Float> widths = new ArrayList<Float>();

  float totalWidth = 0;
  String name;

  public void addColor(int c, float w) {
    colors.add(c);
    widths.add(w);

    totalWidth += w;
  }

  /**
   * Weighted pick. With widths [1,3] and value 2.5, index 0 subtracts 1, and the loop then stops
   * at the last colour, which absorbs any remainder.
   */
  public int randomColor() {
    if (colors.size() == 0) return color(0, 0, 0, 0);

    float value = random(totalWidth);

    int index;
    for (index = 0; index + 1 < colors.size (); index++) {
      float currentWidth = widths.get(index);

      if (value < currentWidth) {
        break;
      } else {
        value -= widths.get(index);
      }
    }

    return colors.get(index);
  }
}

public int clamp(int value, int min, int max) {
  return max(min, min(value, max));
}

/**
 * Clamping the input first keeps the result within the output range, e.g. (15, 0, 10, 0, 1) gives
 * 1.
 */
public float mapClamp(float value, float start1, float stop1, float start2, float stop2) {
  value = max(start1, min(value, stop1));
  return map(value, start1, stop1, start2, stop2);
}
  public void settings() {  fullScreen(P2D); }

  /**
   * Starts the sketch by its class name, appending any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "s038_deep_into_vector_space" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
