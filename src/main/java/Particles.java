/*
 * Keeps a pool of up to 300 particles in parallel static arrays, where a slot is free while its
 * life is 0. createParticle fills the first free slot and drops the particle when none is left;
 * updateParticles moves, animates and frees the particles each tick; paintParticles draws each
 * live one with the particle sprite of its colour from MainCanvas.canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Particles {

	public static final int MAX_PARTICLES = 300;
	public static final int FRAMES = 13;

	public static int[] x = new int[MAX_PARTICLES];
	public static int[] y = new int[MAX_PARTICLES];
	public static int[] maxY = new int[MAX_PARTICLES];
	public static int[] velX = new int[MAX_PARTICLES];
	public static int[] velY = new int[MAX_PARTICLES];
	public static int[] accX = new int[MAX_PARTICLES];
	public static int[] accY = new int[MAX_PARTICLES];
	public static int[] frameTime = new int[MAX_PARTICLES];
	public static int[] color = new int[MAX_PARTICLES];
	public static int[] life = new int[MAX_PARTICLES];
	public static int[] age = new int[MAX_PARTICLES];
	public static int[] frame = new int[MAX_PARTICLES];

	// a particle lives while its age is under its life and it is above maxY;
	// it shows frame of sprParticles[color], the next one every frameTime ticks
	public static void createParticle(int pX, int pY, int pMaxY, int pVelX, int pVelY, int pAccX, int pAccY, int pFrameTime, int pColor, int pLife, int pAge, int pFrame)
	{
		for(int i = 0; i < MAX_PARTICLES; i++)
		{
			// A pLife of 0 writes the values but leaves the slot free, so such a particle is never
			// updated or drawn.
			if(life[i] == 0)
			{
				x[i] = pX;
				y[i] = pY;
				maxY[i] = pMaxY;
				velX[i] = pVelX;
				velY[i] = pVelY;
				accX[i] = pAccX;
				accY[i] = pAccY;
				frameTime[i] = pFrameTime;
				color[i] = pColor;
				life[i] = pLife;
				age[i] = pAge;
				frame[i] = pFrame;
				return;
			}
		}
	}

	public static void updateParticles()
	{
		for(int i = 0; i < MAX_PARTICLES; i++)
		{
			if(life[i] != 0)
			{
				// Velocity takes the acceleration before the position moves: velY 2, accY 1 and y
				// 10 give velY 3 and y 13.
				velX[i] += accX[i];
				velY[i] += accY[i];
				x[i] += velX[i];
				y[i] += velY[i];
				age[i]++;

				// frameTime must not be 0, or the modulo throws; with 13 frames, frame 12 wraps to
				// 0.
				if(age[i] % frameTime[i] == 0)
				{
					frame[i] = (frame[i] + 1) % FRAMES;
				}
				if(age[i] >= life[i] || y[i] > maxY[i])
				{
					life[i] = 0;
				}
			}
		}
	}

	public static void paintParticles(Graphics g)
	{
		for(int i = 0; i < MAX_PARTICLES; i++)
		{
			if(life[i] != 0)
			{
				Sprite spr = MainCanvas.canvas.sprParticles[color[i]];
				spr.setFrame(frame[i]);
				spr.setPosition(x[i], y[i]);
				spr.paint(g);
			}
		}
	}

	public static void resetParticles()
	{
		for(int i = 0; i < MAX_PARTICLES; i++)
		{
			life[i] = 0;
		}
	}
}
