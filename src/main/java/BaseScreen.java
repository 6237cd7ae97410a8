import javax.microedition.lcdui.Graphics;

// A screen that GameCanvas drives: one is current at a time.
public abstract class BaseScreen
{
	public abstract void init();

	public abstract void destroy();

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void draw(Graphics g);

	public abstract void update(long now);

	public void pause()
	{
	}

	public void resume()
	{
	}
}
