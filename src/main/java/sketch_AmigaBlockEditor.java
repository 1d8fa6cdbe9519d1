/*
 * Runs an interactive editor for a set of 256 pixel blocks, each 16x16 pixels holding indexes into
 * a 32-entry palette, and for level maps that place those blocks on a 20-column grid of 320 cells.
 * setup creates the blocks and a default palette, then loads blocks.json, colors.json and the
 * level file for level 0. Each frame, draw renders every panel and handles clicks in the same
 * pass. The panels are the block grid, the enlarged block editor with its tools, the palette
 * swatches and channel sliders, the level buttons and two playfield views. One-shot actions
 * compare mousePressed with mousePressedHistory, which draw updates as its last step. Saving
 * writes JSON for reloading and assembler source, with blocks split into four bitplanes.
 */
import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class sketch_AmigaBlockEditor extends PApplet {

/**
 * Shown in the title bar next to the editor name.
 */
float version = 0.74f;
/**
 * 9 * 16 = 144: saveBlocks writes only blocks 0 to 143 to blocksall.s, while blocks.json keeps all
 * 256; the info panel shows this number.
 */
int blocksASMAmount = 9 * 16;

/**
 * getColorNumbersAsm writes one bit string per plane, taking bits 0 to 3 of each pixel's color
 * index.
 */
int bitplanes = 4;
/**
 * Sizes the palette array, the 4 rows of 8 swatches, colors.json and colors.s, and the used-color
 * table in updateColorCounter.
 */
int amountColors = 32;
/**
 * The sliders draw 2^4 = 16 cells per channel, so a channel level runs from 0 to 15.
 */
int bitsPerColor = 4;  // 4 bit each (if you change that, than programm has to be adjusted) 

// tools
String[] arrTools = new String[] {
  "d", "f", "nl", "c", "r", "cp", "pa", "nl", "flx", "fly", "ml", "mu"
};

/**
 * Parallel to arrTools by index; a "nl" entry draws no button and starts a new row of tool
 * buttons.
 */
String[] arrToolsName = new String[] {
  "draw", "fill", "nl", "clear", "rnd", "copy", "paste", "nl", "<>", "^v", "|<", "^_"
};

int[] arrToolType = new int[] { 1,1,0,0,0,0,0,0,0,0,0,0,0,0};

/**
 * Holds "d" (draw) or "f" (fill); drawSegment reads it to decide what a click on the enlarged
 * block does.
 */
String toolSelected = "d"; // drawing

// levels
int[] arrLevels = new int[] {
  43,44,45,  // clear copy paste
  0,1,2,3,4,5,6,7,8,9,10,
  11,12,13,14,15,16,17,18,19,20,
  21,22,23,24,25,26,27,28,29,30,
  31,32,33,34,35,36,37,38,39,40,
  42  // save
};

/**
 * Block indexes into arrBlocks in row-major order; draw reads it 20 cells per row (o%20, o/20),
 * which gives 16 rows.
 */
int[] arrPlayfield = new int[320];  // real
/**
 * Buffer filled by copyPlayfield and read back by pastePlayfield.
 */
int[] arrCopyPastePlayfield = new int[320];
/**
 * All 256 entries are created in setup; playfield cells and selectedBlock index into this array.
 */
Block[] arrBlocks = new Block[256];

/**
 * The block shown in the editor, changed by clicking the grid and stamped into playfield cells on
 * click.
 */
int selectedBlock = 1;
/**
 * Clipboard for the cp and pa tools; it owns its own C64Color objects, and values are copied in
 * and out of them.
 */
Block copypasteBlock = new Block();
int selectedSegment = 0;
/**
 * Palette index written by the draw and fill tools.
 */
int paintColor = 1;
/**
 * Used as the window background, as the starting value of new block pixels, and as the one color
 * that updateColorCounter leaves out of its count.
 */
int backgroundColor = 0;
int borderColor = 0;

/**
 * Background and border colors saved by copyPlayfield and restored by pastePlayfield, along with
 * the cell buffer.
 */
int ibackgroundColor = 0;
int iborderColor = 0;


int[][] arrColorfield = new int[][] {// Colors for bitplane
  {0,11,12,15,1},
  {-1,-1,6,14,3},
  {-1,-1,5,13,7},
  {-1,-1,4,10,8},
  {-1,-1,-1,2,9},
  {-1,-1,-1,4,-1}
};

int   editorMode = 1;          
/**
 * Top-left cell column and row shown by the enlarged playfield view; arrow keys, WASD and clicks
 * on the small playfield change them.
 */
int   startXFocus = 3;
int   startYFocus = 2;
/**
 * Vertical shift applied to both playfield panels and to the background/border text.
 */
int   offsetRightY = 25;
/**
 * Status line drawn at the top right; load and save set it.
 */
String msg = "Started up";
Color[] arrCol = new Color[0];
// C64 color-array
int[] c64Colors = new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31};
/**
 * The palette: setup fills in defaults, and loadColors and the sliders overwrite entries in place.
 */
Color[] c64ColorRGB = new Color[amountColors];

/**
 * Shift the block grid and editor; posY also sets the playfield panels' vertical position.
 */
int posX = 0;
int posY = 50;

/**
 * The blocks must exist before loadBlocks runs, because it writes pixel values into the C64Color
 * objects that initBlock creates here.
 */
public void setup() {
  for(int z=0; z < 256; z++) {
    Block blockO = new Block();
    arrBlocks[z] = blockO;
    initBlock(blockO);
  }
  // The clipboard also needs a segment, since paste reads its pixel entries.
  initBlock(copypasteBlock);
  
  
  // Every cell starts on block 0 until loadPlayfield replaces it.
  for(int o=0;o < arrPlayfield.length;o++) {
    arrPlayfield[o] = 0;
  }
  
  // grey
  c64ColorRGB[0] = new Color (0,0,0);
  // Channel values are levels; updateGlobalColors multiplies them by 16 for display, so level 12
  // becomes 192.
  c64ColorRGB[1] = new Color (4,4,4);
  c64ColorRGB[2] = new Color (8,8,8);
  c64ColorRGB[3] = new Color (12,12,12);
  c64ColorRGB[4] = new Color (16,16,16);
  
  // red
  c64ColorRGB[5] = new Color (4,0,0);
  c64ColorRGB[6] = new Color (8,0,0);
  c64ColorRGB[7] = new Color (12,0,0);
  c64ColorRGB[8] = new Color (16,0,0);
  
  // green
  c64ColorRGB[9] = new Color (0,4,0);
  c64ColorRGB[10] = new Color (0,8,0);
  c64ColorRGB[11] = new Color (0,12,0);
  
  // blue
  c64ColorRGB[12] = new Color (0,0,4);
  c64ColorRGB[13] = new Color (0,0,8);
  c64ColorRGB[14] = new Color (0,0,12);
  
  c64ColorRGB[15] = new Color (12,0,12);
  
  
  
  // Entries 16 to 31 all start at level 90 per channel until colors.json or the sliders change
  // them.
  c64ColorRGB[16] = new Color (90,90,90);
  c64ColorRGB[17] = new Color (90,90,90);
  c64ColorRGB[18] = new Color (90,90,90);
  c64ColorRGB[19] = new Color (90,90,90);
  c64ColorRGB[20] = new Color (90,90,90);
  c64ColorRGB[21] = new Color (90,90,90);
  c64ColorRGB[22] = new Color (90,90,90);
  c64ColorRGB[23] = new Color (90,90,90);
  c64ColorRGB[24] = new Color (90,90,90);
  c64ColorRGB[25] = new Color (90,90,90);
  c64ColorRGB[26] = new Color (90,90,90);
  c64ColorRGB[27] = new Color (90,90,90);
  c64ColorRGB[28] = new Color (90,90,90);
  c64ColorRGB[29] = new Color (90,90,90);
  c64ColorRGB[30] = new Color (90,90,90);
  c64ColorRGB[31] = new Color (90,90,90);
  
  
  // loadBlocks ends by calling loadColors, so the palette set above is only a default.
  loadBlocks(); 
  // actualLevel is still 0 here, so level0.json is read.
  loadPlayfield();
}

/**
 * A Block starts with a null segment slot, so this must run before any pixel of the block is read
 * or written; all 256 pixels take the current backgroundColor.
 */
public void initBlock(Block blockInstance) {
  blockInstance.arrSegments[0] = new Segment();
  blockInstance.arrSegments[0].initColors();
}

/**
 * Index 42 is the marker value that the fill writes during a fill; it is looked up as palette
 * entry 3 instead of indexing past the 32 entries. Any other value outside 0 to 31 throws.
 */
public Color getColor(int index) {
  if(index == 42) {
    index = 3;
  }
  
  return c64ColorRGB[index];
}

/**
 * Immediate-mode UI: each widget is drawn and hit-tested in the same pass. Clicks are read against
 * this frame's mousePressed and the previous frame's value, so the order of sections decides which
 * state a later widget sees.
 */
public void draw() { 
  Color dcox = getColor(backgroundColor);
  fill(dcox.r,dcox.g,dcox.b);
  background(dcox.r,dcox.g,dcox.b);
  
  fill(0,0,0);
  rect(0,0,500,50);
  fill(255); 
  textSize(40);
  text("CBA CAMIGA_BLOCK_EDITOR "+version,0,40); 
  
  fill(0); 
  rect(10,65,700,20);
  fill(255);
  textSize(16); 
  text("BLOCK_EDITOR                                                           BLOCKS                                                                            PLAYFIELD",10,80);
  
  // BLOCK function drawing stuff (MAIN EDITOR)
  // LOAD 
  String[] arrToolsBlocks = new String[] {"load","save"};
  // Buttons are drawn 50 wide at a 60-pixel step, but the hit test below accepts only the first 40
  // pixels.
  int bsx = 450;
  int bsy = 62;
  for(int z=0; z < arrToolsBlocks.length; z++) {
    String blockTool = arrToolsBlocks[z];
    fill(80,80,80);
    rect(bsx,bsy,50,20);
    fill(255);
    text(blockTool,bsx,bsy+20); 
    
    // mousePressedHistory holds whether the mouse was pressed in the last frame, so these checks
    // pass only on the first frame of a click.
    if(mousePressedHistory == false && mousePressed == true && mouseX > bsx && mouseX < bsx + 40 && mouseY > bsy && mouseY < bsy + 20) {
      if(blockTool.equals("load")) {
        loadBlocks();
      }
      if(blockTool.equals("save")) {
        saveBlocks();
      }
      
    }
    bsx += 60;
  }
  
  
  // -------------------------- level
  int levx = 680;
  // Level buttons run in one row; reaching level 21 moves to a second row that starts at x 760.
  int levy = 60;
  for(int z=0; z < arrLevels.length; z++) {
    int level = arrLevels[z];
    
    if(level == 21) {
      levy += 30;
      levx = 760;
    }
    
    // The four action buttons (42 to 45) are 45 wide and the numbered ones 20 wide; the x step
    // equals btnSize, and each rect is 4 narrower, which leaves a gap.
    int btnSize = 45;
    if(level < 42) {
      btnSize = 20; 
    }
    
    
    fill(80,80,80);
    rect(levx,levy,btnSize-4,20);
    
    // Labels are the level number, or the action name for 42 to 45.
    String tx = ""+level;
    if(level == 42) tx = "save";
    if(level == 43) tx = "clear";
    if(level == 44) tx = "copy";
    if(level == 45) tx = "paste";
    
    
    fill(255);
    // The current level's label is drawn in red.
    if(actualLevel == level) {
      fill(255,0,0);
    }
    textSize(14); 
    if(level < 42 && level > 9) {
      textSize(10); 
    }
    text(tx,levx+4,levy + 20); 
    
    if(mousePressedHistory == false && mousePressed == true && mouseX > levx && mouseX < levx + btnSize && mouseY > levy && mouseY < levy + 20) {
       // Clearing before loading means a missing or short file leaves the remaining cells on block
       // 0 rather than showing the previous level's blocks. Switching does not call
       // storePlayfield, so the current level's unsaved cells are replaced.
       if(level < 42) {
         actualLevel = level;  // store actual
         
         clearPlayfield();
         loadPlayfield();
       } else {
         if(level == 42) {
           storePlayfield();
         }
         if(level == 43) {
           clearPlayfield();
         }
         if(level == 44) {
           copyPlayfield();
         }
         if(level == 45) {
           pastePlayfield();
         }
       }
    }
    levx+= btnSize;
  }
  
  
  text("BACKGROUND "+ backgroundColor + "\nBORDERCOLOR "+ borderColor ,620,550+offsetRightY); 
  // -------------------------- level END
  
  
  // GRID with blocks
  textSize(10); 
  // 256 blocks, 8 per row, 32 pixels each: block 19 sits in column 3, row 2, at (298+96, 100+64)
  // with the default offsets.
  int blockX = 298+posX;
  int blockY = 50+posY;
  int blockSize = 32;
  fill(255,255,255,100);
  rect(blockX-1,blockY-1,blockSize*8+2,500);
  for(int x=0; x < 256; x++) {
    fill(255);
    int sizeBlockX = 8;
    int t =blockX + (x%sizeBlockX) * blockSize;
    int tt = blockY + x/sizeBlockX * blockSize;
    
    Block gridBlock = arrBlocks[x];
    // Pixel size 32/8/2 = 2 by 32/16 = 2, so 16x16 pixels fill the 32x32 cell.
    drawBlock(0,gridBlock,t,tt,blockSize/8/2,blockSize/16);
    if(x == selectedBlock) {
      fill(256,0,0);
      rect(t,tt,5,5);
      rect(t + blockSize - 5,tt,5,5);
    }
    
    // Not gated by mousePressedHistory, so dragging across the grid keeps moving the selection.
    if(mousePressed == true) {
      if(mouseX > t && mouseX < t+blockSize) {
        if(mouseY > tt && mouseY < tt+blockSize) {
          selectedBlock = x; 
        }
      }
    }
  }

  // Block Editor
  int selectedBlockX = 10;
  int selectedBlockY = 50+posY;
  fill(255);
  stroke(255);
  int sizeX = 256;
  int sizeY = 256;
   
  // segment stuff (Main window)
  selectedSegment = 0; // auswählen des eigentlich Blocks 
  
  int segmentX = selectedBlockX; 
  int segmentY = selectedBlockY;
  // ((256/2)/8/2)*2 = 16 and (128/16)*2 = 16, so each block pixel is a 16x16 square and the block
  // fills the 256x256 editor area.
  int esegmentSizeX = ((sizeX / 2) / 8 / 2) * 2;
  int esegmentSizeZ = (sizeY / 2) / 16 * 2;
  Block blockXY = arrBlocks[selectedBlock];
  Segment segment = blockXY.arrSegments[selectedSegment];
  color(150,150,150,100);
  rect(segmentX-2,segmentY-2,sizeX + 4,sizeY+4); // background for segment 
  
  // BLOCK drawing
  drawBlock(5,blockXY,segmentX,segmentY,esegmentSizeX,esegmentSizeZ);  
  
  // draw if fill is active at mouse
  if(mouseX < 400 && mouseY < 400) {  
    if(toolSelected == "f") {
      text("fill", mouseX+20,mouseY+10);
    }
  }
  
  /*
   * Tools function to draw
   * */
  int ux = selectedBlockX;
  int uy = segmentY + 260;
  for(int z=0; z < arrToolsName.length; z++) {
    String toolx = arrToolsName[z];
    String toolxcode = arrTools[z]; 
    int toolsizeX = 50; 
    int toolsizeY = 20; 
    if(toolx == "nl") {
      ux = selectedBlockX;
      uy += toolsizeY+2; 
    } else {
      // Tool actions fire only on the first frame of a click. "d" and "f" only select a tool,
      // while the rest act at once on the selected block.
      if(mousePressedHistory == false && mousePressed == true) {
        if(mouseX > ux && mouseX < ux + toolsizeX) {
          if(mouseY > uy && mouseY < uy + toolsizeY) {
            print(toolx);
            if(toolxcode == "d") {
              toolSelected = toolxcode;
            } else if(toolxcode == "f") {
              toolSelected = toolxcode;
            }
            
            if(toolxcode == "c") {
              print("clear");
              Block blockXYT = arrBlocks[selectedBlock];
              blockXYT.clear();
              changeDone();
            }
            
            if(toolxcode == "r") {
              print("random");
              Block blockXYT = arrBlocks[selectedBlock];
              blockXYT.randIt();
              changeDone();
            }
            
            if(toolxcode == "flx") {
              print("flipx");
              Block blockXYT = arrBlocks[selectedBlock];
              // Copying into a temporary block first means every read sees the original pixels;
              // writing in place would read pixels that the same pass had already mirrored. Column
              // x goes to 15-x.
              Block tempXY = new Block();
              initBlock(tempXY);
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                } 
              }
              
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  blockXYT.setBlockPixel(15-x,y,tempXY.getBlockPixel(x,y));
                } 
              }
              changeDone();
              delay(50);
            }
            
            if(toolxcode == "fly") {
              print("flipy");
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block();
              initBlock(tempXY);
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                } 
              }
              
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  // Row y goes to 15-y, with the same temporary copy.
                  blockXYT.setBlockPixel(x,15-y,tempXY.getBlockPixel(x,y));
                } 
              }
              changeDone();
              delay(50);
            }
            
            if(toolxcode == "ml") {
              print("moveleft");
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block();
              initBlock(tempXY);
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                } 
              }
              
              // Rotates each row one pixel left: pixel x takes pixel x+1, and column 15 receives
              // the old column 0, so nothing is lost.
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  
                  if(x == 15) {
                    blockXYT.setBlockPixel(15,y,tempXY.getBlockPixel(0,y)); 
                  } else {
                    blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(x+1,y));  
                  }
                } 
              }
              delay(30);
              changeDone();
            }
            
            
            if(toolxcode == "mu") {
              print("moveup");
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block();
              initBlock(tempXY);
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                } 
              }
              
              // Rotates each column up by one, with row 15 receiving the old row 0.
              for(int x = 0; x< 16; x++) {
                for(int y = 0; y< 16; y++) {
                  
                  if(y == 15) {
                    blockXYT.setBlockPixel(x,15,tempXY.getBlockPixel(x,0)); 
                  } else {
                    blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(x,y+1));  
                  }
                } 
              }
              delay(30);
              changeDone();
            }
            
            if(toolxcode == "cp") {
               Block blockXYT = arrBlocks[selectedBlock];
               // Copies pixel values into the clipboard's own C64Color objects, so later edits to
               // the block do not change the clipboard.
               copypasteBlock.updateFrom(blockXYT);
              changeDone();
            }
            
            if(toolxcode == "pa") {
              print("paste");
               Block blockXYT = arrBlocks[selectedBlock];
               
               blockXYT.updateFrom(copypasteBlock);
              changeDone();
            }
            
            
            if(toolxcode == "ro") {
              Block blockXYT = arrBlocks[selectedBlock];
              print("rotate");
              Block tempXY = new Block();
              initBlock(tempXY);
              for(int x = 0; x< 8; x++) {
                for(int y = 0; y< 16; y++) {
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                } 
              }
              
              for(int x = 0; x < 8; x++) {
                for(int y = 0; y < 16; y++) {
        
                  float t = x*2-7;
                  float tt = y-7;
                  float alpha = atan2(tt,t);
                  alpha += PI/2;
                  float r = sqrt(t*t+tt*tt);  // radom bestimmen
                  float fx = 8 + r * cos(alpha);
                  float fy = 8 + r * sin(alpha);
                  if(fx < 0) fx = 0;
                  if(fy < 0) fy = 0;
                  if(fx > 16) fx = 15;
                  if(fy > 16) fy = 15;
                  int o = tempXY.getBlockPixel(x,y);
                  blockXYT.setBlockPixel(PApplet.parseInt(fx/2),PApplet.parseInt(fy),o);
                  
               }
              }
               changeDone();
            }
            
          }
        }
      }
      // Buttons are drawn after their click test; the selected tool's label is red.
      fill(50);
      rect(ux,uy,toolsizeX,20);
      fill(255);
      if(toolSelected == toolxcode) {
        fill(255,0,0);  
      }
      textSize(16);
      text(toolx,ux,uy+16); 
      ux = ux + toolsizeX+4;
    }
  }  
  
  // colors for segment
  // --------------------------------------------------------------
  int colorLine = 8;
  // 32 swatches, 8 per row at a 32-pixel step, starting 16+340 below the editor top. Swatch 10
  // lies in column 2, row 1, at x 10+64 and y segmentY+356+32. Selection follows a held button
  // without the one-shot check.
  for(int h = 0; h < amountColors;h++) {
    Color co = getColor(h);
    int colSizeX = 30;
    int colSizeY = 30;
    int colX = segmentX + (h%colorLine)*(colSizeX+2);
    int colY = segmentY + esegmentSizeZ + 340 + (h/colorLine)*(colSizeY+2);
    if(mousePressed == true) {
      if(mouseX > colX && mouseX < colX + colSizeX) {
        if(mouseY > colY && mouseY < colY + colSizeY) {
          paintColor = h; // set color
        }
      } 
    }
    // select a square
    fill(co.r,co.g,co.b);
    // The selected swatch first gets a red rectangle 3 pixels larger on each side, and its own
    // color is drawn over it.
    if(h == paintColor) {
      fill(255,0,0);
      rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
    }
    
    fill(co.r,co.g,co.b);
    rect(colX,colY,colSizeX,colSizeY);
  }
  // COLORFIELD color (current selected color)
  // --------------------------------------------------------------
  int colordefsx = 10;
  int colordefsy = 600;
  // The sliders edit this palette entry in place, so every pixel drawn with paintColor changes
  // color at once.
  Color coz = c64ColorRGB[paintColor];
  
  // One row each for red, green and blue, 20 pixels apart at y 600, 600+20 and 600+40.
  for(int component =0;component < 3; component++) {  
    int colSizeY = 20;
    int colY = colordefsy+(component*colSizeY);
    for(int z = 0; z < pow(2,bitsPerColor);z++) {
      int r = 128;
      int g = 0;
      int b = 0;
      if(component == 1) {
        r = 0;
        b = 0;
        g = 128;
      }
      if(component == 2) {
        r = 0;
        b = 128;
        g = 0;
      }
      fill(r,g,b);
      int max = coz.systemR; 
      if(component == 1) max = coz.systemG;
      if(component == 2) max = coz.systemB;
      // Cells above the current level are drawn dark, so the lit cells form a bar up to the level.
      if(z > max) {
        fill(20,20,20);
      }
      int colSizeX = 15;
      int colX = colordefsx+(z*colSizeX); 
      if(mousePressed == true && mouseX > colX && mouseX < colX+colSizeX) {
        if(mouseY > colY && mouseY < colY +colSizeY) {
          // Clicking cell 9 in the green row sets systemG to 9, and updateGlobalColors turns it
          // into g = 144.
          if(component == 0) coz.systemR = z;
          if(component == 1) coz.systemG = z;
          if(component == 2) coz.systemB = z;  
          
          coz.updateGlobalColors();   
        }
      }
      
      rect(colX,colY,colSizeX-1,colSizeY-1);
    }
    fill(255,255,255);
    int val = coz.systemR;
    if(component == 1) val = coz.systemG;
    if(component == 2) val = coz.systemB;
    // Printed right of the sliders: 16 cells of 15 pixels make 240, plus 10 for the margin.
    text(val,colordefsx + 240 + 10,colY + 12);
  }
  
  
  fill(0);
  rect(0,700,300,200);
  fill(255);
  String str = "INFO: "+selectedBlock + "\n\nEXPORTED BLOCKS: "+blocksASMAmount;
  textSize(12); 
  text(""+str,10,720);
  
  
  // Playfield in the top right
  int playfieldX = selectedBlockX + 600;
  int playfieldY = posY+ (50);
  int playfieldSizeXSegment =32;
  int playfieldSizeYSegment = 32;
  int fieldSize = 20;
  
  Color sdcox = getColor(borderColor);
  fill(sdcox.r,sdcox.g,sdcox.b);
  rect(playfieldX-10,playfieldY-10 + offsetRightY,(playfieldSizeXSegment*fieldSize)+2+20,(playfieldSizeYSegment*13)+2+20);
  fill(255,255,255,100);
  rect(playfieldX-1,playfieldY-1 + offsetRightY,(playfieldSizeXSegment * fieldSize)+2,(playfieldSizeYSegment * 13)+2); // area
  
  for(int o=0; o< arrPlayfield.length;o++) {
    int fieldT = arrPlayfield[o];
    int x = playfieldX+(o%fieldSize) * playfieldSizeXSegment;
    int y = playfieldY+o/fieldSize * playfieldSizeYSegment + offsetRightY;
    Block blockXYP = arrBlocks[fieldT];
    // 32/4/2/2 = 2 and 32/8/2 = 2, so each block is drawn 32x32.
    drawBlock(0,blockXYP,x,y,playfieldSizeXSegment / 4 / 2 / 2,playfieldSizeYSegment/8/2);
    // A click stamps selectedBlock into the cell and moves the enlarged view so that it starts 9
    // columns left and 4 rows up, clamped at 0. Cell 255 (column 15, row 12) gives focus (6, 8);
    // cell 87 (column 7, row 4) gives (0, 0).
    if(mousePressed == true) {
        // The horizontal hit width is esegmentSizeX*2. That is 2*16 = 32 from the editor sizes, the
        // full cell width.
        if(mouseX >= x && mouseX < x+(esegmentSizeX*2)) {
          if(mouseY >= y && mouseY < y+playfieldSizeYSegment) {
             arrPlayfield[o] = selectedBlock;
             startXFocus = (o%fieldSize) -9;
             startYFocus = o/fieldSize-4;
             if(startXFocus < 0) startXFocus = 0;
             if(startYFocus < 0) startYFocus = 0;
          }
        }
      }
  }
  
  // Enlarged view of the same cells at 48 pixels each, scrolled by the focus values; Processing
  // clips whatever falls outside the window.
  int iplayfieldX = selectedBlockX + 600;
  int iplayfieldY = posY+ (580);
  int iplayfieldSizeXSegment =48;
  int iplayfieldSizeYSegment = 48;
  int ifieldSize = 20;
  
  Color isdcox = getColor(borderColor);
  fill(isdcox.r,isdcox.g,isdcox.b);
  rect(iplayfieldX-10,iplayfieldY-10 + offsetRightY,(iplayfieldSizeXSegment*ifieldSize)+2+20,(iplayfieldSizeYSegment*13)+2+20);
  fill(255,255,255,100);
  rect(iplayfieldX-1,iplayfieldY-1 + offsetRightY,(iplayfieldSizeXSegment * ifieldSize)+2,(iplayfieldSizeYSegment * 13)+2); // area
  
  
  int offsetX = startXFocus;
  int offsetY = startYFocus;
  for(int o=0; o< arrPlayfield.length;o++) {
    int xx = o%ifieldSize;
    int yy = o/ifieldSize;
    
    int fieldT = arrPlayfield[o];
    // Cell column 12 with focus 6 lands at 610 + 6*48 = 898.
    int x = iplayfieldX+((o%ifieldSize)-offsetX) * iplayfieldSizeXSegment;
    int y = iplayfieldY+(o/ifieldSize-offsetY) * iplayfieldSizeYSegment + offsetRightY;
    
    // Cells left of or above the focus are skipped; they would get negative offsets and be drawn
    // over the panels to their left and above.
    if(xx >= startXFocus && yy >= startYFocus) {
      Block blockXYP = arrBlocks[fieldT];
      drawBlock(0,blockXYP,x,y,iplayfieldSizeXSegment / 4/2/2,iplayfieldSizeYSegment/8/2);
    }
  }
  
  
  textSize(18); 
  fill(200,200,200);
  text(msg,1100,20);
  // Must stay last, so that every one-shot check in this frame compared against the previous
  // frame's state.
  mousePressedHistory = mousePressed;
}


/**
 * ONKEYPRESSED EVENTS GAME
 * */

public void keyPressed() {
  // keyCodes 37 to 40 are the arrow keys (left, right, up, down) in Java's key codes. Unlike
  // clicks, these are not clamped; a negative focus draws every cell shifted right or down.
  if(keyCode == 37 || key == 'a') {
    startXFocus--; 
  }
  if(keyCode == 39 || key == 'd') {
    startXFocus++; 
  }
  if(keyCode == 38 || key == 'w') {
     startYFocus--;
  }
  if(keyCode == 40 || key == 's') {
     startYFocus++;
  }
}

// "single" segment
public void drawBlock(int modex,Block blockXY,int segmentX,int segmentY,int segmentSizeX,int segmentSizeZ) {
  // White 2x2 marker at the block's top-left corner.
  fill(255,255,255);
  rect(segmentX,segmentY,2,2);
  drawSegment(modex,blockXY.arrSegments[0],segmentX,segmentY,segmentSizeX,segmentSizeZ); 
  
  fill(200,0,0);
  if(modex == 5) {
    color(30);
    fill(30);
    stroke(255,255,255,100);
    // In editor mode, guide lines at pixel 8 split the block into quarters.
    line(segmentX + segmentSizeX*8,segmentY,segmentX + segmentSizeX*8,segmentY + segmentSizeZ*16);
    line(segmentX,segmentY + segmentSizeZ*8,segmentX + segmentSizeX*16,segmentY + segmentSizeZ*8);
    noStroke();
  }
  
  if(blockXY.index == 8) {
    stroke(255,0,0);
  }
}

// draws the 16x16 pixels of a segment; in editor mode 5 also handles drawing and filling
public void drawSegment(int modex,Segment segmentTmp,int segmentX,int segmentY,int segmentSizeX,int segmentSizeZ) {
  fill(255); 
  for(int z= 0; z < 16; z++) {
    for(int zz= 0; zz < 16; zz++) {
      
      // Pixel (z, zz) is column z, row zz, stored at index zz*16+z, the same layout
      // Block.getBlockColor uses.
      int fx = segmentX+(z*segmentSizeX);
      int fy = segmentY+(zz*segmentSizeZ);
      // Each pixel is hit-tested on its own; the draw tool has no one-shot check, so holding the
      // button paints every pixel the cursor crosses.
      if(modex == 5 && mousePressed == true) {   // mouse in segment area
        if(mouseX >= fx && mouseX <  fx+segmentSizeX) {
          if(mouseY >= fy && mouseY <  fy+segmentSizeZ) { 
            println("draw() "+z+" "+zz+"   "+paintColor);
            
            if(toolSelected == "d") {
              segmentTmp.arrColors[zz*16+z].c64Color = paintColor;
              print("draw");
            }
            
            // The mousePressedHistory check limits the fill to the first frame of a click, so
            // holding the button does not fill again on every frame.
            // Filling with the color already under the cursor would mark neighbours forever,
            // because painted pixels would still match actColor, so that click changes nothing.
            if(toolSelected == "f" && mousePressedHistory == false && segmentTmp.getPixel(z,zz) != paintColor) { //fill tool inside segment
              // The color being replaced; only 4-connected pixels of exactly this value join the
              // fill.
              int actColor = segmentTmp.getPixel(z,zz);
              
              // The fill marks pixels with 42, a value outside the palette range, so a mark never
              // matches a real pixel. Each pass paints every marked pixel and marks its matching
              // neighbours. Scanning runs column by column, so marks to the right and below are
              // reached in the same pass; left and up need more passes. For a run of color 5 at
              // (0,0) to (2,0), clicked at (0,0), one pass paints all three.
              segmentTmp.setPixel(z,zz,42);  // start field
              boolean goon = true;
              while(true) {
                for(int j=0; j< 16; j++) {
                  for(int jj=0; jj< 16; jj++) {
                    int v = segmentTmp.getPixel(j,jj);
                    if(v == 42) { // changes the others
                      segmentTmp.setPixel(j,jj,paintColor);
                      
                      if(j > 0) {
                        if(segmentTmp.getPixel(j-1,jj) == actColor) {
                          segmentTmp.setPixel(j-1,jj,42);
                        }
                      }
                      if(j < 15) {
                        if(segmentTmp.getPixel(j+1,jj) == actColor) {
                          segmentTmp.setPixel(j+1,jj,42);
                        }
                      }
                      if(jj > 0) {
                        if(segmentTmp.getPixel(j,jj-1) == actColor) {
                          segmentTmp.setPixel(j,jj-1,42);
                        }
                      }
                      if(jj < 15) {
                        if(segmentTmp.getPixel(j,jj+1) == actColor) {
                          segmentTmp.setPixel(j,jj+1,42);
                        }
                      }
                       
                    }
                  } 
                }
                
                // check if we have still filler
                int count = 0;
                // A pixel is marked only while it holds actColor, and painting sets paintColor,
                // which differs from actColor. Each pass clears at least one mark, so the loop
                // ends once a full scan finds none.
                for(int j=0; j< 16; j++) {
                  for(int jj=0; jj< 16; jj++) {
                    if(segmentTmp.getPixel(j,jj) == 42) {
                      count++;
                    }
                  } 
                }
                if(count == 0) goon = false;
                if(goon == false) {
                  changeDone();
                  break;
                }
              }
              
              
            }
            
          }
        }
      }
 
      // Each pixel becomes a rect in its palette color; the fill set by setFillColor is overridden
      // by the palette fill before the rect is drawn.
      C64Color col = segmentTmp.arrColors[zz*16+z];
      if(col != null) {
        
        col.setFillColor();
        color(col.c64Color*10);
        // --------------- normal color without effects
        Color co = getColor(col.c64Color);
        fill(co.r,co.g,co.b);
        rect(fx,fy,segmentSizeX,segmentSizeZ);
        noStroke();
      }
    }
    int fxx = segmentX+ (0*segmentSizeX);
    int fyy = segmentY+ (0*segmentSizeZ);
    if(modex == 5) {
      fill(255);  
      textSize(12);
      int zx = - 9;
      int zy = - 5;
      if(segmentX > 100) {
        zx = segmentSizeX*4+5; 
      }
      fill(255);
      // draw color-counter
      segmentTmp.updateColorCounter();
      if(segmentTmp.colorCounter > 3) {
        fill(255,0,0);
      }
      text(""+segmentTmp.colorCounter,fxx + zx,fyy + 12 + zy);
    }
  }  
}


/**
 * STORE & LOAD LEVEL
 * */
 
int actualLevel = 0;
/**
 * Entries with attribute 1 carry settings and those with 0 carry cells, in cell order. The width
 * and height entries also have attribute 1 but neither key, so the inner catches let those lookups
 * fail without stopping the load. A missing or malformed file, or more than 320 cells, ends in the
 * outer catch, keeping whatever was already written.
 */
public void loadPlayfield() {
  println("loadPlayfield()");
  
  JSONArray arrValues = new JSONArray();
  File f = null;
  // For actualLevel 7 this reads level7.json; storePlayfield writes the same name.
  String filename = "level"+actualLevel+".json"; 
  f = new File(filename);  
  println("existing: " + f.exists()); 
  if(!f.exists()) {
    println("sorry couldn't find file "+filename);
  }

  try {
      arrValues = loadJSONArray(filename);
      int tileIndex = 0;
      for(int i=0;i < arrValues.size(); i++) {
        JSONObject tile = arrValues.getJSONObject(i);
        
        int z = tile.getInt("attribute"); 
        if(z == 1) {
          try {
            backgroundColor = tile.getInt("background");
          } catch(Exception e) {
             
          }
          try {
            borderColor = tile.getInt("border");
          } catch(Exception e) {
          
          }
        } 
        if(z == 0) {
          arrPlayfield[tileIndex] = tile.getInt("tile");  
          tileIndex++;
        }
      }
      
  } catch(Exception e) {
    println("could not open file");
  } 
}

/**
 * Every cell goes back to block 0.
 */
public void clearPlayfield() {
  for(int z=0; z < arrPlayfield.length; z++) {
    arrPlayfield[z] = 0;
  }
}

/**
 * Pads to two digits for the status time: 5 gives "05", 42 stays "42".
 */
public String digitUp(int z) {
  String res = ""+z;
  if(z < 10) {
    res = "0"+res; 
  }
  return res;
}

// saves the level as json and as asm
public void storePlayfield() {
  msg = "Playfield stored "+hour()+":"+digitUp(minute());
  println("storePlayField()");
  JSONArray arrValues = new JSONArray();
  
  int startIndex = 0;
  
  //background
  JSONObject background = new JSONObject();
  background.setInt("background",backgroundColor);
  background.setInt("attribute",1);
  arrValues.setJSONObject(startIndex,background);
  startIndex++;
  
  JSONObject border = new JSONObject();
  border.setInt("border",borderColor);
  border.setInt("attribute",1);
  arrValues.setJSONObject(startIndex,border);
  startIndex++;
  
  // simple version just a playfield-size of 20x13  
  JSONObject wjson = new JSONObject();
  wjson.setInt("width",20);
  wjson.setInt("attribute",1);
  arrValues.setJSONObject(startIndex,wjson);  
  startIndex++;
  
  JSONObject wheight = new JSONObject();
  wheight.setInt("height",13);
  wheight.setInt("attribute",1);
  arrValues.setJSONObject(startIndex,wheight);  
  startIndex++;
   
  
  for(int i =0; i < arrPlayfield.length; i++) {  
    JSONObject tile = new JSONObject();
    tile.setInt("tile",arrPlayfield[i]);
    tile.setInt("attribute",0);
    
    // startIndex is 4 here, so cell i goes to JSON index 4+i, after the settings entries.
    arrValues.setJSONObject(startIndex+i,tile);
  }
  saveJSONArray(arrValues,"level"+actualLevel+".json");  
  
  
  // save as asm
  PrintWriter output = createWriter("level"+actualLevel+".s"); 
  output.println("level_"+actualLevel+":");
  for(int i = 0; i < arrPlayfield.length;i++) {
      // A new dc.b line starts every 20 cells, and the comma is left off after each 20th value: i
      // = 19 ends a row and i = 20 starts the next.
      if(i%20 == 0) output.print("\n             dc.b ");
      output.print(arrPlayfield[i]);
      if( i%20 != 19) output.print(",");
  } 
  println("Data-Saved: "+arrPlayfield.length);
  
  output.println("\nlevel_"+actualLevel+"_colors:");
  output.println("\t\t      dc.b "+backgroundColor+","+borderColor);
  output.flush();
  output.close();
}

/**
 * blocks.json is a flat array of 256*256 entries; block z, pixel c is at z*256+c (s is 0, so the
 * s*32 term adds nothing). Any failure is swallowed and stops the loop, leaving the later blocks
 * as they were; loadColors still runs afterwards.
 */
public void loadBlocks() {
  msg = "Load blocks "+hour()+":"+digitUp(minute());
  println("loadBlocks()");
  JSONArray arrValues = new JSONArray();
  File f = null;
  String filename = "blocks.json"; 
  try {
    f = new File(filename);  
    
    if(!f.exists()) {
      println("sorry couldn't find file "+filename);
    }
    arrValues = loadJSONArray(filename);
    for(int z=0; z< 256; z++) {
       Block blo = arrBlocks[z];
       // Records each block's slot number; blocks the loop does not reach keep -1.
       blo.index = z;
       
       int s = 0;
       
       Segment seg = blo.arrSegments[s];
       for(int c=0;c<256;c++) {// c pixel
         JSONObject tile = arrValues.getJSONObject((z*256)+(s*32)+c);
         seg.arrColors[c].c64Color = tile.getInt("color");
       }
    } 
  } catch(Exception e) {
    
  }
  loadColors();
}


// 256 blocks with colours
public void saveBlocks() {
  msg = "Blocks stored "+hour()+":"+digitUp(minute());
  // Uses the same z*256+c layout that loadBlocks reads.
  JSONArray arrValues = new JSONArray();
  
  for(int z=0; z< 256; z++) {
     Block blo = arrBlocks[z];
     Segment seg = blo.arrSegments[0];
     for(int c=0;c<256;c++) {// c pixel
       int col = seg.arrColors[c].c64Color;
       JSONObject pixel = new JSONObject();
       pixel.setInt("color",col);
       arrValues.setJSONObject((z*256)+c,pixel);
     } 
  }
  saveJSONArray(arrValues,"blocks.json");
  
  PrintWriter output = createWriter("blocksall.s"); 
  output.println("blocks:");
  // Each of the first 144 blocks gets a blockN label followed by its four plane listings.
  for(int z=0; z < blocksASMAmount; z++) {
      println("block "+z+":");
      output.println("block"+z+":");
      Block blo = arrBlocks[z];
      int s = 0;
      Segment seg = blo.arrSegments[s];
      output.print(seg.getColorNumbersAsm()); // amigafied output
  }
  output.flush();
  output.close();
  // One save therefore writes blocks.json, blocksall.s, colors.json and colors.s.
  saveColors();
}

/**
 * colors.json keeps the raw levels. colors.s holds one dc.w line with each entry as $0RGB in
 * lowercase hex; a level above 15 is written as 0, so each channel stays one digit. Levels
 * (12,0,12) give $0c0c. The final $0 follows the trailing comma, making 33 words.
 */
public void saveColors() {
  JSONArray arrValues = new JSONArray();
  for(int o=0; o < amountColors; o++) {
    Color coz = c64ColorRGB[o];
    JSONObject colorX = new JSONObject();
    colorX.setInt("r",coz.systemR);
    colorX.setInt("g",coz.systemG);
    colorX.setInt("b",coz.systemB);
    arrValues.setJSONObject(o,colorX);
  }
  saveJSONArray(arrValues,"colors.json");
  PrintWriter output = createWriter("colors.s"); 
  String strAs = "";
  for(int o=0; o < amountColors; o++) {
    Color coz = c64ColorRGB[o];
    int val = coz.systemR;
    if(val > 15) val = 0;
    strAs = strAs + "$0" + Integer.toHexString(val);
    val = coz.systemG;
    if(val > 15) val = 0;
    strAs = strAs + Integer.toHexString(val);
    val = coz.systemB;
    if(val > 15) val = 0;
    strAs = strAs + Integer.toHexString(val);
    strAs = strAs + ",";
  }
   
  output.println("\t\t      dc.w "+strAs+"$0");
  output.flush();
  output.close();
}

/**
 * Restores each entry's levels and recomputes its display values. A missing file or a short array
 * stops in the catch, leaving the remaining entries unchanged.
 */
public void loadColors() {
  JSONArray arrValues = new JSONArray();
   File f = null;
   String filename = "colors.json"; 
   try {
    f = new File(filename);  
    if(!f.exists()) {
      println("sorry couldn't find file "+filename);
    }
    
    arrValues = loadJSONArray(filename);
    for(int z=0; z< amountColors; z++) {
       Color coz = c64ColorRGB[z];
       
       JSONObject colorx = arrValues.getJSONObject(z);
       
       coz.systemR = colorx.getInt("r");
       coz.systemG = colorx.getInt("g");
       coz.systemB = colorx.getInt("b");
       
       coz.updateGlobalColors();
    } 
  } catch(Exception e) {
    
  }
}

public void changeDone() {
  
}

/**
 * The value of mousePressed at the end of the previous frame; draw sets it as its last step.
 */
boolean mousePressedHistory = false;

/**
 * Copying, switching level and pasting duplicates a level's cells and colors into another level
 * before it is stored.
 */
public void copyPlayfield() {
  for(int z=0; z< arrPlayfield.length; z++) {
    arrCopyPastePlayfield[z] = arrPlayfield[z];
  }
  
  ibackgroundColor = backgroundColor;
  iborderColor = borderColor;
  
}

public void pastePlayfield() {
  for(int z=0; z< arrPlayfield.length; z++) {
    arrPlayfield[z] = arrCopyPastePlayfield[z];
  }
  
  backgroundColor = ibackgroundColor;
  borderColor = iborderColor;
}

public void settings() {
  // Processing calls settings before setup; size must be set here when it does not run from the
  // sketch editor.
  size(1280, 864);
}

public static void main(String[] passedArgs) {
  // Starts the sketch by its class name and passes any command-line arguments after it.
  String[] appletArgs = new String[] { "sketch_AmigaBlockEditor" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}


/**
 * CLASS
 * */
class Color {
  /**
   * Display values passed to fill, derived from the levels.
   */
  int r = 0,g = 0,b = 0;
  
  /**
   * Channel levels from 0 to 15, edited by the sliders and saved to colors.json.
   */
  int systemR = 0,systemG = 0,systemB = 0;
  
  public Color(int rr, int gg, int bb) {
    systemR = rr;
    systemG = gg;
    systemB = bb;
    updateGlobalColors();
  }
  
  /**
   * Same effect as the constructor, for reusing an existing object.
   */
  public void init(int rr, int gg, int bb) {
    systemR = rr;
    systemG = gg;
    systemB = bb;
    updateGlobalColors();
  }
  
  /**
   * factor = 256/16 = 16, so level 9 becomes 144 and level 15 becomes 240.
   */
  public void updateGlobalColors() {
    int max = 16;
    int trueMax = 255+1;
    
    int factor = trueMax / max;
    r = systemR * factor;
    b = systemB * factor;
    g = systemG * factor;
  }
  
}

/** B L O C K !!!!! **/
class Block {
  /**
   * Set by loadBlocks to the block's slot in arrBlocks.
   */
  public int index = -1;
  /**
   * The slot starts null; initBlock fills it, and every method below uses only entry 0.
   */
  public Segment[] arrSegments = new Segment[1];   // only 1 first
  
  public void clear() {
    arrSegments[0].initColors();
  }
  
  /**
   * Replaces fromCol with toCol in the first 64 pixels only, which are rows 0 to 3.
   */
  public void changeColor(int fromCol, int toCol) {
    arrSegments[0].changeColorSegment(fromCol,toCol);
  }
  
  public void randIt() {
    arrSegments[0].reset(); 
  }
  
  /**
   * Copies pixel values, not objects, so the two blocks stay independent.
   */
  public void updateFrom(Block updateFrom) {
    arrSegments[0].updateFrom(updateFrom.arrSegments[0]);
  }
  
  /**
   * x is the column and y the row, stored at x + y*16 with no bounds check.
   */
  public C64Color getBlockColor(int x, int y) {
    return arrSegments[0].arrColors[x+(y*16)];
  }
  
  public int getBlockPixel(int x, int y) {
    C64Color cox = getBlockColor(x,y);
    return cox.c64Color; 
  }
  
  public void setBlockPixel(int x, int y, int val) {
    C64Color cox = getBlockColor(x,y);
    cox.c64Color = val;
  }
}


/** S E G M E N T**/
class Segment {
  int colorDraw = 0; /* depending on color */
  int colorMulti1 = 0;
  int colorMulti2 = 0;
  int[] arrColor = new int[256]; // playfield of all colors (sorted anamorphic)
  int[] arrCompressedColors = new int[8];
  int colorCounter = 0;
  boolean colorsAreTrue = true;
  
  public C64Color[] arrColors = new C64Color[256];
  
  /**
   * New pixels take the backgroundColor current at the time of the call, so clear fills a block
   * with whatever background is then set.
   */
  public void initColors() {
    for(int p=0;p< 256;p++) {
      C64Color c64col = new C64Color();
      c64col.c64Color = backgroundColor;
      arrColors[p] = c64col;
    }
  }
  
  /**
   * Replaces the pixel objects with random values; random(16) truncated gives 0 to 15, so palette
   * entries 16 to 31 never appear.
   */
  public void reset() {
    for(int p=0;p< 256;p++) {
      arrColors[p] = new C64Color();
      float rnd = random(16);
      arrColors[p].c64Color = PApplet.parseInt(rnd);
    }
  }
  
  /**
   * Copies values into the existing entries and then refreshes colorCounter.
   */
  public void updateFrom(Segment source) {
    for(int p=0;p< 256;p++) {
      arrColors[p].updateColors(source.arrColors[p]);
    }
    updateColorCounter();
  }
  
  /**
   * Negative coordinates are ignored; the fill in drawSegment passes only 0 to 15 because of its j
   * > 0 and j < 15 checks.
   */
  public void setPixel(int x, int y, int val) {
    if(x < 0) return;
    if(x > 16) return;
    if(y < 0) return;
    if(y > 16) return;
    arrColors[x + (y*16)].c64Color = val;
  }
  
  /**
   * The -1 returned for negative coordinates never equals a palette index, so the fill treats such
   * a neighbour as not matching.
   */
  public int getPixel(int x,int y) {
    if(x < 0) return -1;
    if(x > 16) return -1;
    if(y < 0) return -1;
    if(y > 16) return -1;
    return arrColors[x + (y*16)].c64Color;
  }
  
  public void changeColorSegment(int fromCol, int toCol) {
    for(int p=0; p < 64; p++) {
      C64Color con = arrColors[p];
      
      if(con.c64Color == fromCol) {
        con.c64Color = toCol;
      }
    }
  }
  
  // counts the distinct colours other than the background
  public void updateColorCounter() {
    // Indexed by pixel value, so every value must be 0 to 31 here; the fill finishes clearing its
    // 42 marks before draw calls this. Pixels 0, 3, 3, 7 with background 0 give a count of 2.
    boolean[] arrUsed = new boolean[amountColors];
    colorCounter = 0;
    for(int p=0;p< 256;p++) {
      int col = arrColors[p].c64Color;
      if(col != backgroundColor && arrUsed[col] == false) {
        arrUsed[col] = true;
        colorCounter++;
      }
    }
  }
  
  public int encode4Bit(int colx) {
    if(colx == backgroundColor) return 0;
    if(colx == colorDraw) return 3;
    if(colx == colorMulti1) return 1;
    if(colx == colorMulti2) return 2;
    return 0;
  }
  
  public String getColorNumbers() {
    updateColorCounter();
    String str = "";
    str = str + colorDraw + "," + colorMulti1 + "," + colorMulti2 + ",      ";
    
    for(int u =0;u < 8;u++) {
      str = str + arrCompressedColors[u];
      if(u != 7) {
        str = str + ",";
      } 
    }
    if(colorsAreTrue == false) str = str + ">3 colors!";
    return str;
  }
  
  /**
   * Splits the pixels into bitplanes: bit i of each color goes to plane i's string, in row-major
   * order. Each 16-pixel row becomes two binary bytes (pixels 0 to 7, then 8 to 15), with the
   * leftmost pixel as the top bit. Color 5 (binary 0101) sets a 1 in planes 0 and 2 and a 0 in
   * planes 1 and 3.
   */
  public String getColorNumbersAsm() {
    String[] arrB = new String[bitplanes]; // bitplane-string
    for(int i=0;i < bitplanes;i++) {
      arrB[i] = "\n\t\tdc.b %";
    }
    for(int z=0; z < 256; z++) {  // arrsegments - bitplanes
      int col = arrColors[z].c64Color;
      // Pixel 8 of a row starts that row's second byte.
      if(z > 0 && z%8 == 0 && z%16 != 0) { // next bylte - reset and start
         for(int i=0;i < bitplanes;i++) {
            arrB[i] += ",%";
         } 
      }
      // Every 16th pixel starts a new row and a new dc.b line.
      if(z > 0 && z%16 == 0) { // next bylte - reset and start
         for(int i=0;i < bitplanes;i++) {
            arrB[i] += "\n\t\tdc.b %";
         } 
      }
      
      for(int i=0;i < bitplanes;i++) {
        if((col & (1L << i)) != 0L) {
          arrB[i] += "1";
        } else {
          arrB[i] += "0";
        }
      }
    }
    
    for(int i=0;i < bitplanes;i++) {
      println(i+"  "+arrB[i]);
    }
    
    String allinone = "";
    for(int i=0;i < bitplanes;i++) {
      // The planes are written one after another, each under a "; plane_i" comment with 16 dc.b
      // lines.
      allinone += "\n\t\t; plane_"+i+arrB[i];
    }
    print(allinone);
    
    return allinone+ "\n";
  }
}

class C64Color {
  /**
   * Palette index of this pixel; it is the value that all the pixel accessors read and write.
   */
  int c64Color = 0;
  int c64RealColor = 0;
  public C64Color() {
    
  }
    
  public void setFillColor() {
    fill(c64Color); 
  }
  
  public void updateColors(C64Color copy) {
    c64Color = copy.c64Color;
    c64RealColor = copy.c64RealColor;
  }
  
  
}
}
