/*
 * Keeps one horizontal strip of equal-width frames and draws a chosen frame at a point shifted by
 * a stored offset. setImage sets the frame size from the image; drawClipped clips to that one
 * frame, while draw paints the whole strip.
 */
package BrisaRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet //Classe SpriteSheet - basicamente sprites num sheet
{
    Image  image;
    int    x_offset, y_offset;
    int    frameWidth, frameHeight;
    
    void   loadImage(String fname, int nFrames)
    {
        setImage(MainCanvas.loadImageOptional(fname, false), nFrames);
    }
    void   setImage(Image lp_Img, int nFrames)
    {
        image=null;
        frameWidth=frameHeight=0;
        x_offset=y_offset=0;
        if ((image=lp_Img)!=null)
        {
            // Integer division: a 96-pixel image with 4 frames gives 24-pixel frames; zero frames
            // throws.
            frameWidth = image.getWidth()/nFrames;
            frameHeight= image.getHeight();
        }
    }
    void  drawClipped(Graphics lp_Graphics, int lpX, int lpY, int nFrame)
    {
        if (image!=null)
        {
            lpX+=x_offset; lpY+=y_offset;
            lp_Graphics.setClip(lpX, lpY, frameWidth, frameHeight);
            // Shifting left by nFrame*frameWidth brings the frame into the clip: frame 2 of 24
            // pixels draws at lpX-48.
            lp_Graphics.drawImage(image, lpX-nFrame*frameWidth, lpY, Graphics.TOP|Graphics.LEFT);
        }    
    }
    void  draw(Graphics lp_Graphics, int lpX, int lpY, int nFrame)
    {
        if (image!=null)
            lp_Graphics.drawImage(image, lpX+x_offset-nFrame*frameWidth, lpY+y_offset, Graphics.TOP|Graphics.LEFT);
    }        
    void setOffset(int x, int y) { x_offset=x; y_offset=y; } //Indica o deslocamento x e y usado ao desenhar
}
