/*
 * Loads per-region sprite data and keeps it in static arrays indexed by region 0 to 3: one sheet
 * image, a table of frame offsets into that sheet, and groups of animation frames built from
 * rectangular boxes. loadImage and loadLevel fill a region's slots. drawFrame renders one frame by
 * clipping to each box and drawing the sheet shifted under it. getBounds returns a rectangle taken
 * from a frame's stored fields. A region's image and level data must both be loaded before
 * drawFrame is called for it, and every caller shares the same static state.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelData {
    /**
     * Per region, the sheet image, held in slot 0 of each pair.
     */
    public static Image[][] images = new Image[4][2];
    /**
     * Per region, one offset entry per sheet frame; a box's frame number indexes this array.
     */
    public static FrameOffset[][] frames = new FrameOffset[4][];
    /**
     * Per region, the animation groups, indexed by the group id passed to drawFrame and getBounds.
     */
    public static Group[][] layers = new Group[4][];
    public static int currentRegion;
    /**
     * Group count from the most recent loadLevel call, whatever region it loaded; getBounds checks
     * group ids against it.
     */
    public static int lastGroupCount;
    public StreamReader reader = new StreamReader();
    
    public LevelData(Fighter fighter) {}
    public LevelData(Enemy enemy) {}
    public LevelData(Level level) {}
    public LevelData() {}
    
    /**
     * Replaces the region's sheet image; if creation fails, the exception is swallowed and the
     * previous image stays.
     */
    public static void loadImage(int region, String imagePath) {
        currentRegion = region;
        try {
            images[currentRegion][0] = Image.createImage(imagePath);
        } catch (Exception e) {
        }
    }
    
    public final void loadLevel(int region, String resourcePath) {
        short offsetCount;
        short groupCount;
        
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            
            // The header is halved and then shifted right twice more, which divides it by 8: a
            // header of 64 gives 32, then 8 records of four shorts each, 64 bytes in all.
            offsetCount = (short)(StreamReader.readShort(dataInputStream) >> 1);
            offsetCount = (short)(offsetCount >> 2);
            frames[region] = new FrameOffset[offsetCount];
            // One scratch buffer is reused for every record, and its four values are passed to the
            // FrameOffset constructor.
            short[] offsetData = new short[4];
            
            for (int offsetIndex = 0; offsetIndex < offsetCount; offsetIndex++) {
                for (int dataIndex = 0; dataIndex < 4; dataIndex++) {
                    offsetData[dataIndex] = StreamReader.readShort(dataInputStream);
                }
                frames[region][offsetIndex] = new FrameOffset(offsetData[0], offsetData[1], offsetData[2], offsetData[3]);
            }
            
            // Groups follow directly after the offset table, and each group starts with a frame
            // count, a width and a height.
            lastGroupCount = groupCount = StreamReader.readShort(dataInputStream);
            layers[region] = new Group[groupCount];
            
            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                short frameCount = StreamReader.readShort(dataInputStream);
                short groupWidth = StreamReader.readShort(dataInputStream);
                short groupHeight = StreamReader.readShort(dataInputStream);
                
                layers[region][groupIndex] = new Group();
                layers[region][groupIndex].frameCount = frameCount;
                layers[region][groupIndex].width = groupWidth;
                layers[region][groupIndex].height = groupHeight;
                layers[region][groupIndex].items = new AnimFrame[frameCount];
                
                for (int animIndex = 0; animIndex < frameCount; animIndex++) {
                    // Each frame header is a box count followed by four shorts, stored in order
                    // into originY, width, height and dy; getBounds reads them back in a different
                    // order.
                    short itemCount = StreamReader.readShort(dataInputStream);
                    short x = StreamReader.readShort(dataInputStream);
                    short y = StreamReader.readShort(dataInputStream);
                    short width = StreamReader.readShort(dataInputStream);
                    short height = StreamReader.readShort(dataInputStream);
                    
                    layers[region][groupIndex].items[animIndex] = new AnimFrame();
                    layers[region][groupIndex].items[animIndex].boxCount = itemCount;
                    layers[region][groupIndex].items[animIndex].originY = x;
                    layers[region][groupIndex].items[animIndex].width = y;
                    layers[region][groupIndex].items[animIndex].height = width;
                    layers[region][groupIndex].items[animIndex].dy = height;
                    layers[region][groupIndex].items[animIndex].boxes = new Cell[itemCount];
                    
                    // Each box is five shorts (position, size and sheet frame number) followed by
                    // a boolean.
                    for (int cellIndex = 0; cellIndex < itemCount; cellIndex++) {
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex] = new Cell();
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].x = 
                            StreamReader.readShort(dataInputStream);
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].y = 
                            StreamReader.readShort(dataInputStream);
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].width = 
                            StreamReader.readShort(dataInputStream);
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].height = 
                            StreamReader.readShort(dataInputStream);
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].frame = 
                            StreamReader.readShort(dataInputStream);
                        layers[region][groupIndex].items[animIndex].boxes[cellIndex].filled = 
                            StreamReader.readBool(dataInputStream);
                    }
                }
            }
            
            // Any read failure jumps to the empty catch, leaving the region with the arrays built
            // so far and null entries after them.
            inputStream.close();
        } catch (Exception ignored) {}
    }
    
    /**
     * Only a negative group id is rejected, and it means draw nothing; the region, frame index and
     * box frame numbers must all be in range or an array exception escapes. The byte parameters
     * limit group and frame to 127.
     */
    public static void drawFrame(int region, Graphics graphics, byte groupId, byte frameIndex, short baseX, short baseY) {
        int groupIndex = groupId;
        int animFrame = frameIndex;
        
        if (groupIndex < 0) {
            return;
        }
        
        int boxCount = layers[region][groupIndex].items[animFrame].boxCount;
        
        for (int i = 0; i < boxCount; i++) {
            int worldX = layers[region][groupIndex].items[animFrame].boxes[i].x;
            int worldY = layers[region][groupIndex].items[animFrame].boxes[i].y;
            int width = layers[region][groupIndex].items[animFrame].boxes[i].width;
            int height = layers[region][groupIndex].items[animFrame].boxes[i].height;
            int imageFrame = layers[region][groupIndex].items[animFrame].boxes[i].frame;
            
            // For each box, clip to its on-screen rectangle, then draw the whole sheet shifted so
            // the referenced frame's offset lands at the box corner: a box at (10,20) with base
            // (100,50) and offset (32,0) clips at (110,70) and draws the sheet at (78,70).
            short clipOffsetY = frames[region][imageFrame].offsetY;
            int screenY = worldY + baseY;
            int screenX = worldX + baseX;
            short clipOffsetX = frames[region][imageFrame].offsetX;
            
            graphics.setClip(screenX, screenY, width, height);
            graphics.drawImage(images[region][0], screenX - clipOffsetX, screenY - clipOffsetY, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 176, 208); // Reset clip to full screen
        }
    }
    
    /**
     * Returns a new rectangle, all zeros when the group or frame is out of range; the group id
     * must also be below lastGroupCount, so a smaller later load of another region can hide groups
     * here.
     */
    public static Rect getBounds(int region, byte groupId, short frameIndex) {
        int groupIndex = groupId;
        int animFrame = frameIndex;
        Rect bounds = new Rect(0, 0, 0, 0);
        
        if (groupIndex >= 0 && 
            animFrame >= 0 && 
            groupIndex < lastGroupCount && 
            groupIndex < layers[region].length && 
            animFrame < layers[region][groupIndex].frameCount) {
            
            // Fields map as x from height, y from dy, width from originY and height from width,
            // which are the third, fourth, first and second shorts after the frame's box count.
            bounds.x = layers[region][groupIndex].items[animFrame].height;
            bounds.y = layers[region][groupIndex].items[animFrame].dy;
            bounds.width = layers[region][groupIndex].items[animFrame].originY;
            bounds.height = layers[region][groupIndex].items[animFrame].width;
        }
        
        return bounds;
    }
}
