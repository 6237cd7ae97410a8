/*
 * Drives a repeating effect at a target position, drawn relative to a camera. restart fires once
 * at least cycleLength ticks have passed since the last start. Kinds 5 and 2 then start a pulsing
 * column of tiles, and any other kind pushes a new sprite squad onto effects. update advances
 * squads on even ticks and steps the column animation, render draws both and drops finished
 * squads, and isBusy reports whether either is still running.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// periodic effect emitter; kind 5 animates a column of tiles, other kinds spawn sprite squads
public final class HazardEffect implements Renderable
{
	public Sprite tileLayer;

	public Stack effects;
	public Position camera;
	public int kind;
	public Position target;
	public int tick;
	public int direction;
	public int tileIndexA;
	public int tileIndex;
	public int pulsePeriod=3;
	public int pulseLength=42;
	public int rows;
	public int cycleLength=20;

	public static Image[] images=new Image[12];
	public static Image sharedImage;
	public HazardEffect(int eKind,Position tg,Position cam,int baseDelay)
	{
		tileIndexA=3;
		tileIndex=0;
		// Starting the tick at cycleLength lets the first restart fire immediately.
		tick=cycleLength;
		direction=0;
		kind=eKind;
		target=tg;
		camera=cam;

		images[3]=GameCanvas.loadImage((short)32);
		images[1]=GameCanvas.loadImage((short)33);
		images[0]=GameCanvas.loadImage((short)34);
		images[5]=GameCanvas.loadImage((short)24);
		sharedImage=LevelScene2.flagImage;

		SpriteSquad.spriteImage=sharedImage;

		tileLayer=new Sprite(images[5],5,0);

		effects=new Stack();
	}

	/**
	 * True when checkX lies within (rows+4) tile heights at or below checkY; with 13 rows and
	 * 16-pixel tiles that span is 272.
	 */
	public final boolean containsPoint(int checkX,int checkY)
	{
		if(checkX >= checkY-((rows+4)*tileLayer.height) && checkX <= checkY)
		{
			return true;
		}
		return false;
	}

	public boolean active=false;
	public final void render(Graphics g)
	{
		if(effects.size()>0)
		{
			for(int i=0; i < effects.size(); i++)
			{
				SpriteSquad s=(SpriteSquad)effects.elementAt(i);

				if(s.finished)
				{
					// The index steps back after removal so the element shifted into this slot is
					// not skipped.
					effects.removeElementAt(i--);
				}
				else if(s!=null)
				{
					s.draw(g);
				}
			}
		}

		if((kind==5 || kind==2) && active)
		{
			// The column scrolls by tick modulo the image height, repeating every image height in
			// ticks.
			int baseY=tick%tileLayer.image.getHeight();
			for(int i=0; i < rows; i++)
			{
				// The subtraction binds before >>8, so the position difference is divided by 256
				// and offset 2 left. Each row is one image height above the previous.
				tileLayer.draw(g,(target.x-camera.x>>8)-2,(target.y-camera.y>>8)-i*(tileLayer.image.getHeight())-baseY,tileIndex,3);
			}

			tileLayer.draw(g,(target.x-camera.x>>8)-2,(target.y-camera.y>>8)-2*tileLayer.image.getHeight(),tileIndexA,3);
		}
	}

	public final boolean isBusy()
	{
		if(active)
		{
			return true;
		}
		if(effects.size()>0)
		{
			return true;
		}
		return false;
	}

	public final void update(long delta,Position focus)
	{
		if(effects.size()>0)
		{
			if(tick%2==0)
			{
				for(int i=0; i < effects.size(); i++)
				{
					SpriteSquad s=(SpriteSquad)effects.elementAt(i);
					s.update(focus);
				}
			}
		}

		if((kind==5 || kind==2) && active)
		{
			// grow to frame 2, hold, then shrink back and stop
			if(tick%pulsePeriod==0)
			{
				// With the default period of 3 and length of 42, the index reaches 2 by tick 7 and
				// holds until the next multiple of 42, then falls back to 0 and clears active.
				if(tileIndex==2)
				{
					if(tick%pulseLength==0)
					{
						tileIndex--;
						direction=1;
					}
				}
				else
				{
					tileIndex=direction==0 ? tileIndex+1 : tileIndex-1;
				}

				if(tileIndex==0 && direction==1)
				{
					active=false;
					direction=0;
				}
			}

			// The cap tile alternates between frames 3 and 4 every third tick while the column is
			// active.
			if(tick%3==0)
			{
				if(tileIndexA==3)
				{
					++tileIndexA;
				}
				else if(tileIndexA==4)
				{
					--tileIndexA;
				}
			}
		}
		tick++;
	}

	public final void restart()
	{
		System.currentTimeMillis();
		// Calls made earlier than cycleLength ticks after the last start do nothing. Kinds 5 and 2
		// restart the pulse from frame 0 with 13 rows.
		if(tick>=cycleLength)
		{
			tick=1;
			if(kind==5 || kind==2)
			{
				tileIndex=0;
				direction=0;
				active=true;
				pulseLength=42;
				rows=13;
			}
			else
			{
				effects.push(new SpriteSquad(images[kind],target.x,target.y,camera,kind));
			}
		}
	}
}
