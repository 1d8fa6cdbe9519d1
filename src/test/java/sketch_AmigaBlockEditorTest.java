/*
 * Tests the block and level editor sketch by running its setup and draw loop, imitating clicks at
 * screen positions and key presses. Each test then checks the sketch's fields, the pixels it drew,
 * and the files it wrote. create gives every test a new sketch whose file folder is the temporary
 * directory. start must run before frame, click or keyPressed, because it installs the graphics
 * and calls setup. The helpers turn block-pixel and grid positions into screen coordinates.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.data.JSONArray;

// Drives the sketch as main does: setup(), then draw() frames with the mouse at the positions a
// user clicks, in an off-screen 1280x864 graphics whose sketch path is a temporary folder.
class sketch_AmigaBlockEditorTest {
  /**
   * A new empty folder for each test, so files saved by one test are never seen by another.
   */
  @TempDir Path dir;
  sketch_AmigaBlockEditor sketch;
  PGraphicsJava2D pg;

  @BeforeEach
  void create() throws Exception {
    sketch = new sketch_AmigaBlockEditor();
    // sketchPath is set through reflection before setup, so the level, block and colour files the
    // sketch reads and writes all resolve inside the temporary folder.
    Field sketchPath = PApplet.class.getDeclaredField("sketchPath");
    sketchPath.setAccessible(true);
    sketchPath.set(sketch, dir.toString());
  }

  void start() {
    pg = new PGraphicsJava2D();
    pg.setParent(sketch);
    // A non-primary graphics opens no window and is drawn off-screen.
    pg.setPrimary(false);
    pg.setSize(1280, 864);
    sketch.g = pg;
    sketch.setup();
    // beginDraw is called once and never ended, so every later draw paints into the same open
    // image that pg.get reads.
    pg.beginDraw();
    sketch.draw();
  }

  /**
   * The sketch polls mousePressed on each draw and receives no mouse events, so a press only
   * exists as a frame drawn with the flag set.
   */
  void frame(int x, int y, boolean pressed) {
    sketch.mouseX = x;
    sketch.mouseY = y;
    sketch.mousePressed = pressed;
    sketch.draw();
  }

  /**
   * A press frame followed by a release frame, which the buttons treat as one action.
   */
  void click(int x, int y) {
    frame(x, y, true);
    frame(x, y, false);
  }

  // the pixel (x, y) of the 256x256 block editor at (10, 100)
  void clickPixel(int x, int y) {
    // Each block pixel is a 16-pixel cell, and +8 aims at its centre: pixel (2, 2) becomes the
    // screen point (50, 140).
    click(10 + x * 16 + 8, 100 + y * 16 + 8);
  }

  int pixel(int block, int x, int y) {
    return sketch.arrBlocks[block].getBlockPixel(x, y);
  }

  String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  @Test
  void startLoadsTheLevelAndDrawsTheEditor() throws Exception {
    // The first two objects carry the background and border colours, and the tile objects that
    // follow fill the playfield in order.
    Files.writeString(dir.resolve("level0.json"),
        "[{\"background\":2,\"attribute\":1},{\"border\":3,\"attribute\":1},{\"tile\":7,\"attribute\":0},{\"tile\":9,\"attribute\":0}]");
    start();
    assertEquals(2, sketch.backgroundColor);
    assertEquals(3, sketch.borderColor);
    assertEquals(7, sketch.arrPlayfield[0]);
    assertEquals(9, sketch.arrPlayfield[1]);
    // the background is palette entry 2 (8,8,8 of 15), the title bar black
    assertEquals(0xFF808080, pg.get(280, 440));
    assertEquals(0xFF000000, pg.get(490, 5));
  }

  @Test
  void missingFilesLeaveTheEditorAsItIs() throws Exception {
    start();
    assertEquals(0, pixel(1, 0, 0));
    sketch.arrBlocks[1].setBlockPixel(4, 4, 6);
    sketch.arrPlayfield[5] = 8;
    // Load with no blocks.json leaves the pixel that was set by hand and the palette as they were.
    click(460, 72); // load
    assertEquals(6, pixel(1, 4, 4));
    // Palette entry 1 keeps its starting red value of 4.
    assertEquals(4, sketch.c64ColorRGB[1].systemR);
    // Switching to a level with no file empties the playfield and does not keep level 0's tiles.
    click(885, 70); // level 3, no file
    assertEquals(3, sketch.actualLevel);
    assertEquals(0, sketch.arrPlayfield[5]);
  }

  @Test
  void drawingSetsThePixelsUnderTheMouse() {
    start();
    sketch.paintColor = 5;
    // Two pressed frames over pixels (3, 2) and (4, 2) paint both, and the release frame paints
    // nothing more.
    frame(10 + 3 * 16 + 8, 100 + 2 * 16 + 8, true);
    frame(10 + 4 * 16 + 8, 100 + 2 * 16 + 8, true);
    frame(10 + 4 * 16 + 8, 100 + 2 * 16 + 8, false);
    assertEquals(5, pixel(1, 3, 2));
    assertEquals(5, pixel(1, 4, 2));
    assertEquals(0, pixel(1, 5, 2));
    assertEquals(0, pixel(1, 3, 3));
  }

  @Test
  void fillPaintsTheConnectedAreaOnce() {
    start();
    // A wall of colour 2 in column 8 splits the block into a left region (columns 0-7) and a right
    // region (columns 9-15).
    for (int y = 0; y < 16; y++) {
      sketch.arrBlocks[1].setBlockPixel(8, y, 2);
    }
    click(80, 370); // fill
    assertEquals("f", sketch.toolSelected);
    sketch.paintColor = 5;
    // The fill spreads only through the colour-0 pixels connected to (2, 2), so the wall and the
    // right side stay as they were.
    clickPixel(2, 2);
    for (int y = 0; y < 16; y++) {
      assertEquals(5, pixel(1, 0, y));
      assertEquals(5, pixel(1, 7, y));
      assertEquals(2, pixel(1, 8, y));
      assertEquals(0, pixel(1, 9, y));
    }
    // Filling where the paint colour is already present changes nothing and still returns.
    clickPixel(0, 0); // the colour is already there
    assertEquals(5, pixel(1, 0, 0));
    assertEquals(2, pixel(1, 8, 0));
    assertEquals(0, pixel(1, 15, 15));
  }

  @Test
  void clearRandomCopyAndPaste() {
    start();
    // Random fill must give values in 0-15 that are not all the same.
    click(80, 392); // rnd
    boolean differ = false;
    for (int p = 0; p < 256; p++) {
      int c = pixel(1, p % 16, p / 16);
      assertTrue(c >= 0 && c < 16);
      differ |= c != pixel(1, 0, 0);
    }
    assertTrue(differ);
    click(130, 392); // copy
    // selectedBlock is set directly so that the paste lands in block 2.
    sketch.selectedBlock = 2;
    click(190, 392); // paste
    for (int p = 0; p < 256; p++) {
      assertEquals(pixel(1, p % 16, p / 16), pixel(2, p % 16, p / 16));
    }
    // Clear fills the block with the background colour, here 3 and not 0.
    sketch.backgroundColor = 3;
    click(30, 392); // clear
    for (int p = 0; p < 256; p++) {
      assertEquals(3, pixel(2, p % 16, p / 16));
    }
  }

  @Test
  void flipAndMoveActOncePerClick() {
    start();
    sketch.arrBlocks[1].setBlockPixel(3, 2, 5);
    // Holding the button for two frames still flips only once: column 3 mirrors to 15 - 3 = 12.
    frame(30, 414, true); // "<>" held for two frames
    frame(30, 414, true);
    frame(30, 414, false);
    assertEquals(5, pixel(1, 12, 2));
    assertEquals(0, pixel(1, 3, 2));
    // The vertical flip maps row 2 to 15 - 2 = 13, then each shift moves the pixel by one step.
    click(80, 414); // ^v
    assertEquals(5, pixel(1, 12, 13));
    click(130, 414); // |<
    assertEquals(5, pixel(1, 11, 13));
    click(190, 414); // ^_
    assertEquals(5, pixel(1, 11, 12));
    sketch.arrBlocks[1].clear();
    sketch.arrBlocks[1].setBlockPixel(0, 0, 5);
    // Shifting a pixel at column 0 left, or at row 0 up, carries it to 15.
    click(130, 414); // |< wraps column 0 to 15
    click(190, 414); // ^_ wraps row 0 to 15
    assertEquals(5, pixel(1, 15, 15));
    assertEquals(0, pixel(1, 0, 0));
  }

  @Test
  void clickingTheGridSelectsTheBlock() {
    start();
    // The block grid starts at (298, 100) with 32-pixel cells and 8 blocks per row, so column 2,
    // row 1 is block 1 * 8 + 2 = 10.
    click(298 + 2 * 32 + 16, 100 + 32 + 16); // block 10
    assertEquals(10, sketch.selectedBlock);
    sketch.paintColor = 4;
    clickPixel(1, 1);
    assertEquals(4, pixel(10, 1, 1));
    assertEquals(0, pixel(1, 1, 1));
  }

  @Test
  void paletteAndBarsEditTheColour() {
    start();
    sketch.arrBlocks[1].setBlockPixel(0, 0, 6);
    // Palette squares are 32 pixels wide from x 10, and the red, green and blue bars below them
    // have one 15-pixel step per level.
    click(10 + 6 * 32 + 15, 456 + 15); // square 6
    assertEquals(6, sketch.paintColor);
    click(10 + 15 * 15 + 7, 610); // red 15
    click(10 + 3 * 15 + 7, 630); // green 3
    click(10 + 9 * 15 + 7, 650); // blue 9
    assertEquals(15, sketch.c64ColorRGB[6].systemR);
    assertEquals(3, sketch.c64ColorRGB[6].systemG);
    assertEquals(9, sketch.c64ColorRGB[6].systemB);
    // Pixel (0, 0) of block 1 uses colour 6, so its cell shows each 0-15 value times 16: 15, 3, 9
    // gives F0, 30, 90.
    assertEquals(0xFFF03090, pg.get(18, 108));
  }

  @Test
  void saveWritesBlocksAndColours() throws Exception {
    start();
    sketch.arrBlocks[1].setBlockPixel(3, 2, 5);
    sketch.arrBlocks[143].setBlockPixel(0, 0, 15);
    sketch.arrBlocks[144].setBlockPixel(0, 0, 15);
    click(520, 72); // save
    // One object per pixel, at index block * 256 + y * 16 + x: block 1 at (3, 2) is 256 + 32 + 3 =
    // 291.
    JSONArray blocks = JSONArray.parse(read("blocks.json"));
    assertEquals(256 * 256, blocks.size());
    assertEquals(5, blocks.getJSONObject(256 + 2 * 16 + 3).getInt("color"));
    assertEquals(15, blocks.getJSONObject(144 * 256).getInt("color"));

    String asm = read("blocksall.s");
    assertTrue(asm.startsWith("blocks:\nblock0:\n"));
    // Blocks up to 143 are written as assembly, and block 144 is left out even though it holds a
    // pixel.
    assertTrue(asm.contains("block143:"));
    assertFalse(asm.contains("block144:"));
    String block1 = asm.substring(asm.indexOf("block1:"), asm.indexOf("block2:"));
    // Each block has four plane sections, so the split gives the text before the first section
    // plus four parts.
    String[] planes = block1.split("; plane_");
    assertEquals(5, planes.length);
    // Colour 5 is binary 0101 and sets a bit in planes 1 and 3 only; x = 3 is the fourth bit of
    // the first byte. rows[0] is the rest of the plane label, so pixel row 2 is rows[3].
    String row2 = "dc.b %00010000,%00000000";
    String empty = "dc.b %00000000,%00000000";
    for (int i = 1; i <= 4; i++) {
      String[] rows = planes[i].trim().split("\n");
      assertEquals(17, rows.length);
      assertEquals(i == 1 || i == 3 ? row2 : empty, rows[3].trim());
      assertEquals(empty, rows[1].trim());
    }

    JSONArray colors = JSONArray.parse(read("colors.json"));
    assertEquals(32, colors.size());
    assertEquals(12, colors.getJSONObject(15).getInt("r"));
    assertEquals(12, colors.getJSONObject(15).getInt("b"));
    assertTrue(read("colors.s").startsWith("\t\t      dc.w $0000,$0444,$0888,"));
    assertTrue(read("colors.s").contains(",$0c0c,$0000,"));
    assertTrue(read("colors.s").trim().endsWith(",$0000,$0"));
  }

  @Test
  void loadBringsBackTheSavedBlocksAndColours() {
    start();
    sketch.arrBlocks[7].setBlockPixel(9, 9, 11);
    // systemG is set directly, then init changes it before the load.
    sketch.c64ColorRGB[11].systemG = 1;
    click(520, 72); // save
    sketch.arrBlocks[7].clear();
    sketch.c64ColorRGB[11].init(5, 5, 5);
    click(460, 72); // load
    assertEquals(11, pixel(7, 9, 9));
    assertEquals(1, sketch.c64ColorRGB[11].systemG);
    // The drawing value g comes from systemG times 16: 1 gives 16.
    assertEquals(16, sketch.c64ColorRGB[11].g);
    assertEquals(0, sketch.c64ColorRGB[11].systemR);
  }

  @Test
  void clickingAPlayfieldTilePlacesTheBlockAndFocusesTheZoom() {
    start();
    for (int p = 0; p < 256; p++) {
      sketch.arrBlocks[10].setBlockPixel(p % 16, p / 16, 7);
    }
    sketch.selectedBlock = 10;
    // The playfield starts at (610, 125) with 32-pixel tiles and 20 columns, so column 12, row 9
    // is index 9 * 20 + 12 = 192.
    click(610 + 12 * 32 + 31, 125 + 9 * 32 + 16); // column 12, row 9
    assertEquals(10, sketch.arrPlayfield[9 * 20 + 12]);
    assertEquals(0, sketch.arrPlayfield[9 * 20 + 13]);
    // The focus puts the clicked tile 9 columns and 4 rows from the corner: 12 - 9 = 3 and 9 - 4 =
    // 5.
    assertEquals(3, sketch.startXFocus);
    assertEquals(5, sketch.startYFocus);
    // the zoomed view shows column 12, row 9 at 9 and 4 tiles of 48 pixels from its corner
    assertEquals(0xFFC00000, pg.get(610 + 9 * 48 + 24, 655 + 4 * 48 + 8));
    // Near the top-left edge the focus stops at 0 and does not go negative.
    click(610 + 2 * 32, 125 + 16); // column 2, row 0: the focus stays at 0
    assertEquals(0, sketch.startXFocus);
    assertEquals(0, sketch.startYFocus);
  }

  @Test
  void keysMoveTheZoomedView() {
    start();
    // Java key codes 39 and 40 are the right and down arrows, and each moves the focus by one
    // tile.
    sketch.keyCode = 39;
    sketch.keyPressed();
    sketch.keyCode = 40;
    sketch.keyPressed();
    assertEquals(4, sketch.startXFocus);
    assertEquals(3, sketch.startYFocus);
    // keyCode is reset so the letters are handled through key: a, a, w, s, d moves x by -1 and y
    // by 0.
    sketch.keyCode = 0;
    for (char c : new char[] {'a', 'a', 'w', 's', 'd'}) {
      sketch.key = c;
      sketch.keyPressed();
    }
    assertEquals(3, sketch.startXFocus);
    assertEquals(3, sketch.startYFocus);
  }

  @Test
  void saveLevelWritesJsonAndAsm() throws Exception {
    start();
    click(885, 70); // level 3
    sketch.arrPlayfield[0] = 4;
    sketch.arrPlayfield[319] = 9;
    sketch.backgroundColor = 2;
    sketch.borderColor = 3;
    click(1180, 100); // save
    JSONArray level = JSONArray.parse(read("level3.json"));
    // Four header objects (background, border, width, height) come before the 320 tiles, so tile
    // 319 is object 323.
    assertEquals(4 + 320, level.size());
    assertEquals(2, level.getJSONObject(0).getInt("background"));
    assertEquals(3, level.getJSONObject(1).getInt("border"));
    assertEquals(20, level.getJSONObject(2).getInt("width"));
    assertEquals(13, level.getJSONObject(3).getInt("height"));
    assertEquals(4, level.getJSONObject(4).getInt("tile"));
    assertEquals(9, level.getJSONObject(323).getInt("tile"));
    assertEquals(0, level.getJSONObject(323).getInt("attribute"));

    String[] asm = read("level3.s").split("\n");
    assertEquals("level_3:", asm[0]);
    // A label line, one more line, 16 rows of 20 tiles, then the colours label and its line.
    assertEquals(1 + 1 + 16 + 2, asm.length);
    assertEquals("dc.b 4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", asm[2].trim());
    assertEquals("dc.b 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,9", asm[17].trim());
    assertEquals("level_3_colors:", asm[18]);
    assertEquals("dc.b 2,3", asm[19].trim());
  }

  @Test
  void levelButtonsClearCopyPasteAndLoad() throws Exception {
    start();
    click(885, 70); // level 3
    sketch.arrPlayfield[21] = 6;
    sketch.backgroundColor = 2;
    sketch.borderColor = 3;
    click(1180, 100); // save
    click(745, 70); // copy
    click(700, 70); // clear
    assertEquals(0, sketch.arrPlayfield[21]);
    sketch.backgroundColor = 0;
    // No level0.json exists, so level 0 shows an empty playfield.
    click(825, 70); // level 0
    assertEquals(0, sketch.arrPlayfield[21]);
    click(885, 70); // level 3 again
    assertEquals(6, sketch.arrPlayfield[21]);
    assertEquals(2, sketch.backgroundColor);
    click(905, 70); // level 4
    sketch.backgroundColor = 0;
    sketch.borderColor = 0;
    // Paste restores the copied tiles and both colours into level 4 and does not change
    // actualLevel.
    click(790, 70); // paste
    assertEquals(4, sketch.actualLevel);
    assertEquals(6, sketch.arrPlayfield[21]);
    assertEquals(2, sketch.backgroundColor);
    assertEquals(3, sketch.borderColor);
  }

  @Test
  void colourCountShowsTheColoursBesideTheBackground() {
    start();
    // Row 0 receives colours 1, 5, 9, 12 and 5 again. Background 0 is not counted and the repeated
    // 5 counts once, which gives 4.
    int[] colours = {1, 5, 9, 12, 5};
    for (int i = 0; i < colours.length; i++) {
      sketch.paintColor = colours[i];
      clickPixel(i, 0);
    }
    assertEquals(4, sketch.arrBlocks[1].arrSegments[0].colorCounter);
    sketch.selectedBlock = 2;
    sketch.arrBlocks[2].setBlockPixel(0, 0, 3);
    sketch.arrBlocks[2].setBlockPixel(1, 0, 7);
    // One frame without a press is enough for block 2's count to be updated to its two colours.
    frame(0, 0, false);
    assertEquals(2, sketch.arrBlocks[2].arrSegments[0].colorCounter);
  }
}
