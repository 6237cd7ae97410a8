/**
 * Tracks a point in 24.8 fixed point and moves it toward a target over a set number of update
 * calls, each axis on its own. The move methods store the target relative to originX and originY
 * along with a step count; update, called once per frame, divides the remaining distance by the
 * remaining steps so the point lands exactly on the target on the last step. From 0 toward 1000 in
 * 4 steps, x becomes 333, 666, 1000, then stays 1000.
 */
public final class Position
  implements Renderable
{
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  public int originX;
  public int originY;
  public int stepsX;
  public int stepsY;

  public final void setX(int x)
  {
    this.x = (x << 8);
  }

  public final void setY(int y) {
    this.y = (y << 8);
  }

  public final int getX() {
    return this.x >> 8;
  }

  public final int getY() {
    return this.y >> 8;
  }

  public final void moveTo(int x, int y, int steps) {
    // Subtraction binds tighter than the shift, so the target is (x - originX) << 8; zero steps
    // jump there at once.
    this.targetX = x - this.originX << 8;
    this.targetY = y - this.originY << 8;
    this.stepsY = (this.stepsX = steps);
    if (steps == 0) {
      this.x = this.targetX;
      this.y = this.targetY;
    }
  }

  public final void moveY(int y, int steps)
  {
    this.targetY = y - this.originY << 8;
    this.stepsY = steps;
    if (steps == 0) this.y = this.targetY;
  }

  public final void moveX(int x, int steps)
  {
    this.targetX = x - this.originX << 8;
    this.stepsX = steps;
    if (steps == 0) this.x = this.targetX;
  }

  public final void update()
  {
    if (this.stepsX > 0) {
      this.stepsX -= 1;
      if (this.stepsX > 0)
        this.x += (this.targetX - this.x) / this.stepsX;
      else {
        this.x = this.targetX;
      }
    }
    if (this.stepsY > 0) {
      this.stepsY -= 1;
      if (this.stepsY > 0)
        this.y += (this.targetY - this.y) / this.stepsY;
      else
        this.y = this.targetY;
    }
  }
}
