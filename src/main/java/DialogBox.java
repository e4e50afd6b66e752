/*
 * Shows a paged text box: setText wraps a string into lines that fit the width, pageDown and
 * pageUp move through them linesPerPage at a time, and paint draws the current page inside a frame
 * tiled from dialog.png. While slideFrames is not negative, each paint moves the box closer to its
 * set position, which gives a slide-in. A blinking marker under the text is a down arrow when more
 * pages follow, and otherwise a square or, with showReturn, a return label. The tick counter and
 * tile sheet are static, so every box shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    
    /**
     * Top-left corner of the text area; the frame is drawn framePadding pixels outside it.
     */
    public int x,y;
    public int width,height;
    private Font font;
    private int lineCount=0;
    private String[] lines=new String[50];
    private int firstLine=0;
    private int linesPerPage=3;
    public boolean showReturn=false;
    
    /**
     * Advanced once per paint of any box; the marker shows on two of every four paints.
     */
    public static int tick=0;
    
    /**
     * The box starts above the set position for 0, below for 1, left for 2 and right for 3.
     */
    public int slideDirection;
    public int slideStep;
    public int slideFrames;
    
    public static Image frameImage;
    public static int[] frameOffsets;
    
    public DialogBox(Font f,int x,int y,int width,int height,int slideDirection,int slideStep,int slideFrames) {
        this.font=f;
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
        this.slideDirection=slideDirection;
        this.slideStep=slideStep;
        this.slideFrames=slideFrames;
        System.out.println(font.getHeight()+"heit");
        // Each line takes the font height plus 3 pixels of spacing, so a 60-pixel box with a
        // 16-pixel font holds 60/19 = 3 lines.
        linesPerPage=height/(font.getHeight()+3);
    }
    
    public final boolean pageDown() {
        // Advances only when a line remains past this page; with 7 lines and 3 per page, firstLine
        // goes 0, 3, 6 and then stays there, and the call returns false.
        if(firstLine+linesPerPage<lineCount) {
            firstLine+=linesPerPage;
            return true;
        }
        return false;
    }
    
    public final void pageUp() {
        firstLine-=linesPerPage;
        if(firstLine<0) firstLine=0;
    }
    
    public final void setText(String text) {
        lineCount=0;
        firstLine=0;
        wrapText(text,font,width);
        // Clears the slots past the new text so lines from a longer earlier text do not linger in
        // the array.
        for(int i=lineCount;i<lines.length;++i) {
            lines[i]=null;
        }
    }
    
    public final void paint(Graphics g) {
        int px=x;
        int py=y;
        // The offset shrinks as slideFrames counts down: with step 10 and 3 frames the box is
        // drawn 30, 20, 10 and then 0 pixels away, after which slideFrames is -1 and the box stays
        // put.
        if(slideFrames>=0) {
            if(slideDirection==1) py+=(slideStep*slideFrames);
            if(slideDirection==0) py-=(slideStep*slideFrames);
            if(slideDirection==2) px-=(slideStep*slideFrames);
            if(slideDirection==3) px+=(slideStep*slideFrames);
            --slideFrames;
        }
        // The frame extends framePadding (6 pixels) beyond the text area on every side.
        drawFrame(g,px-GameCanvas.framePadding,py-GameCanvas.framePadding,width+GameCanvas.framePadding*2,height+GameCanvas.framePadding*2);
        ++tick;
        g.setFont(font);
        g.setColor(255,255,255);
        // This is the same test as pageDown, so the arrow appears only while a further page
        // exists.
        if(firstLine+linesPerPage<lineCount) {
            int cx=px+(width-5)/2;
            if(tick%4<2) drawCursor(g,cx,py+height+1,true);
        }
        else {
            int cx=px+(width-5)/2;
            if(!showReturn)
            {
                if(tick%4<2) drawSquare(g,cx,py+height+1,true);            
            }
            else {
                // Places the label one line height plus spacing above the marker row, on the side
                // opposite the one GameCanvas.skipAtLeft names.
                int cy=py+height+1-font.getHeight()-3;
                if(GameCanvas.skipAtLeft) {
                    g.drawString("返回",px+width-5-font.stringWidth("返回"),cy,Graphics.TOP|Graphics.LEFT);
                }
                else {
                    g.drawString("返回",px+5,cy,Graphics.TOP|Graphics.LEFT);
                }
                
            }
        }
        
        //画文字
        int i=firstLine;
        int textY=py;
        while(i<lineCount) {
            int textPos=i-firstLine;
            if(textPos<linesPerPage) {
                g.drawString(lines[i],px,textY,Graphics.TOP|Graphics.LEFT);
                textY+=(font.getHeight()+3);
            }
            else break;
            ++i;
        }
    }
    
    static void drawFrame(Graphics g,int x,int y,int width,int height) {
        // This counts the middle tiles between the corners. For example, with tiles of 8 and a
        // width of 52, (52-16)/8+1 = 5 tiles. The right corner at x+44 then overlaps the last one.
        int tilesAcross=(width-GameCanvas.tileSize*2)/GameCanvas.tileSize+1;
        int tilesDown=(height-GameCanvas.tileSize*2)/GameCanvas.tileSize+1;
        // Drops one middle tile when the size is an exact tile multiple or at most two tiles. With
        // tiles of 8, a width of 48 gives 5-1 = 4 middle tiles that end where the right corner at
        // x+40 starts, and a width of 16 gives only the two corners.
        if(width%GameCanvas.tileSize==0 || width<=GameCanvas.tileSize*2) --tilesAcross;
        if(height%GameCanvas.tileSize==0 || height<=GameCanvas.tileSize*2) --tilesDown;
        // Tile indexes 0-2 are the left column from top to bottom, 3-5 the middle column and 6-8
        // the right, laid side by side in one strip.
        if(frameImage==null) loadFrameImages();
        
        drawTile(g,frameImage,frameOffsets,0,x,y);
        for(int i=0;i<tilesAcross;++i) {
            drawTile(g,frameImage,frameOffsets,3,x+GameCanvas.tileSize*(i+1),y);
        }
        drawTile(g,frameImage,frameOffsets,6,x+width-GameCanvas.tileSize,y);
        
        int top=y;
        for(int j=0;j<tilesDown;++j) {
            y+=GameCanvas.tileSize;
            drawTile(g,frameImage,frameOffsets,1,x,y);
            for(int i=0;i<tilesAcross;++i) {
                drawTile(g,frameImage,frameOffsets,4,x+GameCanvas.tileSize*(i+1),y);
            }
            drawTile(g,frameImage,frameOffsets,7,x+width-GameCanvas.tileSize,y);            
        }
        // The bottom row is aligned to the bottom edge, so it can overlap the last middle row.
        y=top+height-GameCanvas.tileSize;
        drawTile(g,frameImage,frameOffsets,2,x,y);
        for(int i=0;i<tilesAcross;++i) {
            drawTile(g,frameImage,frameOffsets,5,x+GameCanvas.tileSize*(i+1),y);
        }
        drawTile(g,frameImage,frameOffsets,8,x+width-GameCanvas.tileSize,y);
        
        // Dropping the reference makes the next drawFrame fetch the sheet from ImageCache again,
        // which is a cache hit while its slot is kept and raises its use count.
        frameImage=null;
    }
    
    public static void drawTile(Graphics g,Image img,int[] offsets,int index,int x,int y) {
        int offx=offsets[index*2];
        int offy=offsets[index*2+1];
        // Clipping to one cell while the whole strip is drawn shifted by offx shows only the
        // chosen tile; the clip is then reset to the full screen, not to the caller's earlier
        // clip.
        g.setClip(x,y,GameCanvas.tileSize,GameCanvas.tileSize);
        g.drawImage(img,x-offx,y-offy,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,GameCanvas.width,GameCanvas.height);
    }
    
    private static void loadFrameImages() {
        frameImage=ImageCache.get("dialog.png");
        frameOffsets=new int[18];
        for(int i=0;i<9;++i)
        {
            frameOffsets[i*2]=i*GameCanvas.tileSize;
            frameOffsets[i*2+1]=0;
        }
    }
    
    private static void drawCursor(Graphics g, int x, int y,boolean selected) {
        if(selected) g.setColor(255,255,255); else g.setColor(64,64,64);
        // Rows of 5, 3 and 1 pixels, with the widest on top, form a downward-pointing arrow.
        g.fillRect(x+2,y+2,1,1);
         g.fillRect(x+1,y+1,3,1);
         g.fillRect(x+0,y+0,5,1);
    }
    
    private static void drawSquare(Graphics g, int x, int y,boolean selected) {
        if(selected) g.setColor(255,255,255); else g.setColor(64,64,64);
        g.fillRect(x+0,y+0,5,5);        
    }
    
    private void wrapText(String text,Font f,int width) {
        Vector wrapped=new Vector(10,5);
        StringBuffer currentLine=new StringBuffer();
        int length=text.length();
        int i=0;
        for(;i<length;++i) {
            char c=text.charAt(i);
            // A newline ends the line and is not kept; two newlines in a row give an empty line.
            if(c=='\n') {
                wrapped.addElement(currentLine.toString());
                currentLine.delete(0,currentLine.length());
            }
            else {
                int currentWidth=f.stringWidth(currentLine.toString());
                int charWidth=f.charWidth(c);
                // Breaks before the character that would overflow, so that character starts the
                // next line.
                if(currentWidth+charWidth>width) {
                    wrapped.addElement(currentLine.toString());
                    currentLine.delete(0,currentLine.length());
                }
                currentLine.append(c);
            }
        }
        // Flushes the text after the last newline; text that ends in a newline adds no extra empty
        // line.
        if(i==length && currentLine.length()>0) 
        {
            wrapped.addElement(currentLine.toString());
        }
        lineCount=wrapped.size();
        if(lineCount>lines.length) lines=new String[lineCount];
        for(int j=0;j<lineCount;++j) {
            lines[j]=(String)wrapped.elementAt(j);
        }
    }
}
