package velletix.base;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
{
	 public static final int SOFT_KEY_LEFT=-6;
	 public static final int SOFT_KEY_RIGHT=-7;
	 public static final int FIRE_KEY=-5;
	 public static final int KEY_UP=-1;
	 public static final int KEY_DOWN=-2;
	 public static final int KEY_LEFT=-3;
	 public static final int KEY_RIGHT=-4;
	 
	 public static final int SPRITE_SIZE=128;
	 public static final int BUFFER_SIZE=128;
	 public Image buffer;
	
	 private static  Player[] players = new Player[1];
	 
	 //Media Type
	 private static final String MIDI_MIME_TYPE ="audio/midi";
	 
	 private int[] loopCounts = {1, 1000, 1, 1000};


	
	public GameCanvas()
	{
		setFullScreenMode(true);
	}
	
   /***
    * paint routine
    */
   public void paint(Graphics g)
   {
		renderFrame(g);
   }
   
   /***
    * dummy
    * @param g: current graphic
    */
   public void renderFrame(Graphics g)
	{
		// Just an empty method stub
	}
   /***
    * draw image with clip space
    * @param g: target graphics
    * @param m: source image
    * @param rect: clip x, clip y, source offset x, source offset y, clip width, clip height
    * 
    */
   public static void drawClipped(Graphics g,Image m,int[] rect)
   {
	   // Clip is the destination rect, so only a rect[4] by rect[5] window of the image shows.
	   g.setClip(rect[0],rect[1],rect[4],rect[5]);
	   // Shifting the image by the source offset puts (rect[2],rect[3]) at (rect[0],rect[1]).
	   g.drawImage(m,rect[0]-rect[2],rect[1]-rect[3],Graphics.TOP|Graphics.LEFT);
	   
   }
	/***
	 * create the off-screen buffer and fill it with the background color
	 */
	public void createBuffer()
	{
		 // Fixed 29x68 buffer; drawSprite paints it whole, so callers must draw within these
		 // bounds.
		 buffer = Image.createImage(29, 68);
		 Graphics g = buffer.getGraphics();
		 g.setColor(0xb3d9ff);
		 g.fillRect(0,0,29 , 68);
	}
	/***
	   * using for draw frame to graphic buffer
	   * @return graphics of the buffer
	   */
	public Graphics getBufferGraphics() throws Exception
	{
		return buffer.getGraphics();
	}

   /***
	   * using for draw buffer
	   * @param g:current graphic
	   */
	public void drawSprite(Graphics g,int x,int y)
	{
		// Resets the clip to a 128x128 area from the origin, dropping any clip left by
		// drawClipped.
		g.setClip(0,0,SPRITE_SIZE,SPRITE_SIZE);
		Sprite sprite = new Sprite(buffer);
		// The buffer is drawn mirrored and rotated, so content drawn into it appears transformed
		// on screen.
		sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
		sprite.setPosition(x, y - 1);
		sprite.paint(g);
	}
	/**
	 * empty hook
	 */
	public void update()
	{
	}
	public void playTrack(int trackNum, boolean loop)
	{
		// Track 3 loads resource "/3.s" as MIDI.
		String name = "/"+trackNum+".s";
		loadPlayer(0, name, MIDI_MIME_TYPE);
		// Passes the track number as an index into loopCounts, so only tracks 0 to 3 are valid.
		controlPlayer(players[0], loop,trackNum);
	}

	public void loadPlayer(int arrayNum, String name, String mimeType)
	{
			// An existing player is fully released before replacement; if any release step throws,
			// the slot keeps the old player and no new one is created.
			if (players[arrayNum] != null)
			{
				try
				{
					players[arrayNum].stop();
					players[arrayNum].deallocate();
					players[arrayNum].close();
					players[arrayNum] = createPlayer(name, mimeType);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				players[arrayNum] = createPlayer(name, mimeType);
			}
	}

	private void controlPlayer(Player player, boolean state,int track)
	{
		if(player != null)
		{
			try
			{
				player.stop();
				if(state){
				player.realize();
				// loopCounts of 1000 gives near-endless repeat for tracks 1 and 3; others play
				// once.
				player.setLoopCount(loopCounts[track]);
				player.start();
				}
				else
				player.stop();

			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Returns null when the resource is missing or unsupported; controlPlayer skips null players.
	 */
	private Player createPlayer(String name, String mimeType)
	{
		Player player = null;
		try
		{
			InputStream is = getClass().getResourceAsStream(name);
			player = Manager.createPlayer(is,mimeType);
		}
		catch (IOException io)
		{
		}
		catch (Exception e)
		{
		}
		return player;
	}
}
