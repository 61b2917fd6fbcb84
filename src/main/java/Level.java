import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    public Rect firstLayer = new Rect();
    public Rect secondLayer = new Rect();
    public int drawOffsetX;
    public int drawOffsetY;
    public int secondDrawX;
    public int secondDrawY;
    public int scrollSpeed;
    public int pendingScroll;
    public int scrollTick;
    public int scrollInterval;
    public boolean paused;
    public boolean decelerating;

    public PositionedBox[] leftObjects;
    public PositionedBox[] rightObjects;
    public String[] platformData = new String[35];

    public Image tileImage;
    public int layoutMode = 0;
    public LevelData renderer;
    public int leftVariant;
    public int rightVariant;

    public Level() {
        this.firstLayer.x = 0;
        this.firstLayer.y = 0;
        this.firstLayer.width = 240;
        this.firstLayer.height = 320;
        this.leftObjects = new PositionedBox[25];
        this.rightObjects = new PositionedBox[25];
        this.secondLayer.x = this.firstLayer.x + 240;
        this.secondLayer.y = this.firstLayer.y;
        this.secondLayer.width = this.firstLayer.width;
        this.secondLayer.height = this.firstLayer.height;
        System.out.println("ok till read array");
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.secondDrawX = 0;
        this.secondDrawY = 0;
        this.scrollSpeed = 0;
        this.pendingScroll = 0;
        this.scrollTick = 0;
        this.scrollInterval = 0;
        System.out.println("ok till read array");
        this.paused = false;
        this.decelerating = false;
        System.out.println("ok till read array");

        for (int i = 0; i < 25; ++i) {
            this.leftObjects[i] = null;
            this.rightObjects[i] = null;
        }

        this.renderer = new LevelData(this);
    }

    public Level(Rect rect, int offsetX, int offsetY, int secondOffsetX, int secondOffsetY, int scrollSpeed, int scrollTick, int scrollInterval, boolean paused, boolean decelerating) {

try {

        System.out.println("cleared in bg layer 1 ");
        this.firstLayer.x = rect.x;
        this.firstLayer.y = rect.y;
        this.firstLayer.width = rect.width;
        this.firstLayer.height = rect.height;
        System.out.println("cleared in bg layer 2 ");
        this.leftObjects = new PositionedBox[25];
        this.rightObjects = new PositionedBox[25];
        this.secondLayer.x = this.firstLayer.x + this.firstLayer.width;
        this.secondLayer.y = this.firstLayer.y;
        this.secondLayer.width = this.firstLayer.width;
        this.secondLayer.height = this.firstLayer.height;
        System.out.println("cleared in bg layer 3 ");
        this.drawOffsetX = this.firstLayer.x + offsetX;
        this.drawOffsetY = this.firstLayer.y + offsetY;
        this.secondDrawX = this.secondLayer.x + secondOffsetX;
        this.secondDrawY = this.secondLayer.y + secondOffsetY;
        System.out.println("cleared in bg layer4 ");
        this.scrollSpeed = scrollSpeed;
        this.pendingScroll = 0;
        this.scrollTick = scrollTick;
        this.scrollInterval = scrollInterval;

        this.paused = paused;
        this.decelerating = decelerating;
        System.out.println("cleared in bg layer 5 ");
        for (int i = 0; i < 25; ++i) {
            this.leftObjects[i] = null;
            this.rightObjects[i] = null;
        }


        this.loadPlatformData("platform_collision_number_x_y_w.txt");

        this.renderer = new LevelData(this);
    }
        catch (Exception e){

        }
    }

    public final void scroll() {
        if (this.paused) {
            return;
        }
        if (this.scrollTick >= this.scrollInterval) {
            if (this.decelerating) {
                this.slowDown(1);
            }

            this.firstLayer.x -= this.scrollSpeed;
            this.secondLayer.x -= this.scrollSpeed;

            this.firstLayer.y += this.pendingScroll;
            this.pendingScroll = 0;
            if (this.firstLayer.y + this.firstLayer.height - 320 <= 0) {
                this.firstLayer.y = -(this.firstLayer.height - 320);
            } else if (this.firstLayer.y > 0) {
                this.firstLayer.y = 0;
            }
            this.secondLayer.y = this.firstLayer.y;

            this.scrollTick = 0;

            if (this.layoutMode == 1) {
                if (this.firstLayer.x + this.firstLayer.width <= 0) {
                    this.firstLayer.x = this.secondLayer.x + this.secondLayer.width;
                }
                if (this.secondLayer.x + this.secondLayer.width <= 0) {
                    this.secondLayer.x = this.firstLayer.x + this.firstLayer.width;
                }
            } else {
                if (this.firstLayer.x + this.firstLayer.width <= 0) {
                    this.leftVariant = GameMidlet.randomInt(4);
                    if (this.leftVariant > 3) {
                        this.leftVariant = 3;
                    }
                    this.firstLayer.width = LevelData.layers[0][this.leftVariant].width;

                    this.drawOffsetY = this.firstLayer.height - LevelData.layers[0][this.leftVariant].height;
                    this.firstLayer.x = this.secondLayer.x + this.secondLayer.width;


                    this.spawnObjects(this.leftVariant, this.leftObjects, this.firstLayer, this.drawOffsetX, this.drawOffsetY);
                }
                if (this.secondLayer.x + this.secondLayer.width <= 0) {
                    this.rightVariant = GameMidlet.randomInt(4);
                    if (this.rightVariant > 3) {
                        this.rightVariant = 3;
                    }
                    this.secondLayer.width = LevelData.layers[0][this.rightVariant].width;
                    this.secondLayer.x = this.firstLayer.x + this.firstLayer.width;


                    this.secondDrawY = this.secondLayer.height - LevelData.layers[0][this.rightVariant].height;

                    this.spawnObjects(this.rightVariant, this.rightObjects, this.secondLayer, this.secondDrawX, this.secondDrawY);
                }
            }

            if (this.leftObjects[0] != null && this.rightObjects[0] != null) {
                for (int i = 0; i < 25; ++i) {
                    if (this.leftObjects[i].box.width != 0) {
                        this.leftObjects[i].box.x = this.firstLayer.x + this.leftObjects[i].posX;
                        this.leftObjects[i].box.y = this.firstLayer.y + this.leftObjects[i].posY;
                    }
                    if (this.rightObjects[i].box.width == 0) {
                        continue;
                    }
                    this.rightObjects[i].box.x = this.secondLayer.x + this.rightObjects[i].posX;
                    this.rightObjects[i].box.y = this.secondLayer.y + this.rightObjects[i].posY;
                }
            } else {
                return;
            }
        } else {
            ++this.scrollTick;
        }
    }

    public final void slowDown(int amount) {
        this.scrollSpeed -= amount;
        if (this.scrollSpeed < 0) {
            this.scrollSpeed = 0;
            this.paused = true;
        }
    }

    public final void speedUp(int amount) {
        this.scrollSpeed += amount;
        if (this.scrollSpeed > 50) {
            this.scrollSpeed = 50;
        }
    }

    public final void spawnObjects(int index, PositionedBox[] targets, Rect container, int offsetX, int offsetY) {
        if (LevelData.lastGroupCount == 0) {
            return;
        }

        if (this.platformData == null) {
            return;
        }

        // Each variant takes four lines: object count, x values, y values, sizes.
        int stride = 4;
        int[] xValues = new int[25];
        int[] yValues = new int[25];
        int[] sizeValues = new int[25];
        int dataStart = GameMidlet.region * stride * 4 + index * stride;
        int count = Integer.parseInt(this.platformData[dataStart].trim());

        for (int i = 0; i < 25; ++i) {
            targets[i].place(0, 0, 0, 0, 0, 0);
            xValues[i] = 0;
            yValues[i] = 0;
            sizeValues[i] = 0;
        }

        try {
            for (int line = 0; line < stride - 1; ++line) {
                if (line == 0) {
                    parseValues(this.platformData[dataStart + 1].toCharArray(), xValues, count);
                } else if (line == 1) {
                    parseValues(this.platformData[dataStart + 2].toCharArray(), yValues, count);
                } else {
                    parseValues(this.platformData[dataStart + 3].toCharArray(), sizeValues, count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < count; ++i) {
            targets[i].place(offsetX + xValues[i], offsetY + yValues[i], sizeValues[i], 5, container.x, container.y);
        }
    }

    private static void parseValues(char[] source, int[] target, int count) {
        int index = 0;
        int offset = 0;
        char[] curWord = new char[4];

        for (index = 0; index < count; ++index) {
            curWord[0] = '\u0000';
            curWord[1] = '\u0000';
            curWord[2] = '\u0000';
            curWord[3] = '\u0000';
            int wordLength = 0;
            while (source[offset + wordLength] != ',') {
                curWord[wordLength] = source[offset + wordLength];
                ++wordLength;
            }
            String number = new String(curWord);
            number = number.trim();
            target[index] = Integer.parseInt(number);
            offset += wordLength + 1;
        }
    }

    public final void render(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);

            g.drawImage(this.tileImage, this.firstLayer.x + this.drawOffsetX, this.firstLayer.y + this.drawOffsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 240, 320);

            g.drawImage(this.tileImage, this.secondLayer.x + this.drawOffsetX, this.secondLayer.y + this.drawOffsetY, Graphics.LEFT | Graphics.TOP);

        } catch (Exception e) {
        }
    }

    public final void renderObjects(Graphics g) {
        LevelData.drawFrame(0, g, (byte) this.leftVariant, (byte) 0, (short) (this.firstLayer.x + this.drawOffsetX), (short) (this.firstLayer.y + this.drawOffsetY));
        LevelData.drawFrame(0, g, (byte) this.rightVariant, (byte) 0, (short) (this.secondLayer.x + this.drawOffsetX), (short) (this.secondLayer.y + this.drawOffsetY));
    }

    public final void loadImage(String imageName) {
        try {
            this.tileImage = Image.createImage(imageName);
            this.layoutMode = 1;
        } catch (Exception e) {
        }
    }

    private void loadPlatformData(String fileName) {
        int index = 0;

        int lineNo = 0;

        InputStream resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
        try {
            char ch = (char) resourceStream.read();
            while (ch != '#') {

                this.platformData[lineNo] = "";
                while (ch != '\n') {
                    this.platformData[lineNo] = new StringBuffer().append(this.platformData[lineNo]).append(ch).toString();
                    ch = (char) resourceStream.read();
                }
                ch = (char) resourceStream.read();

                ++lineNo;
            }
            resourceStream.close();
        } catch (Exception e) {
        }
        System.gc();
    }
}
